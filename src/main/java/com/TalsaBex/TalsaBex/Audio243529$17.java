/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then opens the
 * info dialog. Dialog 3 is removed and the fields are reset first. The title and description come
 * from the item, and the artist, album and year come from the info, or are empty strings when info
 * is null. The views are refreshed before dialog 2 is shown.
 */
package com.TalsaBex.TalsaBex;

final class Audio243529$17 implements TrackInfoListener {
	
	final Audio243529 this$0;
	final AudioItem val$a;

	Audio243529$17(Audio243529 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio243529.resetTrackInfo(this.this$0);
		this$0.trackInfoTitle = this.val$a.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Audio243529.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio243529.clearTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
