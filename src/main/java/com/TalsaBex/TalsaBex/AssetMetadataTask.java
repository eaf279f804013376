/*
 * Reads tag metadata from a packaged asset for TrackInfoTask, using the inherited readTags to turn
 * the retriever's data into a TrackMetadata.
 */
package com.TalsaBex.TalsaBex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a packaged asset. The task closes the
 * descriptor it is given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata read(AssetFileDescriptor afd) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length select this asset's bytes inside the package file, which the
			// descriptor shares with other assets.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			// Release and close run even when setDataSource throws, so neither the retriever nor
			// the descriptor is left open.
			retriever.release();
			afd.close();
		}
	}
}
