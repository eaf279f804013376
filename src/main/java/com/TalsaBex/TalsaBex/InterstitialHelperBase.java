/*
 * Base class for interstitial ad helpers that runs a caller's callback at a point chosen by the
 * subclass's getAdState value. showAd stores the callback, calls tryShowAd, and from there
 * onAdFailed and onAdDismissed decide whether to run it, each reporting to
 * AdHelper.onInterstitialFinished. A static broadcast receiver, shared by all instances, watches
 * the audio player's state; on a Paused broadcast while awaitingPause is set, it stores the
 * current item and clears the flag.
 */
package com.TalsaBex.TalsaBex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {


	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
				final String stateExtra = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
				// valueOf throws if the state extra is missing or is not a constant name.
				switch (AudioService.PlayerState.valueOf(stateExtra)) {
					case Paused:
						if (InterstitialHelperBase.awaitingPause) {
							InterstitialHelperBase.currentAudioItem = intent.getParcelableExtra("com.TalsaBex.TalsaBex.extra.CURRENT_ITEM");
							InterstitialHelperBase.awaitingPause = false;
						}
						break;
				}
			}
		}
	}

	static Context appContext;
	private static AudioServiceReceiver audioReceiver;
	static boolean interstitialShown;
	/**
	 * Cleared by the receiver once a Paused broadcast has been handled.
	 */
	static boolean awaitingPause;
	static AudioItem currentAudioItem;
	boolean enabled = true;
	private Runnable pendingCallback;

	protected abstract int getAdState();
	protected abstract boolean canShowAd(Activity activity);
	/**
	 * Example: with AFTER_SHOW, the callback runs as soon as tryShowAd returns true; with
	 * ON_FAILURE, a true result leaves it pending for onAdFailed, while a false result runs it
	 * immediately.
	 */
	public final boolean showAd(Activity activity, Runnable callback) {
		pendingCallback = callback;
		if (getAdState() == CallbackTiming.BEFORE_SHOW) {
			runPendingCallback();
			AdHelper.onInterstitialFinished();
		}
		boolean shown = tryShowAd(activity);
		if (!shown || getAdState() == CallbackTiming.AFTER_SHOW) {
			runPendingCallback();
			AdHelper.onInterstitialFinished();
		}
		return shown;
	}
	protected abstract boolean isAdLoaded();
	protected abstract boolean tryShowAd(Activity activity);
	protected abstract void loadAd();
	protected void onAdClosed() {
	}
	protected final void onAdFailed() {
		// ON_FAILURE_OR_DISMISS runs the callback on either outcome; plain ON_FAILURE leaves it
		// pending on dismiss.
		if (getAdState() == CallbackTiming.ON_FAILURE || getAdState() == CallbackTiming.ON_FAILURE_OR_DISMISS)
			runPendingCallback();
		AdHelper.onInterstitialFinished();
	}
	protected final void onAdDismissed() {
		if (getAdState() == CallbackTiming.ON_FAILURE_OR_DISMISS)
			runPendingCallback();
		AdHelper.onInterstitialFinished();
	}

	static void registerAudioReceiver(Context context) {
		// The null check keeps the receiver from being registered twice.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, audioIntentFilter);
		}
	}

	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			// Cleared even if unregistering threw, so the next registerAudioReceiver creates a
			// fresh receiver.
			audioReceiver = null;
		}
	}

	/**
	 * Nulling after the run means a stored callback runs at most once, even when several paths
	 * reach this method.
	 */
	private void runPendingCallback() {
		if (pendingCallback != null) {
			pendingCallback.run();
			pendingCallback = null;
		}
	}
	
}
