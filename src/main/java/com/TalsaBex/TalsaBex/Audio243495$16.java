/*
 * Download listener tied to one Audio243495 and one AudioItem: on success it passes both along
 * with the TrackResult to Audio243495.access$3100; on failure it stores the message in
 * lastBad7Html only for error codes -3 and -1.
 */
package com.TalsaBex.TalsaBex;

final class Audio243495$16
  implements AsyncInfoTask.DownloadListener
{
  final Audio243495 this$0;
  final AudioItem val$a;

  Audio243495$16(Audio243495 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onSuccess(TrackResult trackResult)
  {
    Audio243495.access$3100(this$0, val$a, trackResult);
  }

  @Override
  public final void onFailure(String message, int errorCode)
  {
    switch (errorCode)
    {
    default:
      break;
    case -3:
    case -1:
      this$0.lastBad7Html = message;
    }
  }
}
