/*
 * Once track info arrives, closes dialog 3, fills the activity's track fields from the item and
 * the info, refreshes the track views, then prepares and shows dialog 2.
 */
package com.TalsaBex.TalsaBex;

/**
 * TrackInfoListener implementation to display track dialog
 */
final class Audio243519$17 implements TrackInfoListener {
	
	final Audio243519 audio;
	final AudioItem item;
	
	/**
	 * Constructor
	 */
	Audio243519$17(Audio243519 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio243519.clearTrackInfo(audio);
		
		audio.trackName = item.title;
		
		// A null info blanks artist, album and genre instead of leaving nulls; composer is blanked
		// either way.
		if (info != null) {
			audio.artist = info.artist;
			audio.album = info.album;
			audio.genre = info.genre;
		}
		else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.composer = "";
		audio.filePath = item.path;
		
		Audio243519.refreshTrackViews(audio);
		
		audio.showingTrackInfo = true;
		Audio243519.prepareTrackDialog(audio);
		
		audio.showDialog(2);
	}
}
