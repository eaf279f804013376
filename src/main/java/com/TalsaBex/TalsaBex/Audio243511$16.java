/*
 * Receives the outcome of an AsyncInfoTask download for one AudioItem: a result goes to the
 * owner's showTrackInfo, and messages tagged -3 or -1 are stored as lastBadHtml.
 */
package com.TalsaBex.TalsaBex;

final class Audio243511$16 implements AsyncInfoTask.DownloadListener {

	final Audio243511 owner;
	final AudioItem item;

	Audio243511$16(Audio243511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String message, int tag) {
		// Messages with any other tag are dropped.
		switch (tag) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
