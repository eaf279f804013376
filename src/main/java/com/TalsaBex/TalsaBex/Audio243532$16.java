/*
 * Metadata download listener bound to one audio item: on success it shows that item's track info
 * with the metadata, and on error code -3 or -1 it stores the returned HTML in the player's
 * lastBadHtml.
 */
package com.TalsaBex.TalsaBex;

final class Audio243532$16
implements com.TalsaBex.TalsaBex.TrackMetadataDownloader.DownloadListener
{
	final Audio243532 audio;
	final AudioItem item;
	
	Audio243532$16(Audio243532 player, AudioItem audioItem)
	{
		audio = player;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(com.TalsaBex.TalsaBex.TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		switch(code)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
