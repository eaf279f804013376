package com.TalsaBex.TalsaBex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, and each call does nothing.
 */
public final class AdHelper {
	public static void attach(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}

	public static void onActivityStopped(Activity activity) {
	}

	public static void onInterstitialFinished() {
	}
}
