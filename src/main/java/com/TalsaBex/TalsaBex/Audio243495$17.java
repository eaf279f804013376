/*
 * Track-info listener for one AudioItem. It removes dialog 3, fills the trackInfo fields and opens
 * dialog 2. The title and description come from the item; the artist, album and year come from the
 * TrackInfo, or are empty when it is null; the shoutcast field is always cleared. showingTrackInfo
 * is set before access$5300 and showDialog run.
 */
package com.TalsaBex.TalsaBex;

final class Audio243495$17
  implements InfoListener
{
  final Audio243495 this$0;
  final AudioItem val$a;

  Audio243495$17(Audio243495 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio243495.access$5100(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio243495.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio243495.access$5300(this$0);
    this$0.showDialog(2);
  }
}
