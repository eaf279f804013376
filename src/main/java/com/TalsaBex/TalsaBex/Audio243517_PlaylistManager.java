package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.TalsaBex.TalsaBex.Playlist.PlaylistExpander;
import com.TalsaBex.TalsaBex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads and resolves playlists on a background thread.
 * Just send a load intent and the PlaylistManager will load the 
 * specified playlist asynchronously (not on the UI-thread).  If 
 * loading the playlist was successful, the current playlist 
 * will be set, and a PLAYLIST_LOADED broadcast will be sent.
 */
public class Audio243517_PlaylistManager extends IntentService {
	
	/** 
	 * Flag to indicate that cancellation was requested; set to true in onStartCommand 
	 * when a CANCEL intent is sent to the Audio243517_PlaylistManager service. */
	private volatile boolean cancelRequested;
	
	/**
	 * Status of loading and expanding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist Loader
	 */
	private volatile PlaylistLoader playlistLoader;
	
	/**
	 * Playlist Expander
	 */
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Read the status of the Playlist Manager 
	 * using information retrieved from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file name as setStatus uses; the two must match or readers see only
		// UNKNOWN.
		SharedPreferences pref = context.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager", MODE_PRIVATE);
		
		if (pref != null && pref.contains("STATUS")) {
			String statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, so renaming a constant breaks reading an older stored
			// value.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so any component can ask without a reference to the running
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the PlaylistManager is currently loading a playlist
	 * or expanding a playlist; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if the PlaylistManager is currently saving a playlist
	 * or expanding a playlist; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		// Written by setCurrentPlaylist and by onHandleIntent on the service's worker thread.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Default constructor.
	 */
	public Audio243517_PlaylistManager() {
		
		// The name is given to the IntentService worker thread; intents are handled there one at a
		// time, in arrival order.
		super("Audio243517_PlaylistManager");
	}
	
	/** 
	 * Load the specified playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			
    		try {
    			// Taken before loading, so the age is measured from when the load started.
    			long timestamp = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			
    			// A cancelled or failed load gives a null playlist and leaves the
    			// status unchanged.
    			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
    				
    			}
    			else { 
        			// Negative when lastModified lies in the future. With the default 86,400,000
        			// ms, a file 2 hours old gives 7,200,000 and is FRESH; one 25 hours old gives
        			// 90,000,000 and is STALE.
        			long elapsedTime = (timestamp - playlistLoader.timestamp);
        			
        			// If a maximum age has been specified and we don't meet both 
        			// of the following bullets, the playlist may be too "old":
        			//	   - The elapsed time is non-negative, AND
        			//     - The elapsed time is less than the maximum allowed age. 
        			if ((maxAgeMillis <= 0L) || ((elapsedTime >= 0L) && (elapsedTime <= maxAgeMillis))) { 
        				
        				// No maximum age, or the playlist is recent enough...
        				playlist = playlistLoader.toPlaylist(this);
        				
        				setStatus(PlaylistStatus.FRESH);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
    			}
    		}
    		catch (FileNotFoundException fnf) {
    			// FileNotFoundException is a subclass of IOException, so this catch must stay
    			// before the IOException one.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		// Null when the file is stale, not found, unreadable or cancelled; the status tells which.
		return playlist;
	}
	
	/**
	 * Save the specified playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING plus an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			
			// SAVING must be set before saving starts, because onDestroy skips cancelling the
			// loader while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader != null) { 
				
	    		try {
	    			playlistLoader.save(this, filename);
	    			
					// Persisted before the broadcast, so receivers calling readStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);
	    			
	    			Intent intent = new Intent();
	    			intent.setAction(Audio243517_PlaylistManager.ACTION_PLAYLIST_SAVED);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra(EXTRA_FILENAME, filename);
	    			
	    			sendBroadcast(intent);
	    		}
	    		catch (IOException ioe) {
	    			ioe.printStackTrace();
	    			
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
	    		}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the status of "this" PlaylistManager and 
	 * synchronize the change(s) with SharedPreferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The in-memory copy is what onDestroy checks and what broadcasts put in EXTRA_STATUS.
		status = newStatus;
		
		SharedPreferences pref = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEd = pref.edit();
			if (prefEd != null) {
				prefEd.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				prefEd.commit();
			}
		}
	}
	
	/**
	 * Performs any necessary cleanup: cancels any loading 
	 * or expanding that is still in progress.
	 */
	@Override
	public void onDestroy() {
		
		// Don't interrupt a save that is in progress...
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null) 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			
			// Stop trying to load the playlist in the background.
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Unlike the loader, expansion is cancelled whatever the status.
		if ((playlistExpander != null) 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set first so isLoadingOrExpanding reports true for the whole load, including the
				// filename check.
				setStatus(PlaylistStatus.LOADING);
				
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// With no extra, the one-day default applies; zero or a negative value turns off
	    		// the age check.
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		
				if ((filename != null) && (!"".equals(filename))) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	    			// Don't notify anyone we've finished loading the playlist if that 
		    		// playlist loading has been cancelled...
		    		if (cancelRequested
		    				|| ((playlistLoader != null) && playlistLoader.isCancelled())
		    				|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
		    			// Checked after loading returns, so a cancel that arrives during the load
		    			// suppresses the LOADED broadcast.
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else if (playlist != null) {
		    			
		    			if (playlist != null) {
		    				Intent playlistIntent = new Intent();
		    				// Notify all subscribed receivers about this playlist. 
		    			    playlistIntent.setAction(Audio243517_PlaylistManager.ACTION_PLAYLIST_LOADED);
		    			    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    			    // The current playlist is replaced only by a successful load that was
		    			    // not cancelled.
		    			    currentPlaylist = playlist;
		    		    	
		    		    	playlistIntent.putExtra(EXTRA_FILENAME, filename);
		    				
		    				sendBroadcast(playlistIntent);
		    			}
		    		}
		    		else {
		    			Intent playlistNotLoadedIntent = new Intent();
		    			playlistNotLoadedIntent.setAction(Audio243517_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			    		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			    		// Carries NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the
			    		// loader stopped without a result.
			    		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			    		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		
		    			sendBroadcast(playlistNotLoadedIntent);
		    		}
				}
	    		else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Works on a snapshot, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				Playlist tmpPlaylist = currentPlaylist;
				Resources res = null;
				String playlistId = null;
				
				if (tmpPlaylist != null) {
					playlistId = tmpPlaylist.id;
					
		    		// Missing ids default to 0, which is not a valid resource id; getStringArray
		    		// throws NotFoundException for it.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		boolean save = false;
		    		
		    		// A missing filename passes this test, so save can be true with null;
		    		// savePlaylist then reports ERROR_SAVING.
		    		if (!"".equals(filename) 
		    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) { 
		    			
		    			save = true;
		    		}
		    		
		    		// Don't notify anyone we've finished expanding the playlist if that 
		    		// playlist expansion process has been cancelled...
		    		if (cancelRequested) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
		    		else {
		    			if (tmpPlaylist != null) {
			    			res = getResources();
			    			
			    			if (res != null) { 
			    				playlistExpander = new PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
			    				if (playlistExpander != null) { 
					    			String[] items = res.getStringArray(filesResId);
					    			String[] titles = res.getStringArray(titlesResId);
					    			String[] descriptions = res.getStringArray(descsResId);
					    			String[] trackTypes = res.getStringArray(trackTypesResId);
					    			
					    			// Copies the snapshot's metadata so the expanded playlist
					    			// keeps it.
					    			playlistExpander.title = tmpPlaylist.title;
					    			playlistExpander.description = tmpPlaylist.description;
					    			playlist = playlistExpander.expand(
							    			items, titles, descriptions, trackTypes).build();
			    				}
			    			}
			    		}
		    		}
		    			
		    		// Don't notify anyone we've finished expanding the playlist if that 
			    	// playlist expansion process has been cancelled...
			    	if ((playlistExpander != null)
			    			&& (playlistExpander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    	else if (playlist != null) {
				    	
			    		// EXPANDED is set before the broadcast; a requested save then moves the
			    		// status on to SAVING and SAVED or ERROR_SAVING.
			    		setStatus(PlaylistStatus.EXPANDED);
						

			    		if (playlist != null) {
			    			Intent playlistIntent = new Intent();
			    			// Notify all subscribed receivers about this playlist. 
			    			playlistIntent.setAction(Audio243517_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			    			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

			    			currentPlaylist = playlist;
			    		    
			    		    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			
			    			sendBroadcast(playlistIntent);
			    		}
			    		
				    	// Save the expanded playlist if that was requested...
				    	if (save) {
				    		// Runs after the EXPANDED broadcast, so receivers get the new playlist
				    		// before it is written.
				    		savePlaylist(playlist, filename);
				    	}
			    	}
			    	else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
			    	}
				}
				else {
					// There is presently NO current playlist to expand!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is available when there is no current playlist.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist is reported as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Send a broadcast indicating a problem with loading or saving a playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(Audio243517_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends the status at the time of the call, so receivers learn which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) { 
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) { 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) { 
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches the job already running instead of waiting behind it.
				cancelRequested = true;
				
				if (playlistLoader != null) { 
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) { 
					playlistExpander.cancel();
				}
				
				// Stopping leads to onDestroy, which also cancels loader and expander work.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * An action indicating that the PlaylistManager should 
	 * cancel the loading/expansion of the current playlist.
	 */
	public static final String ACTION_CANCEL = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.CANCEL";
	
	/**
	 * An action indicating that the PlaylistManager should 
	 * expand the current playlist.
	 */
	public static final String ACTION_EXPAND = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.EXPAND";
	
	/**
	 * An action indicating that the PlaylistManager should 
	 * load the specified playlist in the background.
	 */
	public static final String ACTION_LOAD = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.LOAD";

	/**
	 * An action indicating that the PlaylistManager should 
	 * save the current playlist to the specified filename.
	 */
	public static final String ACTION_SAVE = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.SAVE";

	/**
	 * This broadcast reports an error that occurred when 
	 * loading, saving or expanding a playlist.
	 */
	public static final String ACTION_ERROR = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This broadcast indicates that a playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * This broadcast indicates that a playlist has been loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * This broadcast indicates that a playlist has been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * This broadcast indicates that a playlist could NOT be loaded!
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The default timeout (in milliseconds) before a playlist will 
	 * be considered stale.
	 * 
	 *   - 1 day = 1000 * 60 * 60 * 24 = 86,400,000 milliseconds
	 *      - 1 hour = 1000 * 60 * 60 = 3,600,000 milliseconds
	 *          - 1 minute = 1000 * 60 = 60,000 milliseconds 
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (long) (1000 * 60 * 60 * 24);
	
	// Keys used when putting/getting extras to/from various Intents and Bundles...
	// ----------------------------------------------------------------------------
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
