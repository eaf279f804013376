/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and stopping
 * the refresh animation; artist, album, year and shoutcast fields are blanked.
 */
package com.TalsaBex.TalsaBex;

final class Audio243511$18 implements Runnable {

	final Audio243511 owner;
	final AudioItem item;

	Audio243511$18(Audio243511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		// Here prepareTrackInfoDialog runs before the fields are set, while the TrackInfoListener
		// version calls it after updateTrackInfoViews.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
