/*
 * Removes dialog 3, fills the activity's track-info fields from the item and the loaded info,
 * refreshes the view and then shows dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243527$17 implements TrackInfoListener {
	final Audio243527 outer;
	final AudioItem item;
	
	Audio243527$17(Audio243527 target, AudioItem item) {
		this.outer = target;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio243527 activity = outer;
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// show the track info regardless of having trackInfo or not
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings so values from an earlier track are not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoView();
		activity.showDialog(2);
	}
}
