/*
 * Shows track info for one item with no looked-up details: after clearing dialog 3 and resetting,
 * it uses the item's title and description and leaves the other fields empty before showing dialog
 * 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243532$18
implements Runnable
{
	final Audio243532 audio;
	final AudioItem item;
	
	Audio243532$18(Audio243532 player, AudioItem audioItem)
	{
		audio = player;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}       
}
