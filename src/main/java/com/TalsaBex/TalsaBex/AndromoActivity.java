/*
 * Base for the app's screens. onCreate calls the subclass's setContentView hook first, so that
 * R.id.toolbar exists when it is looked up, then installs that toolbar as the action bar and shows
 * the Up arrow only when isParentReachable says so. onPostCreate always reports a missing swatch
 * as -1, -1. Up in onOptionsItemSelected resolves the parent through the same class-name list that
 * NavigationChecker uses, taking the first name that loads.
 */
package com.TalsaBex.TalsaBex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: builds the content view through the screen's hook, puts the layout's
 * toolbar up as the action bar with the screen's title, and offers Up when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Checks whether the parent activity can be reached.
	 */
	public static class NavigationChecker {
		/**
		 * True when one of the activity's parent class names can be loaded. The design name is
		 * accepted as the screens pass it ("material"); it does not change the answer.
		 */
		public boolean isReachable(Activity activity, String designName) {
			// The cast means only AndromoActivity instances may be passed; any other Activity
			// throws ClassCastException.
			return findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
		}
	}

	// The first parent class that can be loaded, or null
	private static Class<?> findParentClass(String[] classNames) {
		// A null or empty array gives null.
		if (classNames != null) {
			for (String className : classNames) {
				try {
					// Returns on the first name that loads: for {"a.Missing", "b.Main"} the first
					// throws ClassNotFoundException and the class b.Main is returned.
					return Class.forName(className);
				} catch (ClassNotFoundException e) {
					// Try the next one
				}
			}
		}
		return null;
	}

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * Called once our toolbar palette color is ready.
	 * @param swatchRgb the toolbar palette color, or -1 when there is none
	 * @param titleTextColor the toolbar palette title color, or -1 to use the toolbar theme
	 */
	protected abstract void onToolbarSwatchReady(int swatchRgb, int titleTextColor);

	/** Whether the parent (Up) screen can be reached; decides the Up arrow. */
	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	/** Whether the layout's R.id.toolbar becomes the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Tells whether AndromoActivity should handle a custom window background color. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The names of the parent activity classes. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, since the toolbar lives in the layout this hook inflates.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// getSupportActionBar is non-null here because setSupportActionBar was just called
				// with a toolbar.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No image gives a palette swatch, so the screen keeps its theme colors.
		onToolbarSwatchReady(-1, -1);
	}

	/** Shows the string as the screen's title. */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Without an action bar, because the toolbar is disabled or absent, the title goes to
			// the window instead.
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Called by the screens after inflating their own menu. Every screen passes false; the base
	 * adds no items of its own.
	 * @return true if the menu is to be displayed
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// addBaseItems is ignored; the result is the platform's default for the given menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up: back to the parent screen when there is one, otherwise just close this one
			Class<?> parentClass = findParentClass(getParentClassNamesArray());
			if (parentClass != null) {
				// CLEAR_TOP reuses the parent when it is already in the task and closes the
				// screens above it, instead of stacking a new copy.
				startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Runs in both cases, so Up with no loadable parent acts like Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
