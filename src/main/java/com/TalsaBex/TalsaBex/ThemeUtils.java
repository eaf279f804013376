/*
 * Wraps the theme attribute lookups the music controls need, each reading one attribute through a
 * TypedArray and giving a fallback when the theme leaves it unset. getThemedContext builds the
 * themed context that getTextColor and getInactiveColor expect, so a caller wraps first and reads
 * second.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from a context's theme, for tinting the music controls.
 */
public class ThemeUtils {
	/** The value of a color attribute in the context's theme. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// An attribute the theme leaves unset gives transparent, so a missing color draws nothing
		// rather than failing.
		int color = a.getColor(0, Color.TRANSPARENT);
		// The array goes back to the pool here, so it is read before recycling and never after.
		a.recycle();
		return color;
	}

	/** The resource id an attribute refers to (e.g. a style), or 0 when it does not resolve. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** The context wrapped in the given theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		// A new wrapper on every call; the given context itself is not changed.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text color. */
	public static int getTextColor(Context themed) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Falls back to black when the theme has no primary text color.
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/** The theme's secondary text color, for inactive indicators; activeColor when it has none. */
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		// With activeColor as the fallback, active and inactive indicators share one color when
		// the theme has no secondary text color.
		int color = a.getColor(0, activeColor);
		a.recycle();
		return color;
	}
}
