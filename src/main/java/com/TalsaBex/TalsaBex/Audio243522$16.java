/*
 * Passes an AsyncInfoTask download for the captured AudioItem back to Audio243522: a result goes
 * to showTrackInfo, errors with status -3 or -1 store the returned html in lastBadHtml, and other
 * statuses are ignored.
 */
package com.TalsaBex.TalsaBex;

final class Audio243522$16 implements AsyncInfoTask.DownloadListener {
	final Audio243522 this$0;
	final AudioItem val$a;
	
	Audio243522$16(Audio243522 paramAudio243522, AudioItem paramAudioItem) {
		this$0 = paramAudio243522;
		val$a = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		this$0.showTrackInfo(val$a, result);
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
		default: return;
		}
	}
}
