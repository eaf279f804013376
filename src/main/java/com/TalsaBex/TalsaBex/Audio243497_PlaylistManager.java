/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting Playlist in a static field that other classes read through
 * getCurrentPlaylist. Each request updates a PlaylistStatus that is held in memory and also
 * committed to shared preferences, so readStatus and the is... helpers can check progress from any
 * ContextWrapper without a service instance. Results go out as broadcasts carrying the filename or
 * playlist id. Failures are sent as ACTION_ERROR or ACTION_PLAYLIST_NOT_LOADED with the status
 * name. Expanding builds a new Playlist from four string-array resources on top of the current
 * playlist's id, name and description, so a playlist must be loaded or set first. A cancel request
 * is handled in onStartCommand on the main thread, which flags the running loader and expander
 * before the queued intent reaches the worker.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Manages Playlist loading, saving, and expanding tasks.<br/><br/>
 * <p>
 * A Playlist can be loaded from a file, or built with data from built-in resources.<br/><br/>
 * <p>
 * This class is an IntentService that receives its instructions through Intents.<br/><br/>
 * 
 */
public class Audio243497_PlaylistManager extends IntentService {

	public static final String TAG = "Audio243497_PlaylistManager";

	/**
	 * Shared-preferences file in which setStatus stores the status name under the key STATUS.
	 */
	public static final String PREFERENCES_NAME = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager";
	/**
	 * Extra keys read from request intents and written into result broadcasts; the resource-id
	 * extras read as 0 when absent.
	 */
	public static final String EXTRA_FILENAME = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";

	/**
	 * Request actions, all handled in onHandleIntent except CANCEL, which onStartCommand acts on
	 * at once.
	 */
	private static final String ACTION_LOAD = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to listeners, each sent with CATEGORY_ANY added.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.ERROR";

	/**
	 * Same string as Intent.CATEGORY_DEFAULT; a broadcast only matches filters that list all of
	 * its categories, so receivers must declare this one.
	 */
	public static final String CATEGORY_ANY = "android.intent.category.DEFAULT";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent loader or saver, replaced on each load or save so that cancel and onDestroy act
	 * on the current one.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it stays readable through getCurrentPlaylist without a service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request and never cleared, so any later LOAD or EXPAND handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Current Playlist, loaded from a file or expanded from built-in data
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>
	 * Reads the current status of the service from shared preferences.<br/><br/>
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been stored yet; stored values are written by
		// setStatus with name(), so valueOf maps them back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets a new Playlist in use (Expanded from resources, or loaded from a file)
	 * 
	 * @param newPlaylist
	 *            The Playlist currently in use
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Loads a playlist from a local file into a Playlist.
	 * 
	 * @param filename
	 *            Reads the playlist from this file
	 * @param maxAgeMillis
	 *            Consider the playlist stale if its age exceeds this value
	 * @return The loaded Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before the load, so the measured age does not include the time
				// spent reading.
				long timeNow = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A load that is cancelled or fails without an exception leaves the status
				// unchanged and returns null.
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long fileAge = timeNow - fileStore.timestamp;
					// A non-positive maxAgeMillis turns off the age check, and a negative age
					// (timestamp in the future) counts as stale. Example: with the 86,400,000 ms
					// default and a file written 25 hours ago, age is 90,000,000 ms, so STALE is
					// set and null returned.
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a playlist into a local file.
	 * 
	 * @param playlist
	 *            The Playlist object to save
	 * @param filename
	 *            Saves the playlist to this file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(CATEGORY_ANY);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);

				// Returning here keeps a successful save off the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	public Audio243497_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super(TAG);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_ANY);
		// Carries the status set just before the call, which tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read the stored status rather than the in-memory field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while a save is in progress; a load still running or
		// pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 3600 * 1000); // 24
				// hours
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							if (result != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(CATEGORY_ANY);
								// The static playlist is replaced before broadcasting so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = result;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(resultIntent);
							}
						} else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(CATEGORY_ANY);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader stopped without an exception.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					}
				} else {
					// A missing or empty filename is reported as an error rather than ignored.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Snapshot of the static field in a local of the same name; later reads use it,
				// and the qualified assignment further down replaces the static.
				Playlist currentPlaylist = Audio243497_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each resource id must name a string array; getIntExtra returns 0 when the
					// extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving is considered only when the filename is not empty; a null filename
					// still passes here, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] filenames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The new playlist keeps the current playlist's id, name and
								// description and takes its tracks from the four arrays.
								playlistExpander.description = currentPlaylist.description;
								newPlaylist = playlistExpander.expand(filenames,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel arriving during expansion is caught here and takes priority over
					// any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								resultIntent.addCategory(CATEGORY_ANY);
								Audio243497_PlaylistManager.currentPlaylist = newPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								sendBroadcast(resultIntent);
							}
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a current playlist; without one nothing is built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called when the manager receives a new Intent
	 * 
	 * @param intent
	 *            Request an action using this intent class
	 * @param flags
	 *            Function flags
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a loader or
			// expander that the worker thread is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf lets onDestroy cancel anything still pending; the intent is still
				// passed to super and queued, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
