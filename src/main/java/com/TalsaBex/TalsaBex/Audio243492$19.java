/*
 * Runnable that closes dialog 3 and shows a toast with the unable-to-get-track-info message.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243492$19 implements Runnable
{
	final Audio243492 outer;

	Audio243492$19(Audio243492 activity)
	{
		super();
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
