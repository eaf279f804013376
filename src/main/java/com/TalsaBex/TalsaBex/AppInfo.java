/*
 * Resolves the app name used in share texts from a string resource token, falling back to the
 * launcher label.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;

/**
 * The app's name for share texts. The screens read a token once and pass it to getAppName.
 */
public class AppInfo {
	/** The default token: the app's label resource. */
	public static int getAccentColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's display name: the token's string, or the app label when the token is 0. */
	public static String getAppName(Context context, int token) {
		// A token of 0 means no resource, so getString is skipped and the label is loaded through
		// the package manager.
		if (token != 0) {
			return context.getString(token);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
