/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243497$19 implements Runnable {

    final Audio243497 owner;

    Audio243497$19(Audio243497 audio243497) {
        owner = audio243497;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
