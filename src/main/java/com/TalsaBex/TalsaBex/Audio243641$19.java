/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243641$19 implements Runnable {
    final Audio243641 outer$243641;

    Audio243641$19(Audio243641 audio243641) {
        outer$243641 = audio243641;
    }

    @Override
    public final void run() {
        outer$243641.removeDialog(3);
        Toast.makeText(outer$243641, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
