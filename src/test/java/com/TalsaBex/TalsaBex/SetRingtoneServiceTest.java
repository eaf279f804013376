/*
 * Runs SetRingtoneService's intent handling in process and records the outcome broadcasts it
 * sends. An asset row must become the default sound of the requested type through a MediaStore
 * row, leaving other types unset. A live stream or a missing asset must only broadcast ERROR.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every action and extra that the test and the service exchange starts with this prefix.
	 */
	private static final String PREFIX = "com.TalsaBex.TalsaBex.SetRingtoneService.";

	/** Starts the service as an activity does and plays the worker thread's part; returns the broadcasts. */
	private static List<String> setSound(AudioItem item, String folder, int type) {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each call registers a new receiver with a new list, so a call's result holds only
		// broadcasts sent after that call registered.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
		// Robolectric records startService without running it, so the test takes the recorded
		// intent, creates the service, and calls onHandleIntent on its own thread.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		// Idling the main looper delivers the service's broadcasts to the receiver before the list
		// is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return actions;
	}

	@Test
	public void assetBecomesTheDefaultSoundOfItsType() throws Exception {
		AudioItem item = new AudioItem("Audio243455_1.wav", AudioItem.TrackType.ASSET, "Track 1", "");
		Application app = RuntimeEnvironment.getApplication();
		// No default alarm is set at first, so a URI afterwards can only come from this request.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), setSound(item, "audio", RingtoneManager.TYPE_ALARM));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		// Only the requested type changes; the ringtone default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// The MediaStore row holds the copy, in the alarms folder.
		try (Cursor row = app.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.Media.IS_ALARM }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_ALARMS));
			assertEquals(1, row.getInt(1));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			byte[] bytes = new byte[4096];
			int total = 0;
			// Reads the copy to its end in 4096-byte chunks; the test expects a total of 60 bytes.
			for (int n; (n = copy.read(bytes)) != -1;)
				total += n;
			assertEquals(60, total);
		}
	}

	@Test
	public void liveStreamOrMissingAssetBroadcastsError() {
		AudioItem stream = new AudioItem("http://radio.example.com:8000/live", AudioItem.TrackType.STREAM, "Radio", "");
		// A stream URL is refused with ERROR, even with an empty folder.
		assertEquals(Arrays.asList(PREFIX + "ERROR"), setSound(stream, "", RingtoneManager.TYPE_RINGTONE));

		AudioItem missing = new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Gone", "");
		// An asset that is absent from the folder also yields only ERROR, and the ringtone default
		// stays null.
		assertEquals(Arrays.asList(PREFIX + "ERROR"), setSound(missing, "audio", RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
	}
}
