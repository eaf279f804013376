/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action: load reads a
 * file through PlaylistLoader and checks its age, expand rebuilds the shared static
 * currentPlaylist from four string-array resources through PlaylistExpander, and save writes
 * currentPlaylist back through PlaylistLoader. Each step records its PlaylistStatus in a field and
 * in private SharedPreferences, so the static isLoading/isExpanding/isSaving checks can read it
 * from any context. Cancel intents are caught in onStartCommand on the main thread, before
 * queueing, and flag the running loader or expander.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.TalsaBex.TalsaBex.Playlist.PlaylistExpander;
import com.TalsaBex.TalsaBex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243527_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared through
	 * getCurrentPlaylist/setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for this instance.
	 */
	volatile private boolean cancelled;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and expander are kept so that onStartCommand and onDestroy can cancel work
	 * that is running on the worker thread.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistExpander expander;
	

	public Audio243527_PlaylistManager() { 
		super("Audio243527_PlaylistManager"); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Returns UNKNOWN when no status is stored; the stored string must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243527.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(value);
			}
		}
		return s;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING also counts as loading here, and isSaving counts it as saving too.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so a write in progress is not marked cancelled;
		// otherwise a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
	 * after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				
				// Taken before the read, so the age is measured from when the request started.
				final long thisMoment = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// do nothing
				} else { // not cancelled, not failed
					
					final long age = thisMoment - loader.timestamp;
					
					// does the file need refreshing?
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE); // yes - don't load it
					} else {
						playlist = loader.toPlaylist(this); // no - load it
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename. The new loader replaces the field, so onDestroy sees
	 * this save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously, so a readStatus right after sees the new value; the field
	 * copy is what broadcasts report in EXTRA_STATUS.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243527.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString("STATUS", status.name());
				edits.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, 24 hours; pass 0 to accept any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// All three cancel signals are checked, since a cancel may have set only the
					// flag, the loader or an expander left from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a loaded playlist replaces currentPlaylist; the NOT_LOADED
								// path keeps the previous one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever currentPlaylist holds, so a LOAD or
				// setCurrentPlaylist must come first; with none, the request ends in
				// ERROR_EXPANDING.
				final Playlist toBeExpanded = currentPlaylist;
				
				if (toBeExpanded != null) {
					Playlist expanded = null;
					final String playlistId = toBeExpanded.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras are needed.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is then rejected inside savePlaylist.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						
					} else {
						
						final Resources res = getResources();
						
						if (res != null) {
							expander = new PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
							
							if (expander != null) {
								
								final String[] titles = res.getStringArray(titlesResId);
								final String[] files = res.getStringArray(filesResId);
								final String[] descrs = res.getStringArray(descrsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The arrays go in as files, titles, descriptions, track types,
								// not in the order they were read.
								expanded = expander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
					
					// Cancellation is tested before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED first, then SAVED or an error.
							savePlaylist(expanded, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Set here as well, so isSaving is true even when savePlaylist rejects the input
				// at once.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			}
		}
	}
	
	/**
	 * The current status name tells receivers which step failed; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
