/*
 * Opens the outer activity's track-info dialog for one item using only its title and description,
 * with the other track-info fields set to empty strings.
 */
package com.TalsaBex.TalsaBex;

/** Runnable for showing the track info dialog without any retrieved details. */
final class Audio243517$18 implements Runnable {
	final AudioItem item;	
	Audio243517$18(final Audio243517 _outerThis, AudioItem item) {
		outer = _outerThis;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeBufferingIcon();
		outer.stopBuffering();
		// These are the same fields that the TrackInfoListener sets when info is null, except that
		// buffering is stopped before they are assigned.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.setupTrackInfoSpecificLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio243517 outer;
}
