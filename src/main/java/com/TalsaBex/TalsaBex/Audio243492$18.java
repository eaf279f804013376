/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * leaving the other fields blank.
 */
package com.TalsaBex.TalsaBex;

final class Audio243492$18 implements Runnable
{
	final Audio243492 outer;
	final AudioItem item;

	Audio243492$18(Audio243492 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are filled before this refresh so that the views pick up this item's values.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
