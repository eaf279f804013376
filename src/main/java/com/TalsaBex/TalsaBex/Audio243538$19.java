package com.TalsaBex.TalsaBex;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast saying the track info could not be fetched, with the owner
 * as the toast's context.
 */
final class Audio243538$19 implements Runnable {
  Audio243538$19(Audio243538 ring243538) {
    this.owner = ring243538;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
    final Audio243538 owner;
}
