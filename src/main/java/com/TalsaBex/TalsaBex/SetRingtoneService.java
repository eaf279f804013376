/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the AudioItem, folder and
 * sound-type extras and opens the track as an input stream. It then copies the track into shared
 * storage with a MediaStore row flagged for that sound type and sets that row's URI as the
 * default. Every failure, including missing extras, is caught and reported as the ERROR broadcast;
 * neither broadcast carries data.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset under
 * AUDIO_FOLDER, or the remote file) is copied into the type's public folder on external storage,
 * added to the MediaStore and set with RingtoneManager. RINGTONE_SET is broadcast on success and
 * ERROR on any failure; a live stream cannot be set.
 */
public class SetRingtoneService extends IntentService {
	private static final String AUDIO_ITEM = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and becomes RINGTONE_SET only after the last step succeeds, so any
		// exception leaves the failure action.
		String action = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// A missing type defaults to ringtone; any type other than notification or alarm also
			// uses the ringtones folder.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			if (item.source.isLiveStream())
				throw new IOException("A live stream cannot be set as a sound: " + item.uri);

			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION)
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			else if (type == RingtoneManager.TYPE_ALARM)
				directory = Environment.DIRECTORY_ALARMS;

			InputStream in;
			String name;
			if (item.isAsset()) {
				// An empty or null folder means the asset path is the item's uri as given.
				String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
				name = new File(path).getName();
			} else {
				URL url = new URL(item.uri);
				in = url.openStream();
				// The file name is the last segment of the URL path and also feeds the MIME guess.
				name = new File(url.getPath()).getName();
			}

			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.ARTIST, item.artist);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			try {
				// From Android 10 the row is inserted first and the bytes go through its content
				// URI. Before that, the file is written directly and then registered by its
				// absolute path in DATA.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the MediaStore row names the folder and the copy is written
					// through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri == null)
						throw new IOException("MediaStore refused " + name);
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					if (!dir.isDirectory() && !dir.mkdirs())
						throw new IOException("Cannot create " + dir);
					File file = new File(dir, name);
					// An existing file of the same name in that folder is overwritten.
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (uri == null)
						throw new IOException("MediaStore refused " + file);
				}
			} finally {
				// The source stream is closed whatever happened; copy closes the output side
				// itself.
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = RINGTONE_SET;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Closes only the output stream, even on failure; the caller owns the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
