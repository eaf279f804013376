/*
 * Restores the saved cache index, the reverse of AudioCacheSaver: the file's bytes are read whole,
 * unmarshalled into a Parcel and rebuilt through AudioCacheMap.CREATOR. The outcome is broadcast
 * with the file name echoed, so receivers can match it to their request.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the file FILENAME in the app's files directory and broadcasts it
 * with LOADED, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");
		AudioCacheMap map = null;

		// A missing or empty name leaves map null and yields ERROR.
		if (fileName != null && fileName.length() > 0) {
			final File file = new File(getFilesDir(), fileName);
			// On first run no file exists yet; that is not an error, and an empty map is reported
			// as LOADED.
			if (!file.exists())
				map = new AudioCacheMap();
			else {
				final Parcel parcel = Parcel.obtain();
				try {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final FileInputStream in = new FileInputStream(file);
					try {
						final byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; )
							bytes.write(buffer, 0, n);
					}
					finally {
						in.close();
					}
					// Reading stops when read returns -1 at end of file; the whole content is
					// handed over at once.
					parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
					// unmarshall leaves the position at the end of the data; without this rewind
					// createFromParcel would read nothing valid.
					parcel.setDataPosition(0);
					map = AudioCacheMap.CREATOR.createFromParcel(parcel);
				}
				catch (IOException | RuntimeException e) {
					// an unreadable or damaged file is reported as ERROR
				}
				finally {
					// Returns the Parcel to the platform pool on every path, success or failure.
					parcel.recycle();
				}
			}
		}

		final Intent i = new Intent("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);
		if (map != null)
			i.putExtra("com.TalsaBex.TalsaBex.extra.AUDIO_CACHE", map);
		sendBroadcast(i);
	}
}
