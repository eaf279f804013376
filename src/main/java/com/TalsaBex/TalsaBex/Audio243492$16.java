/*
 * Relays a metadata fetch for one audio item back to its activity, and passes the fetched metadata
 * to showTrackInfo.
 */
package com.TalsaBex.TalsaBex;

final class Audio243492$16 implements MetadataFetchTask.DownloadListener
{
	final Audio243492 outer;
	final AudioItem item;

	Audio243492$16(Audio243492 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFetchError(String message, int errorCode)
	{
		// Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
