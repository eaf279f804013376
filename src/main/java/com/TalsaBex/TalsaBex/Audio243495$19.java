/*
 * Runnable that removes dialog 3 on the Audio243495 and shows the unable_to_get_track_info message
 * as a toast.
 */
package com.TalsaBex.TalsaBex;

import android.widget.Toast;

final class Audio243495$19
  implements Runnable
{
  final Audio243495 this$0;

  Audio243495$19(Audio243495 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
