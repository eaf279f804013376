/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents. LOAD reads a file
 * through a PlaylistLoader and rejects it when too old. EXPAND rebuilds the current playlist from
 * four resource string arrays through a PlaylistExpander and can save the result. SAVE writes the
 * current playlist. The resulting playlist is kept in a static field, and every status change is
 * written to shared preferences so the static helpers can read it without a service instance.
 * CANCEL is caught in onStartCommand on the main thread, so it can flag the loader or expander
 * while the worker is still busy.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243511_PlaylistManager extends IntentService {

	// Intent actions handled by the PlaylistManager service.
	private static final String ACTION_LOAD =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.CANCEL";

	// Broadcast actions sent by the PlaylistManager service.
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS then tells
	 * whether the file was stale, not found or unreadable.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS, plus the filename and/or playlist ID when the caller knows
	 * them.
	 */
	public static final String BROADCAST_ERROR =
		"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.ERROR";

	// Intent extras for the PlaylistManager service.
	// The name of the playlist file to be loaded or saved.
	public static final String EXTRA_FILENAME =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
	// Curation rules used during expansion: resource IDs of four parallel string arrays
	// (files, titles, descriptions and track types).
	public static final String EXTRA_FILES_RES_ID =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the name() of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";
	// Read by the EXPAND action to decide whether the expanded playlist is also to be saved
	// (defaults to `false`).
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * LOAD defaults this to 86,400,000 ms (one day); zero or a negative value turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the active loader or expander from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so once set every later LOAD or EXPAND handled by this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public Audio243511_PlaylistManager() {
	    super("Audio243511_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancellation, quiet failure, staleness, a missing file or an I/O error, and
	 * the status records which. Example: now = 10,000, timestamp = 4,000, so age = 6,000; with a
	 * maximum of 5,000 the playlist is STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Create a playlist object and load the playlist file from disk.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Set up a timestamp for use in calculating the age of the loaded playlist.
				final long nowMilliSecs = System.currentTimeMillis();

				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				this.loader.load(this, filename);
				// A cancelled or failed load that throws nothing leaves the status at LOADING and
				// returns null.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// If the maximum age (maxAgeMilliSecs) of the playlist has been
					// exceeded then set its status to 'stale'.
					final long ageMilliSecs = nowMilliSecs - this.loader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
					    playlist = loader.toPlaylist(this);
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

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(
			"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(
					PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name())
				);
			}
		}

		return status;
	}

	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			// Create a playlist object and save the supplied playlist to disk.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				if (intent != null) {
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
				}
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only get here if an error occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// Stores the status both in memory and in the shared preferences.
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(
			"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Stops any loading or expansion still in progress (saving is left to finish).
	@Override
	public void onDestroy() {
		// The loader is shared by loading and saving. Checking the status keeps a running save
		// from being marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	// Runs on the worker thread for each queued intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					1000*60*60*24);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist =
						this.loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins even if a playlist was loaded. An expander cancelled
					// earlier on this instance also counts.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
					    (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
					    if (playlist != null) {
							final Intent outIntent = new Intent();
							if (outIntent != null) {
								outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getPlaylist get
								// the new playlist.
								currentPlaylist = playlist;
								outIntent.putExtra(
									EXTRA_FILENAME,
									filename
								);
								this.sendBroadcast(outIntent);
							}
						}
					} else {
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after
						// a quiet failure.
						final Intent outIntent = new Intent();
						if (outIntent != null) {
							outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra(
								EXTRA_STATUS,
								status.name()
							);
							outIntent.putExtra(
								EXTRA_FILENAME,
								filename
							);
							this.sendBroadcast(outIntent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist already in memory; without one it reports
				// ERROR_EXPANDING with no filename or ID.
				Playlist playlist = Audio243511_PlaylistManager.getPlaylist();
				if (playlist != null) {
					// Captured now because playlist is reassigned below, yet the error broadcasts
					// still need the original ID.
					final String playlistID = playlist.id;
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(playlistFile)
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylist = true;
					}

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander activeExpander = this.expander;
								// The expander constructor takes only the ID and name, so the
								// remaining metadata is copied across here.
								activeExpander.title = playlist.title;
								activeExpander.author = playlist.author;
								activeExpander.description = playlist.description;
								playlist = activeExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

					    if (playlist != null) {
							final Intent outIntent = new Intent();
							if (outIntent != null) {
								outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling getPlaylist see
								// the expanded playlist.
								currentPlaylist = playlist;
								outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.sendBroadcast(outIntent);
							}
						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(playlist, playlistFile);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. The status is set here as well so that an
				// invalid filename still passes through SAVING before ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	// Handles cancellation requests immediately, before they are queued for the
	// worker thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Both flags are set because a loader or expander already running only notices its
				// own state, while the flag here also covers work that has not started yet.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reports whatever this.status holds at the time, so every caller sets the status first.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, this.status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (id != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, id);
			}
			this.sendBroadcast(intent);
		}
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		// Reads the stored status, so it answers even when no service instance is running.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
