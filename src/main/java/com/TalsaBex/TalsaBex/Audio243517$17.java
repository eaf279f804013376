/*
 * Copies one AudioItem's title and description, plus the artist, album and year from a TrackInfo
 * result, into the outer activity's track-info fields. It then removes dialog 3, stops buffering
 * and shows dialog 2.
 */
package com.TalsaBex.TalsaBex;

/**
 * Track info listener. Displays the track info in the result.
 */
final class Audio243517$17 implements TrackInfoListener {
	// The track whose info is shown.
	final AudioItem item;
	
	Audio243517$17(final Audio243517 _outerThis, AudioItem item) {
		this.outer = _outerThis;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.removeBufferingIcon();
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings, so
		// values left from an earlier track are replaced.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.setupTrackInfoSpecificLabels();
		
		outer.showingTrackInfo = true;
		outer.stopBuffering();
		outer.showDialog(2);
	}
	
	final Audio243517 outer;
}
