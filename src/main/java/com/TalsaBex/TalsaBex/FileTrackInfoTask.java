/*
 * Opens a MediaMetadataRetriever on a remote URL or an existing local file, hands it to
 * TrackInfoTask's shared readTags, and always releases the retriever afterwards, even when reading
 * fails.
 */
package com.TalsaBex.TalsaBex;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track at a URL or a local file path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

	public FileTrackInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata read(String location) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (location.startsWith("http://") || location.startsWith("https://")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			} else {
				if (!new File(location).exists())
					throw new FileNotFoundException(location);
				retriever.setDataSource(location);
			}
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
