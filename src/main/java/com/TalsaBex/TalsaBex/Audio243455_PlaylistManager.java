/*
 * Background service that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports how each step went. The resulting playlist is kept in a static field read
 * through getCurrentPlaylist. Progress is held in the status field and mirrored to private
 * SharedPreferences, so other components can poll it through the static status helpers. Results go
 * out as broadcasts carrying the file name, playlist id or status name. A CANCEL request is
 * handled in onStartCommand on the main thread, where it flags and cancels the current loader and
 * expander and stops the service.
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

@SuppressWarnings("synthetic-access")
public class Audio243455_PlaylistManager extends IntentService
{
	/**
	 * Process-wide result shared with callers. It is replaced only after a successful load or
	 * expansion, just before the matching broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and never cleared, so any later LOAD or EXPAND on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status;

	public Audio243455_PlaylistManager()
	{
		super("Audio243455_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	final static Playlist getCurrentPlaylist()
	{
		return Audio243455_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a playlist only when the stored copy loaded without cancel or failure and is fresh.
	 * Every other outcome returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves it unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			final long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				long ageInMillisecs = currentTime-playlistLoader.timestamp;
				// A max age of zero or less turns the age check off, and a timestamp in the future
				// counts as stale. Example: with max age 86400000, a file saved 90000000 ms ago is
				// stale and null is returned.
				if ((maxAgeMillisecs > 0) && ((ageInMillisecs < 0) ||
							 (ageInMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (final FileNotFoundException fileNotFoundException) {
			// A missing file is reported apart from other read errors; this catch must come before
			// the IOException one because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status last written by setStatus, or UNKNOWN when none was stored.
	 */
	final static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a name that matches no constant;
				// setStatus writes only name() values, so the two stay in step.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	final static void setCurrentPlaylist(Playlist playlist)
	{
		Audio243455_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Saving needs a playlist and a non-empty file name; otherwise control drops to the error
		// path below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent bc = new Intent();
				if (bc != null) {
					bc.setAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bc);
				}
				// Returning here skips the error reporting shared by invalid input and
				// IOException.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds this instance's broadcasts, and commit writes the preference synchronously,
	 * so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Error broadcasts always carry the current status name, which tells receivers which step
	 * failed; file name and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent bc = new Intent();
		if (bc != null) {
			bc.setAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.ERROR");
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(bc);
		}
	}

	final static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	final static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	final static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is cancelled, by
		// setting the loader's state directly.
		if (status != PlaylistStatus.SAVING) {
			if (!(playlistLoader == null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((fileName != null) && (!"".equals(fileName))) {
					final Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					// A result is used only if neither the CANCEL flag nor the loader or expander
					// reports cancellation.
					if ((!cancelled) &&
						((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
						((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent bc = new Intent();
								if (bc != null) {
									bc.setAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_LOADED");
									bc.addCategory(Intent.CATEGORY_DEFAULT);
									// The static field is updated before sendBroadcast, so a
									// receiver calling getCurrentPlaylist sees the new playlist.
									Audio243455_PlaylistManager.currentPlaylist = newPlaylist;
									bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
									sendBroadcast(bc);
								}
							}
						} else {
							final Intent bc = new Intent();
							if (bc != null) {
								bc.setAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing was loaded, for example
								// STALE or NOT_FOUND.
								bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
								bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(bc);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist the last load or expansion stored.
				final Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {
					final String baseId = basePlaylist.id;

					// Expand the playlist
					final int fileArrayId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleArrayId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionArrayId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int infoTypeArrayId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the extra set to true and a file name
					// other than "".
					final boolean saveAfterExpanding = (!"".equals(fileName)) &&
									intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
														basePlaylist.id,
														basePlaylist.name);
							if (playlistExpander != null) {
								final String[] fileUrls = resources.getStringArray(fileArrayId);
								final String[] trackTitles = resources.getStringArray(titleArrayId);
								final String[] trackDescriptions = resources.getStringArray(descriptionArrayId);
								final String[] trackInfoTypes = resources.getStringArray(infoTypeArrayId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The base playlist's title, description and image URL are handed
								// to the expander before it builds.
								expander.title = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expandedPlaylist = expander
									.expand(fileUrls, trackTitles, trackDescriptions, trackInfoTypes)
									.build();
							}
						}
					}

					// Cancellation takes precedence over a result, so a cancelled expansion is
					// never stored or saved.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent bc = new Intent();
							if (bc != null) {
								bc.setAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								Audio243455_PlaylistManager.currentPlaylist = expandedPlaylist;
								bc.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(bc);
							}
						}

						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only for valid input; with no playlist or file
				// name, status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME"));
			} else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is caught here because onHandleIntent takes queued intents one by one, so a
		// cancel queued behind a running load or expansion would arrive only after it ended.
		if ((intent != null) && ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
