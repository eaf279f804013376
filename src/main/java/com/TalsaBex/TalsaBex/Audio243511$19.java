/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243511$19 implements Runnable {

	final Audio243511 owner;

	Audio243511$19(Audio243511 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, 1).show();
	}
}
