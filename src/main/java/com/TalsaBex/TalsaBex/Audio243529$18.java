/*
 * Shows the track-info dialog for one AudioItem with no lookup result. It removes dialog 3, resets
 * and clears the track info, and fills in only the item's title and description, leaving the other
 * fields blank. It then refreshes the views and opens dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243529$18 implements Runnable {
	
	final Audio243529 this$0;
	final AudioItem val$a;

	Audio243529$18(Audio243529 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio243529.resetTrackInfo(this.this$0);
		Audio243529.clearTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Audio243529.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
