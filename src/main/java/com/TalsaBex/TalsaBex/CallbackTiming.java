package com.TalsaBex.TalsaBex;

/**
 * When InterstitialHelperBase runs the caller's callback, as returned by getAdState.
 */
public final class CallbackTiming {
	/** Before the ad is tried. */
	public static final int BEFORE_SHOW = 0;
	/** Right after the ad shows, or at once when it is not shown. */
	public static final int AFTER_SHOW = 1;
	/** When the ad fails. */
	public static final int ON_FAILURE = 2;
	/** When the ad fails or is dismissed. */
	public static final int ON_FAILURE_OR_DISMISS = 3;
}
