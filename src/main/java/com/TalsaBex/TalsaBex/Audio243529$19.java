/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched, on the failure
 * path of a track-info request.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243529$19 implements Runnable {
	
	final Audio243529 this$0;

	Audio243529$19(Audio243529 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
