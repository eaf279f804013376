package com.TalsaBex.TalsaBex;

import android.widget.Toast;

/** Shows an error toast when the track info could not be retrieved. */
final class Audio243517$19 implements Runnable {
	@Override
	public final void run() {
		// Only dialog 3 is removed here. No track info dialog is opened.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio243517 outer;
	Audio243517$19(final Audio243517 _outerThis) { outer = _outerThis; }
}
