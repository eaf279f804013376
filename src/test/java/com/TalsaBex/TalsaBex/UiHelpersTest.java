/*
 * Checks TimeFormatter's minutes:seconds text and BlinkTimer's start and stop, advancing the main
 * looper's clock by hand with idleFor.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
	@Test
	public void timesShowAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms is truncated to 65 s, giving 1:05; minutes are never carried into hours, so
		// 3660000 ms shows as 61:00.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}

	@Test
	public void blinkTimerTicksOnceAPeriodEvenWhenStartedTwiceAndStopsWhenStopped() {
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		timer.start();
		// After a second start, 1000 ms still yields exactly two ticks, so repeating start adds no
		// second schedule.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);

		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);

		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, ticks[0]);
	}
}
