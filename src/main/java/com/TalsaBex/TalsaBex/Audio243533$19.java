/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message over the activity.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243533$19 implements Runnable {
    final Audio243533 outer;

    Audio243533$19(Audio243533 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
