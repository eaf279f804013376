/*
 * Removes dialog 3 on Audio243522 and shows a long toast with the unable_to_get_track_info string.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243522$19 implements Runnable {
	final Audio243522 this$0;

	Audio243522$19(Audio243522 paramAudio243522) {
		this$0 = paramAudio243522;
	}

	@Override
	public final void run() {	
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
