/*
 * Preference screen, loaded from XML, that keeps each list preference's summary set to its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so summaries update
 * only while the screen is visible. The play mode summary is set on resume, because edits made
 * elsewhere would not reach the listener.
 */
package com.TalsaBex.TalsaBex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	// Inflates the preference screen and looks up the play mode preference
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, and instanceof is false for
		// null, so those keys are skipped.
		Preference pref = findPreference(key);
		// Preferences of other types keep their summaries unchanged.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			listPref.setSummary(listPref.getEntry());
		}
	}
}
