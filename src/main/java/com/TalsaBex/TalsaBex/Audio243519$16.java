package com.TalsaBex.TalsaBex;

/**
 * Listens for the metadata fetched for an item and 
 * keeps the error message of a failed fetch.
 */
final class Audio243519$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio243519 audio;
	final AudioItem item;
	
	/**
	 * Constructor
	 */
	Audio243519$16(Audio243519 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata meta) {
		Audio243519.showTrackInfo(audio, item, meta);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message; every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				audio.errorMessage = message;
				break;
		}
	}
}
