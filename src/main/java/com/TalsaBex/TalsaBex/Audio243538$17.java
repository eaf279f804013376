/*
 * Receives the track info for one AudioItem and moves its Audio243538 owner from dialog 3 to
 * dialog 2. Before that it refills the owner's trackInfo fields from the item and the result. A
 * null result leaves artist, album and year empty.
 */
package com.TalsaBex.TalsaBex;

final class Audio243538$17 implements TrackInfoListener {
  Audio243538$17(Audio243538 ring243538, AudioItem audioItem2) {
    this.owner = ring243538;
    this.item = audioItem2;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result) {
    // Dialog 3 and the old web view go first, so dialog 2 is built from the fresh fields and a new
    // web view.
    this.owner.removeDialog(3);
    this.owner.destroyTrackInfoWebView();
    this.owner.trackInfoTitle = this.item.title;
    if (result != null) {
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.closeDialog();
    this.owner.showingTrackInfo = true;
    // Created after the fields and the showingTrackInfo flag are set, and before dialog 2 is
    // shown.
    this.owner.createTrackInfoWebViewIfNecessary();
    this.owner.showDialog(2);
  }
    final Audio243538 owner;
    final AudioItem item;
}
