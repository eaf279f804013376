/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243527$19 implements Runnable {
	final Audio243527 outer;
	
	Audio243527$19(Audio243527 target) {
		this.outer = target;
	}
	
	@Override
	public final void run() {
		Audio243527 activity = outer;
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
