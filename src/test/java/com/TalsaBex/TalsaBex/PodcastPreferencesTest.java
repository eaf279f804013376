/*
 * Checks that the package's ACTION_APPLICATION_PREFERENCES intent opens PodcastPreferences, that
 * the screen shows its title and the play-mode summary, and that getDefaultPlayMode reads the
 * stored value and refuses unknown ones.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void opensThroughTheSettingsIntentWithTitleAndPlayModeSummary() {
		// setPackage limits resolution to this app's manifest, so the activity found must be the
		// settings screen itself.
		Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(PodcastPreferences.class.getName(), name);

		// setup drives the activity through create, start and resume, so the preference fragment
		// is attached before it is looked up.
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
		PodcastPreferences activity = controller.get();
		assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// With nothing stored, the list shows "Stream" and the static reader returns STREAM.
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
	}

	@Test
	public void storedPlayModeIsReadAndAnUnknownOneFails() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the next getDefaultPlayMode call already sees the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));

		// "RADIO" is not a known mode, and reading it must throw IllegalArgumentException rather
		// than fall back to a default.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "RADIO").commit();
		try {
			PodcastPreferences.getDefaultPlayMode(context);
			fail("an unknown play mode is refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
