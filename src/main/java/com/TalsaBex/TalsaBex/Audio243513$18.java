package com.TalsaBex.TalsaBex;

final class Audio243513$18 implements Runnable {

	final Audio243513 owner;
	final AudioItem item;

	Audio243513$18(final Audio243513 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Shows the track info dialog with only the item's own title and description.
	@Override
	public final void run() {
		// Remove the loading dialogue box.
		this.owner.removeDialog(3);

		// Clear the track info fields.
		this.owner.resetTrackInfoFields();

		// Here the dialog is prepared before the fields are filled, the reverse of the order in
		// Audio243513$17. Artist, album, year and Shoutcast are always empty.
		this.owner.prepareTrackInfoDialog();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.updateTrackInfoViews();

		// Set the flag indicating that the track info dialog is being viewed.
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}
}
