package com.TalsaBex.TalsaBex;

/**
 * Async info download callback. Displays the track info once it has been
 * successfully downloaded.
 */
final class Audio243517$16 implements AsyncInfoTask.DownloadListener {
	// The track whose info is shown.
	final AudioItem item;
	
	Audio243517$16(final Audio243517 _outerThis, AudioItem item) {
		this.outer = _outerThis;
		this.item = item;
	}
	@Override
	public final void onDownloaded(Result result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String badHtml, int reason) {
		// Only codes -3 and -1 keep the received text in lastBadHtml. Other codes leave it
		// unchanged and show nothing.
		switch (reason) {
			// Keep the received text for these error codes.
			case -3:
			case -1: {
				outer.lastBadHtml = badHtml;
				break;
			}
		}
	}
	
	final Audio243517 outer;
}
