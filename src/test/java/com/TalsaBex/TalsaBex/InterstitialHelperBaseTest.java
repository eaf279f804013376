/*
 * Drives InterstitialHelperBase with a stub whose ad state is the chosen callback timing and whose
 * ad either shows or does not. counts records how many times the callback has run after each of
 * three steps, so each expected string has three digits, one per step.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
	/** Supplies the ad state; the ad shows when shown is set. */
	static class Helper extends InterstitialHelperBase {
		final int timing;
		final boolean shown;

		Helper(int timing, boolean shown) {
			this.timing = timing;
			this.shown = shown;
		}

		@Override
		protected int getAdState() {
			// The timing is handed over as the ad state that the base class asks for.
			return timing;
		}

		@Override
		protected boolean canShowAd(Activity activity) {
			// shown drives every ad check, so an ad either fully shows or cannot show at all.
			return shown;
		}

		@Override
		protected boolean isAdLoaded() {
			return shown;
		}

		@Override
		protected boolean tryShowAd(Activity activity) {
			return shown;
		}

		@Override
		protected void loadAd() {
		}
	}

	/** Runs showAd, then a dismissal, then a failure: the callback counts after each step. */
	private static String counts(int timing, boolean shown) {
		final int[] runs = new int[1];
		Helper helper = new Helper(timing, shown);
		// The stub never uses the activity, so null is enough.
		helper.showAd(null, () -> runs[0]++);
		// The empty string makes this string concatenation rather than integer addition.
		String counts = "" + runs[0];
		helper.onAdDismissed();
		counts += runs[0];
		helper.onAdFailed();
		return counts + runs[0];
	}

	@Test
	public void callbackRunsOnceAtTheChosenTiming() {
		assertEquals("111", counts(CallbackTiming.BEFORE_SHOW, true));
		assertEquals("111", counts(CallbackTiming.AFTER_SHOW, true));
		// ON_FAILURE waits for the failure step: 0, 0, then 1.
		assertEquals("001", counts(CallbackTiming.ON_FAILURE, true));
		// ON_FAILURE_OR_DISMISS runs at dismissal and not again at the failure that follows.
		assertEquals("011", counts(CallbackTiming.ON_FAILURE_OR_DISMISS, true));
		// An ad that does not show runs the callback at once, whatever the timing.
		assertEquals("111", counts(CallbackTiming.ON_FAILURE, false));
	}
}
