package com.TalsaBex.TalsaBex;

final class Audio243513$16 implements TrackMetadataDownloader.DownloadListener {

	final Audio243513 owner;
	final AudioItem item;

	Audio243513$16(final Audio243513 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Called when the track metadata is available.
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	// Called to indicate that an error has occurred.
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store the message in lastBad7Html; all other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				this.owner.lastBad7Html = message;
				break;

			default:
				break;
		}
	}
}
