package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243513$19 implements Runnable {

	final Audio243513 owner;

	Audio243513$19(final Audio243513 owner) {
		this.owner = owner;
	}

	// Reports that the track info could not be retrieved.
	@Override
	public final void run() {
		// Remove the loading dialogue box.
		this.owner.removeDialog(3);

		// Toast must be shown from a thread that has a Looper, so this runnable is posted to one.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
