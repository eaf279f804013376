/*
 * Fills the owner's track-info fields when info for one AudioItem arrives, then removes dialog 3,
 * stops the refresh animation and shows dialog 2. Title and description always come from the item;
 * artist, album and year come from the info, or are blanked when it is null.
 */
package com.TalsaBex.TalsaBex;

final class Audio243511$17 implements TrackInfoListener {

	final Audio243511 owner;
	final AudioItem item;

	Audio243511$17(Audio243511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
