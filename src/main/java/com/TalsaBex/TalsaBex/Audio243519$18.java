/*
 * Shows dialog 2 for an item with only its title and path, blanking artist, album, genre and
 * composer.
 */
package com.TalsaBex.TalsaBex;

/**
 * <b>Runnable</b> that shows the track dialog 
 * without any extra track info.
 */
final class Audio243519$18 implements Runnable {
	
	final Audio243519 audio;
	final AudioItem item;
	
	/**
	 * Constructor
	 */
	Audio243519$18(Audio243519 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio243519.clearTrackInfo(audio);
		
		// Unlike the track-info listener, this prepares the dialog before the fields are set.
		Audio243519.prepareTrackDialog(audio);
		
		audio.trackName = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.composer = "";
		audio.filePath = item.path;
		
		Audio243519.refreshTrackViews(audio);
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
