/*
 * Runnable for one AudioItem that removes dialog 3 and opens dialog 2, using only the item's title
 * and description and leaving the artist, album, year and shoutcast empty; here access$5300 runs
 * before the fields are filled.
 */
package com.TalsaBex.TalsaBex;

final class Audio243495$18
  implements Runnable
{
  final Audio243495 this$0;
  final AudioItem val$a;

  Audio243495$18(Audio243495 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio243495.access$5100(this$0);
    Audio243495.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio243495.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
