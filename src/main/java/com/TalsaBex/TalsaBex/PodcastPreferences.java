/*
 * Activity that hosts PodcastPreferencesFragment below a toolbar with up navigation, and offers a
 * static reader for the stored default play mode. Stopping the activity is reported to AdHelper.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Class for handling podcast preferences
 */
public class PodcastPreferences extends AppCompatActivity {
	/**
	 * Get podcast preference for Default Play Mode
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		// Returned only when no SharedPreferences instance is available.
		PlayerType defaultValue = PlayerType.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			// The stored value is a PlayerType constant name; valueOf throws on any other string.
			String strPlayMode = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			return PlayerType.valueOf(strPlayMode);
		}
		return defaultValue;
	}

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace, not add, so a fragment already in the container is swapped out rather than
		// stacked.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may lack a toolbar, in which case any existing action bar is configured
		// instead.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen, returning to the previous one; the item is still passed to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStopped(this);
	}
}
