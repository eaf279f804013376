/*
 * Downloads files on a single worker thread, so requests run one at a time in arrival order.
 * onStartCommand records each uri in pending before queuing it; a CANCEL marks a pending uri in
 * cancelled, and download checks that mark before connecting and between reads. Every outcome is a
 * broadcast naming FROM_URI, and each finished job stops the service with its own start id.
 */
package com.TalsaBex.TalsaBex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of
 * FROM_URI, whether it is running or still waiting.
 */
public class FileDownloader extends Service {
	/**
	 * A single thread serializes the downloads; onDestroy shuts it down with shutdownNow.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	// uris started and not finished, and those of them asked to cancel
	private final Set<String> pending = new HashSet<>();
	/**
	 * Guarded by the pending lock like pending itself, since start commands and the worker both
	 * touch the two sets.
	 */
	private final Set<String> cancelled = new HashSet<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");

		if ("com.TalsaBex.TalsaBex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			synchronized (pending) {
				// A cancel for a uri that is not pending is dropped, so it cannot affect a later
				// download of the same uri.
				if (pending.contains(uri))
					cancelled.add(uri);
			}
			return START_NOT_STICKY;
		}

		synchronized (pending) {
			// Added before queuing, so a CANCEL that arrives while the job still waits finds it.
			pending.add(uri);
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				synchronized (pending) {
					// Clearing both marks lets the same uri be downloaded again later.
					pending.remove(uri);
					cancelled.remove(uri);
				}
				// stopSelf(startId) stops the service only when no newer start has arrived, so
				// queued jobs keep it alive.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private boolean isCancelled(String uri) {
		synchronized (pending) {
			return cancelled.contains(uri);
		}
	}

	private void download(Intent intent) {
		final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");
		final String path = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ACCEPT_HEADER");
		final boolean overwrite = intent.getBooleanExtra("com.TalsaBex.TalsaBex.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.TalsaBex.TalsaBex.extra.UNACCEPTABLE_MIME_TYPES");
		final File file = new File(path);
		HttpURLConnection connection = null;
		String result = "DOWNLOADED";
		String message = null;
		boolean written = false;

		// A job cancelled while still queued ends here without touching the network or the file.
		if (isCancelled(uri)) {
			broadcast("CANCELLED", uri, null, null);
			return;
		}
		// Without OVERWRITE an existing file is never replaced, and no DOWNLOADING is sent.
		if (!overwrite && file.exists()) {
			broadcast("ERROR", uri, null, "File exists: " + path);
			return;
		}

		broadcast("DOWNLOADING", uri, path, null);
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// the MIME type without parameters, such as "text/html" of "text/html; charset=utf-8"
			final int code = connection.getResponseCode();
			final String type = connection.getContentType();
			final String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);

			// Any status outside 200-299 fails, so 404 gives the message "HTTP 404: " followed by
			// the uri.
			if (code / 100 != 2) {
				result = "ERROR";
				message = "HTTP " + code + ": " + uri;
			}
			else if (unacceptable != null && unacceptable.contains(mime)) {
				result = "ERROR";
				message = "Unacceptable content type " + mime + ": " + uri;
			}
			else {
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(file);
				// Set once the file is opened, so a later failure knows there is a partial file to
				// delete.
				written = true;
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) >= 0; ) {
						// Checked after each read, so a cancel takes effect within one buffer, and
						// the chunk just read is not written.
						if (isCancelled(uri)) {
							result = "CANCELLED";
							break;
						}
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
		}
		catch (IOException | RuntimeException e) {
			result = "ERROR";
			// The exception's text becomes the ERROR message.
			message = e.toString();
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}

		// a partial file is not kept
		if (!result.equals("DOWNLOADED")) {
			// Covers CANCELLED and ERROR after the file was created; an ERROR before opening
			// leaves any existing file alone.
			if (written)
				file.delete();
			broadcast(result, uri, null, message);
			return;
		}

		final Intent i = new Intent("com.TalsaBex.TalsaBex.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
		i.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
		// The request's AUTOPLAY flag is passed through unchanged; DOWNLOADED is the only outcome
		// that carries it.
		i.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", intent.getBooleanExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false));
		sendBroadcast(i);
	}

	private void broadcast(String what, String uri, String path, String errorMessage) {
		final Intent i = new Intent("com.TalsaBex.TalsaBex.FileDownloader.broadcast." + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
		if (path != null)
			i.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
		if (errorMessage != null)
			i.putExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops queued jobs, which then send no broadcast, and interrupts the running
		// one.
		worker.shutdownNow();
	}
}
