/*
 * Repeats a Runnable every 500 ms on the main thread until stopped; the first tick comes after one
 * delay, not at once.
 */
package com.TalsaBex.TalsaBex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main looper, e.g. to blink the time while paused.
 */
public class BlinkTimer {
	private static final long TICK_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after each tick keeps the loop going; stop removes the pending post, which
			// ends the chain.
			handler.postDelayed(this, TICK_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing while already running. */
	public void start() {
		if (!running) {
			// The flag keeps a second start from posting a second loop, which would double the
			// tick rate.
			running = true;
			handler.postDelayed(loop, TICK_MS);
		}
	}

	/** Removes pending ticks. The tick's last effect stays (e.g. a hidden view). */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
