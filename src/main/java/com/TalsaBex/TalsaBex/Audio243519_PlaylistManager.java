/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other components read through
 * getCurrentPlaylist. Status changes go to both a field and private shared preferences, so the
 * static readStatus helpers can report progress without a reference to the service. Outcomes are
 * announced by broadcasts that carry filename, playlist id or status extras. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the running loader or expander, and
 * onDestroy cancels any loader or expander still pending or running.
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

public class Audio243519_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by callers of the static accessors; LOAD and
	 * EXPAND replace it only on success, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so afterwards any LOAD or EXPAND
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio243519_PlaylistManager() {
        super("Audio243519_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist, or null on cancel, failure, staleness or I/O error; stale,
	 * missing and I/O cases record a matching status, while a cancelled or failed load leaves the
	 * status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist retval = null;
		long now = 0;

		try {
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) return null;
			// Check if playlist is too old to be used.
			long age = now - loader.timestamp;
			// Age is measured from the time taken before load; a maxAgeMilliSecs of 0 or less
			// disables the check. With the default 86400000, a file stamped 90000000 ms ago gives
			// age above the limit and is STALE, and a timestamp later than now gives a negative
			// age and is also rejected.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				retval = loader.toPlaylist(this);
			}
			// FRESH is set only after toPlaylist returns, so a stale or failed load never reports
			// FRESH.
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND without a stack trace, apart from other
			// IOExceptions.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return retval;
	}

	/**
	 * Reads the status last committed by setStatus from any component with a ContextWrapper; with
	 * no stored value it answers UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename records ERROR_SAVING and sends an error
	 * broadcast instead of writing; PLAYLIST_SAVED is sent only after save returns without an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Inform other components that playlist was saved.
			Intent i = new Intent();
			i.setAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so the new value is stored before this method returns and
	 * before any broadcast that follows, where receivers may call readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, because the STATUS extra is read from the status field at
	 * send time; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On teardown a loader still pending or running is marked CANCELLED unless the status is
	 * SAVING, which leaves a save loader alone; an unfinished expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Did we start a loader or expander that didn't finish?
		if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, dispatching on the action
	 * string; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			final String filename;

			if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to 86400000 ms, one day; a caller passing 0 or less
				// skips the age check in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked before the result, so a CANCEL that arrives during
				// loading wins even if loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = newPlaylist;
						i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(i);
					}
				} else {
					// Load failed for whatever reason, so broadcast that.
					Intent i = new Intent();
					i.setAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra lets receivers tell apart outcomes such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(i);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist LOAD or setCurrentPlaylist left; with none
				// it ends at once with ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				// Each resource id defaults to 0 when its extra is missing; the four arrays are
				// read from this service's own resources.
				int filesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename leaves the flag as sent, and
				// savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (basePlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander keeps the base playlist's id, name, description and
							// image URL.
							expander.description = basePlaylist.description;
							expander.imageUrl = basePlaylist.imageUrl;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
	 * expander the worker thread is still running; the CANCEL intent is still passed to super and
	 * later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag also keeps a LOAD or EXPAND that has not yet checked it from reporting
				// success.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop self, just in case we're not currently loading.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
