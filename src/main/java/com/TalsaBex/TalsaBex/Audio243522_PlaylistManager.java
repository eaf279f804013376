package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manage Audio243522_PlaylistManager service starts: process the playlist and trigger a
 * broadcast
 */
public class Audio243522_PlaylistManager extends IntentService {

	/** Current playlist, shared with the rest of the app */
	private static Playlist currentPlaylist;
	/* Fields to coordinate loading/saving */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Kept in memory for onDestroy and broadcastError. setStatus also writes it to shared
	 * preferences, where the static getStatus helpers read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructs a Audio243522_PlaylistManager
	 */
	public Audio243522_PlaylistManager(){
		super("Audio243522_PlaylistManager");
	}

	/**
	 * Replaced only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a file
	 * 
	 * @param filename the name of the file storing the playlist
	 * @param maxAgeMS maximun age allowed for the file, zero or negative means
	 * 			accept any file age
	 * @return the Playlist if successful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		// Returns null when the load is cancelled, fails, finds no file, hits an I/O error or
		// finds the file too old. The status records which of these happened.
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured against the start of the load, not
				// its end.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed load leaves the status as the caller set it (LOADING).
				if (!(this.loader.isCancelled() || this.loader.isFailed())) {
					long age = now - this.loader.timestamp;
					// A non-positive maxAgeMS accepts any age. A negative age, meaning a timestamp
					// in the future, counts as stale. Example: with maxAgeMS 86400000 and a
					// timestamp 90000000 ms old, the result is STALE and null.
					if (maxAgeMS > 0L && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. So does
	 * an IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		//Attempt to save the playlist to a file
		if (pl != null && filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				//add the file name used for saving to the broadcast
				broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", 
						filename);
				//broadcast the intent			
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		//If we got here, it was an error while saving and should be handled in the UI
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here, and broadcastError then omits that extra.
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so any broadcast sent after this call already sees the new
	 * status through getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
					newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports this.status, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.
				putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlist_id != null) {
			broadcastIntent.
				putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", 
					playlist_id);
		}
		//broadcast the intent			
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
			|| PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
			|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//cancel a running load, but never a running save
		if (this.status != PlaylistStatus.SAVING
			&& this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				// The loader is cancelled by setting its state field directly.
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null
			&& (this.expander.isRunning()
			|| this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				//maximum age of the playlist file, one day by default
				final long maxAgeMS = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				//Attempt to load the playlist from disk
				Playlist pl = null;
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMS);
					//If the load operation was not cancelled, broadcast an intent
					//to inform the UI of the operation outcome
					if (!this.cancelled &&
						(this.loader == null
						|| !this.loader.isCancelled())
						&& (this.expander == null
						|| !this.expander.isCancelled())) {
						// A null playlist means stale, missing or unreadable, and the STATUS extra
						// tells the receiver which.
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								//keep the loaded playlist
								Audio243522_PlaylistManager.currentPlaylist = pl;
								//add the file name used for loading to the broadcast
								broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", 
										filename);
								//broadcast the intent			
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.
								putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", 
								this.status.name());
							broadcastIntent.
								putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", 
								filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A CANCEL from onStartCommand, or a cancelled loader or expander,
						// overrides any load result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.EXPAND"
					.equals(action)) {
				//Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				//Take the current playlist
				final Playlist originalPl = Audio243522_PlaylistManager.currentPlaylist;
				String playlist_id = "";
				if (originalPl != null) {
					playlist_id = originalPl.id;
					// Each resource id defaults to 0, which is not a valid resource id, so callers
					// must supply all four arrays.
					final int filesResId = intent
							.getIntExtra(
									"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
					boolean saveExpandedPlaylist = false;
					// A null filename also passes this check. A save requested with it ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveExpandedPlaylist = intent
								.getBooleanExtra(
										"com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					//Attempt to expand the playlist
					Playlist expandedPl = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPl.id);
					}
					else if (originalPl != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original id and metadata, and its
							// tracks come from the four resource arrays.
							this.expander = new Playlist.PlaylistExpander(originalPl.id, 
								originalPl.name);
							if (this.expander != null) {
								String[] files = resources
								.getStringArray(filesResId);
								final String[] titles = resources
									.getStringArray(titlesResId);
								final String[] descriptions = resources
									.getStringArray(descriptionsResId);
								String[] trackTypes = resources
									.getStringArray(trackTypesResId);
								this.expander.author = originalPl.author;
								this.expander.description = originalPl.description;
								this.expander.imageUrl = originalPl.imageUrl;
								expandedPl = this.expander
										.expand(files,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					//If the expand operation was not cancelled, broadcast an intent
					//to inform the UI of the operation outcome
					if (this.expander != null
						&& this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPl != null) {
						// EXPANDED is broadcast before any save. The save then moves the status on
						// and reports through its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// keep the expanded playlist
							Audio243522_PlaylistManager.currentPlaylist = expandedPl;
							//add the updated playlist id to the broadcast
							broadcastIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPl.id);
							// broadcast the intent
							sendBroadcast(broadcastIntent);
						}
						// save after expanding
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.SAVE"
					.equals(action)) {
				//Save the current playlist to disk
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. If none is set, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.CANCEL"
					.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expand
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			//make sure we interrupt as soon as possible
				this.cancelled = true;
			if (loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
