/*
 * Forwards fetched metadata for one item to the activity's showTrackInfo, and keeps the failure
 * reason for some error codes.
 */
package com.TalsaBex.TalsaBex;

final class Audio243527$16 implements MetadataFetchTask.DownloadListener {
	final Audio243527 outer;
	final AudioItem item;
	
	Audio243527$16(Audio243527 target, AudioItem item) {
		this.outer = target;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata musicTags) {
		outer.showTrackInfo(item, musicTags);
	}

	@Override
	public final void onError(String reason, int responseCode) {
		Audio243527 activity = outer;
		// Only codes -3 and -1 store the reason in lastBadHtml; other codes change nothing.
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = reason;
			break;
		default:
			break;
		}
	}
}
