/*
 * Passes the result of a metadata download for one AudioItem back to its Audio243538 owner.
 * Success shows the track info; for error codes -3 and -1 the returned html is kept in
 * owner.lastBadHtml, and any other code is ignored.
 */
package com.TalsaBex.TalsaBex;

final class Audio243538$16 implements MetadataFetchTask.DownloadListener {
  Audio243538$16(Audio243538 ring243538, AudioItem audioItem2) {
    this.owner = ring243538;
    this.item = audioItem2;
  }
  
  @Override
  public final void onDownloaded(TrackMetadata tm) {
    this.owner.showTrackInfo(this.item, tm);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    switch (errorCode) {
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
        break;
      default:
        break;
    }
  }

    final Audio243538 owner;

    final AudioItem item;
}
