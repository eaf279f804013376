/*
 * Handles playlist load, expand, save and cancel requests for the app, one queued intent at a time
 * on the IntentService worker thread. Each step records a PlaylistStatus both in a field and under
 * "STATUS" in a private SharedPreferences file, so other components can poll progress through
 * readStatus and the is... helpers, and outcomes go out as broadcasts. The loaded or expanded
 * playlist lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist;
 * EXPAND and SAVE read that field, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught in onStartCommand on the main thread, so it can reach a loader or expander while
 * onHandleIntent is busy.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243538_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every service instance and by callers; replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is the STATUS extra in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * The loader and expander in flight are kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio243538_PlaylistManager() {
		super("Audio243538_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and its age passes the
	 * check; otherwise it returns null. If the load was cancelled or failed without an exception,
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the age.
				// Example: with a one-day limit of 86,400,000 ms and a timestamp 25 hours old, the
				// age is 90,000,000, which gives STALE and a null result; a limit of zero or less
				// skips the check.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					
					// A positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name is turned back into the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio243538_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves only with a non-null playlist and a non-empty file name; a missing input or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = (playlist != null && fileName != null && !"".equals(fileName));
		
		if (saved) {
			setStatus(PlaylistStatus.SAVING);			
			// Stored in the shared field so onDestroy sees it, and onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent ();
					intent.setAction("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					saved = false;
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus from elsewhere right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the status just set, so receivers can tell which failure happened; the file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; a pending or running load is marked cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			
			if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				// The default age limit is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMilliSecs = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// A cancelled loader or expander is treated here the same as the cancel flag.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

						// A null result here means STALE, NOT_FOUND, ERROR_LOADING or a plain
						// LOADING, and the not-loaded broadcast passes that status along.
						if (playlist != null) {
							Intent intent2 = new Intent ();
							intent2.setAction("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							if (playlist != null) {
								currentPlaylist = playlist;
								intent2.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
							}
							
							sendBroadcast(intent2);
						} else {	// If (playlist != null)...
							Intent intent2 = new Intent ();
							intent2.setAction("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intent2);
						}
					} else {	// If (loaded && !cancelled)...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.EXPAND".equals(action)) {
				// The status becomes EXPANDING before the current playlist is checked, so
				// isExpanding is true even for a request that then fails.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;

				if (current != null) {
					String playlistId = current.id;
					// Resource ids default to 0 when the extras are absent.
					int filesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
					// A save needs the flag to be true; a null file name passes the empty check,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(fileName) && intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						Resources resources = this.getResources();
						
						if (resources != null) {
							// Stored in the field before expanding, so a CANCEL arriving
							// mid-expand can call cancel() on it.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander playlistExpander = expander;
								// The four string arrays are passed together, and build() turns
								// the expanded result into a new playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked before the result, so a cancelled expander is reported as
					// cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent intent2 = new Intent ();
							intent2.setAction("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current playlist before
							// receivers are told its id.
							currentPlaylist = playlist;
							intent2.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intent2);
						}

						// The save runs after the EXPANDED broadcast, so that status is visible
						// before SAVING replaces it.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds; a null playlist leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			} else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
	 * than after queued work. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service once the flags are set; onDestroy then repeats the
				// cancellation checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
