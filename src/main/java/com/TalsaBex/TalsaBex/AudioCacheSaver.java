/*
 * Saves the cache index for AudioCacheLoader: the map is flattened with its own writeToParcel,
 * marshalled to bytes and written over the named file in the app's files directory. A missing name
 * or map skips the write and broadcasts ERROR; the file name is echoed either way.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the file FILENAME in the app's files directory and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.TalsaBex.TalsaBex.extra.AUDIO_CACHE");
		String result = "ERROR";

		if (fileName != null && fileName.length() > 0 && map != null) {
			final Parcel parcel = Parcel.obtain();
			try {
				map.writeToParcel(parcel, 0);
				// FileOutputStream truncates any earlier file, so each save replaces the whole
				// index.
				final FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
				try {
					out.write(parcel.marshall());
				}
				finally {
					out.close();
				}
				// Set only after both write and close succeed; a failing close still leaves ERROR.
				result = "SAVED";
			}
			catch (IOException e) {
				// reported as ERROR
			}
			finally {
				parcel.recycle();
			}
		}

		final Intent i = new Intent("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
