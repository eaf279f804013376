/*
 * Fills the Audio243522 track-info fields when info arrives for the captured item, then shows the
 * info dialog. Title and description always come from the AudioItem. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null, and the Shoutcast field is always cleared.
 * Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.TalsaBex.TalsaBex;

final class Audio243522$17 implements TrackInfoListener {
	final Audio243522 this$0;
	final AudioItem val$a;

	Audio243522$17(Audio243522 paramAudio243522, AudioItem paramAudioItem) {
		this$0 = paramAudio243522;
		val$a = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearInfoAudioItem();
		this$0.trackInfoTitle = val$a.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.releaseInfoTask();
		this$0.showDialog(2);
	}
}
