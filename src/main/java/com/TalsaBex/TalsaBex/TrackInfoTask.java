/*
 * Subclasses supply read, which runs inside doInBackground. Its result, or the shared empty
 * metadata on failure, travels to onPostExecute, which picks between onFailure and onTrackInfo.
 * The error and source fields carry a failure from the background step to that main-thread step.
 * readTags is a helper that a subclass's read can use with a MediaMetadataRetriever.
 */
package com.TalsaBex.TalsaBex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to the listener once, from
 * onPostExecute, so on the main thread. A cancelled task never calls its listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	public interface Listener {
		void onTrackInfo(TrackMetadata metadata);
	}

	/**
	 * A listener that hears about a failure instead of getting TrackMetadata.empty().
	 */
	public interface FailureListener extends Listener {
		void onFailure(String url, Exception error);
	}

	private final Listener listener;
	/**
	 * Set only when the first parameter is a String; otherwise it stays null, and that null is
	 * what onFailure receives.
	 */
	private String source;
	/**
	 * Non-null only after read threw; onPostExecute checks it to choose the callback.
	 */
	private Exception error;

	protected TrackInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the metadata of one source; any exception is the failure.
	 */
	protected abstract TrackMetadata read(P param) throws Exception;

	@Override
	protected final TrackMetadata doInBackground(P... params) {
		// The failure carries the String the task ran on (a URL or path); an asset gives null.
		if (params[0] instanceof String)
			source = (String) params[0];
		try {
			// Only the first parameter is read, and execute needs at least one, since params[0] is
			// read before the try is entered.
			return read(params[0]);
		} catch (Exception e) {
			error = e;
			// A plain listener still gets a result: the shared empty instance, which it can detect
			// with ==.
			return TrackMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A failure goes to onFailure only for a FailureListener; a plain Listener hears
		// onTrackInfo with the empty metadata, and successes reach onTrackInfo for both kinds.
		if (error != null && listener instanceof FailureListener)
			((FailureListener) listener).onFailure(source, error);
		else
			listener.onTrackInfo(metadata);
	}

	/**
	 * The title, artist, album and year tags of the retriever's source, or empty() when it has none.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returning the shared instance, not a new all-empty one, keeps the == check against
		// empty() working for an untagged file.
		if (title == null && artist == null && album == null && year == null)
			return TrackMetadata.empty();
		// The stream fields are zero for a file, and any missing tag becomes "" in the
		// constructor.
		return new TrackMetadata(0, 0, 0, 0, 0, 0, title, artist, album, year);
	}
}
