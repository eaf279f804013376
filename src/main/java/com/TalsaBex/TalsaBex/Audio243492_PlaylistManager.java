/*
 * Runs playlist work on an IntentService worker thread, handling LOAD, EXPAND and SAVE intents one
 * at a time and reporting each outcome as a broadcast. Progress is held in a PlaylistStatus that
 * setStatus writes both to a field and to SharedPreferences under "STATUS", so other components
 * can query it through the static readStatus, isLoading, isExpanding and isSaving helpers. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so those actions need an earlier LOAD or a setCurrentPlaylist call. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after each load or
 * expansion.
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
 * Simple background service which manages loading playlists and keeping information about what's up with them.
 */
public class Audio243492_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and every save, so it always refers to the latest loader, which
     * onDestroy and onStartCommand can cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand; nothing here sets it back to false, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE read it, and successful LOAD and EXPAND requests replace it.
     */
    private static Playlist currentPlaylist;

    public Audio243492_PlaylistManager() {
        super("Audio243492_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored preference keeps its last value
        // until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; the preferences name and the "STATUS" key must
     * match setStatus, and Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; //default
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243492.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //terminate the loader if it is running and not saving
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        //terminate the expander if it is running
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty filename skips loading and ends with ERROR_LOADING; the error
                // broadcast then carries no filename extra, because broadcastError adds it only
                // when it is non-null.
                if (FILENAME == null || "".equals(FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                } else {
                    playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
                    // Cancellation is checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist produced a playlist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can read it
                            // with getCurrentPlaylist; the status stays FRESH, as set by
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported a failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist; when there is none, it ends with
                // ERROR_EXPANDING and an error broadcast that has neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                Playlist updatedPlaylist = null;
                if (playlist != null) {
                    final String PLAYLIST_ID = playlist.id;
                    // Each of the four resource-id extras defaults to 0, so the caller must supply
                    // real string-array ids for getStringArray to succeed.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in a field so that a CANCEL arriving through
                            // onStartCommand, or onDestroy, can stop it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(FILES_RES_ID);
                                String[] titles = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
                                // The folder is copied from the base playlist.
                                playlistExpander.folder = playlist.folder;
                                updatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PLAYLIST_ID);
                    } else if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (updatedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = updatedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, and it moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(updatedPlaylist, FILENAME);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PLAYLIST_ID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(ACTION)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself turns a null playlist or filename into ERROR_SAVING.
                savePlaylist(playlist, FILENAME);
            } else if (ACTION_CANCEL.equals(ACTION)) {
                //see also onStartCommand() for actions called via Context.startService()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation of any loader or
            // expander still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from storage.
     * @param filename backing store file - required
     * @param maxAgeInMillisecs maximum age in milliseconds - optional
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        // Returns null for a cancelled, failed, missing, stale or unreadable file; in the
        // cancelled and failed cases the status stays LOADING.
        Playlist playlist = null; //default (priming the pump)
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is captured before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long instant = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long LAST_MODIFIED_AGE_MILLISECONDS = instant - playlistStore.timestamp;
                    // A maxAge of 0 or less turns the check off; a timestamp in the future gives a
                    // negative age and also counts as stale. Example: with a maxAge of 86400000
                    // and a timestamp 90000000 ms before the start, the age of 90000000 exceeds
                    // the limit, so the status is STALE and the method returns null.
                    if (maxAgeInMillisecs > 0 && (LAST_MODIFIED_AGE_MILLISECONDS < 0 || LAST_MODIFIED_AGE_MILLISECONDS > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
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
     * Save a playlist to storage.
     * @param playlist playlist to save - required
     * @param filename backing store file - required
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // Every path that does not reach SAVED, whether from invalid arguments or an IOException,
        // ends below with ERROR_SAVING and an error broadcast.
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, but because the status is SAVING, onDestroy does
            // not cancel it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, so broadcastError picks up the new status; commit writes
     * synchronously, so readStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243492.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers set the status before calling this;
     * the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
