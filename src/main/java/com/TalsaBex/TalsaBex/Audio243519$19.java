package com.TalsaBex.TalsaBex;

import android.widget.Toast;

/**
 * <b>Runnable</b> that displays a toast 
 * notification when the track info could not be retrieved.
 */
final class Audio243519$19 implements Runnable {
	
	final Audio243519 audio;
	
	/**
	 * Constructor
	 */
	Audio243519$19(Audio243519 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so it does not stay open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
