package com.TalsaBex.TalsaBex;

final class Audio243513$17 implements TrackInfoListener {

	final Audio243513 owner;
	final AudioItem item;

	Audio243513$17(final Audio243513 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * When trackInfo is null, the title and description still come from the item and artist, album
	 * and year are set empty. The Shoutcast field is always cleared here.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the loading dialogue box.
		this.owner.removeDialog(3);

		// Clear the track info fields.
		this.owner.resetTrackInfoFields();

		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		// The views are updated before the flag is set and dialog 2 is prepared and shown.
		this.owner.updateTrackInfoViews();

		// Set the flag indicating that the track info dialog is being viewed.
		this.owner.showingTrackInfo = true;

		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
