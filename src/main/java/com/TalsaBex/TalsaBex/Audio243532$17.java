/*
 * Track-info callback for one item that removes dialog 3, stops the refresh animation, fills the
 * player's track-info fields from the item and the loaded info, refreshes the playlist view and
 * shows dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243532$17
implements TrackInfoListener
{
	final Audio243532 audio;
	final AudioItem item;
	
	Audio243532$17(Audio243532 player, AudioItem audioItem)
	{
		audio = player;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(com.TalsaBex.TalsaBex.TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.resetTrackInfo();
		audio.showDialog(2);

	}}
