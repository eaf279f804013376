package com.TalsaBex.TalsaBex;

/**
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast fields blanked. It follows the same steps as the null-result path of the
 * TrackInfoListener, except that the new web view is created before the fields are filled.
 */
final class Audio243538$18 implements Runnable {
  Audio243538$18(Audio243538 ring243538, AudioItem audioItem2) {
    this.owner = ring243538;
    this.item = audioItem2;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.destroyTrackInfoWebView();
    this.owner.createTrackInfoWebViewIfNecessary();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.closeDialog();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
    final Audio243538 owner;
    final AudioItem item;
}
