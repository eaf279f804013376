package com.TalsaBex.TalsaBex;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	// Inflates the preference screen and looks up the play mode preference
	@Override
	public final void a() {
		// Fails fast if called before super.onCreate, which sets up the manager used below.
		if (this.a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

	    PreferenceScreen newPreferenceScreen = this.a_4.a(d_3, this.a_4.c);
		PreferenceManager manager = this.a_4;
		boolean needsInflate;
		// The current screen is swapped only when the newly inflated one differs, so an unchanged
		// screen triggers no rebinding message.
		if (newPreferenceScreen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = newPreferenceScreen;
		   needsInflate = true;
		} else {
			needsInflate = false;
		}

		if (needsInflate && newPreferenceScreen != null) {
			b = true;
			// Skips posting if message 1 is already queued, so repeated inflation never queues
			// duplicates.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The cast requires DEFAULT_PLAY_MODE to be a ListPreference in the screen. onResume
		// dereferences this field.
		playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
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
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and unregistered in onPause, so changes are only handled while the
		// screen is in front.
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		// Only list preferences are refreshed; changes to other keys are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			listPref.a(listPref.f());
		}
	}
}
