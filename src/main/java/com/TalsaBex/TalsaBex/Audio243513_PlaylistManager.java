package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread. Each step's
 * status is also written to shared preferences so other components can poll it through readStatus.
 */
public class Audio243513_PlaylistManager extends IntentService {
	
	// Currently loaded playlist (null if none).
	private static Playlist loadedPlaylist;
	
	/**
	 * Returns a reference to the currently loaded playlist (null if no
	 * playlist is loaded).
	 * @return the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	// Status of playlist load.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Flag to indicate if user cancelled the load.
	private volatile boolean cancelled;
	
	// Playlist loader.
	private volatile Playlist.PlaylistLoader loader;
	// Playlist expander.
	private volatile Playlist.PlaylistExpander expander;
	
	/** Constructor. */
	public Audio243513_PlaylistManager() {
		super("Audio243513_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so destroying the service does not mark a
		// save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Attempts to load specified playlist, checking expiry date, etc.
	 * @return the loaded playlist, or null if not found, stale, invalid,
	 *         on IO error or if cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the file is opened, so the age is measured from the
				// start of the load.
				final long currTimeMillisec = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed while opening, null is returned and the
				// status stays as the caller last set it (LOADING).
				if (!loader.isCancelled() && !loader.isFailed()) {
					// If max age specified, check if playlist is stale.
					final long lastModifiedTimeMillisec = loader.timestamp;
					final long ageMillisec = currTimeMillisec - lastModifiedTimeMillisec;
					// Example: with a max age of 86400000 ms (one day), a file modified 25 hours
					// ago is STALE. A modification time in the future (negative age) is also
					// STALE. A max age of zero or less turns the check off.
					if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.toPlaylist(this);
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
		
		return ret;
	}
	
	/**
	 * Reads the current status of the playlist loader/expander.
	 * 
	 * @return status of the playlist loader/expander.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// The preferences name and the "STATUS" key must match the ones used in setStatus. Mode 0
		// is MODE_PRIVATE.
		final SharedPreferences prefs = ctx.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			ret = PlaylistStatus.valueOf(status);
		}
		
		return ret;
	}
	
	/**
	 * Sets the current status of the playlist loader and stores it in the
	 * shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so a readStatus call made right after this
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the currently loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * Broadcasts an error intent with the current status and the specified
	 * file name and playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// STATUS carries whatever setStatus stored last, so callers set the status before
		// broadcasting.
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Saves specified playlist using specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Failed to save playlist.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the loader is replaced so that onDestroy will not cancel this
		// loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			if (false) throw new IOException();
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast intent with file path.
			final Intent intent = new Intent();
			intent.setAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Returns true if there's an expand operation happening.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if there's a load/expand happening.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if there's a save/expand happening.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// Load playlist.
		if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Check filename.
			String filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
			// Get max age setting.
			long maxAgeMillisec = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// Check file name.
			if (filename == null || "".equals(filename)) {
				// Error loading playlist.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			
			// Broadcast playlist if successfully loaded and not cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Set playlist status as cancelled while load was
				// still running already.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Broadcast the intent indicating success.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast so receivers can fetch it with
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// Broadcast intent indicating missing or invalid playlist
				// file.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS is STALE, NOT_FOUND or ERROR_LOADING here. It is still LOADING if the
				// loader failed, or FRESH if reading returned null.
				broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		}
		// Expand playlist.
		else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Check if there's a loaded playlist.
			Playlist currPlaylist = loadedPlaylist;
			if (currPlaylist == null) {
				// Broadcast failure.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The ID is kept so failure broadcasts can name the playlist even when expansion
			// produces nothing.
			String playlistId = currPlaylist.id;
			
			// Get item resource IDs.
			int filesId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// Get filename to save playlist as - empty means file is not to be saved.
			String filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
			// A missing (null) filename passes the empty test. savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// Expand the playlist.
			Playlist playlist = null;
			// cancelled is only set by a CANCEL handled in onStartCommand on this instance.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
			} else if (currPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if (expander != null) {
						final String[] fileNames = res.getStringArray(filesId);
						final String[]titleNames = res.getStringArray(titlesId);
						final String[] autoTitles = res.getStringArray(descriptionsId);
						final String[] trackTypes = res.getStringArray(typesId);
						
						// The expander is built from the ID and name only, so the remaining
						// metadata is copied across from the loaded playlist.
						expander.author = currPlaylist.author;
						
						playlist = expander.expand(fileNames, titleNames, autoTitles, trackTypes).build();
					}
				}
			}
			
			// The expander's cancel flag wins over any result, so a playlist built after a cancel
			// is not published.
			if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					// Broadcast the intent indicating success.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, and
					// later SAVE actions write this version.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcastIntent);
				}
				
				// User wants to save the file.
				if (saveAfterExpanding) savePlaylist(playlist, filename);
			} else {
				// Broadcast failure.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		// Save playlist.
		else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whichever playlist is currently loaded. If none is loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME"));
		}
		// Cancel is handled in onStartCommand.
		else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
}
