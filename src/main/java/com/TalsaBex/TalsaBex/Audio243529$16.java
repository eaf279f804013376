/*
 * Passes the result of an AsyncInfoTask download for one AudioItem to Audio243529.showTrackInfo.
 * On failure codes -1 or -3 it stores the returned HTML in the activity's lastBadHtml, and it
 * ignores any other code.
 */
package com.TalsaBex.TalsaBex;

final class Audio243529$16 implements AsyncInfoTask.DownloadListener {
	
	final Audio243529 this$0;
	final AudioItem val$a;

	Audio243529$16(Audio243529 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio243529.showTrackInfo(this.this$0, this.val$a, result);
	}

	@Override
	public final void onFailure(String html, int what) {
		switch (what) {
		case -1:
		case -3:
			this.this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
