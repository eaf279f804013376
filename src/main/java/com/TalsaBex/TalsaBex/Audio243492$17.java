/*
 * On a track-info result for one item, closes dialog 3, fills the activity's track-info fields and
 * opens dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243492$17 implements TrackInfoListener
{
	final Audio243492 outer;
	final AudioItem item;

	Audio243492$17(Audio243492 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank. The fields are set before
		// refreshTrackInfoViews so that the views show the new values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
