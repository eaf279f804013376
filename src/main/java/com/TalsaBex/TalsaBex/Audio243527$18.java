/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.TalsaBex.TalsaBex;

final class Audio243527$18 implements Runnable {
	final Audio243527 outer;
	final AudioItem item;
	
	Audio243527$18(Audio243527 target, AudioItem item) {
		this.outer = target;
		this.item = item;
	}
	
	@Override
	public final void run() {
		Audio243527 activity = outer;
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The view is reset here, before the fields are filled; the listener path resets it only
		// after updateTrackInfoView.
		activity.resetTrackInfoView();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
