/*
 * Deletes the file named by the first argument on a background thread and passes File.delete's
 * result to the callback on the main thread.
 */
package com.TalsaBex.TalsaBex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean succeeded);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; a missing file or a non-empty directory gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		callback.onResult(succeeded);
	}
}
