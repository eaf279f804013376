/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243532$19
implements Runnable
{
	final Audio243532 audio;
	
	Audio243532$19(Audio243532 player)
	{
		audio = player;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
