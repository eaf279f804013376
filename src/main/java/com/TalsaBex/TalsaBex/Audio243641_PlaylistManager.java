/*
 * Background service that loads, expands and saves one shared playlist, taking each request as an
 * intent action and answering with a broadcast. LOAD reads a file and keeps it only if it is young
 * enough. EXPAND builds a new playlist from four string-array resources, starting from the current
 * playlist, and can then save it. SAVE writes the current playlist to a file. Every step records a
 * status both in a field and in private SharedPreferences, so static helpers can query progress
 * from any context, and a CANCEL intent is handled in onStartCommand, ahead of the queue, by
 * flagging the active loader and expander.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243641_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio243641_PlaylistManager() {
        super("Audio243641_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives the service instance. It is replaced only after a
     * successful load or expansion, or through setCurrentPlaylist, and other components read it
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last value written by setStatus. broadcastError and the not-loaded broadcast read
     * it to tell receivers why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the data is
     * fresh enough; otherwise it returns null. In that case the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or stays unchanged when the loader itself reports cancel or failure. The
     * loader is stored in the field first so a concurrent CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so age measures how old the saved data
                // was when the request began.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = (t0 - loader.timestamp);
                    // A max age of zero or less turns the check off. A negative age means the
                    // stored timestamp lies in the future, which also counts as stale. Example:
                    // with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before t0 gives age 90,000,000, so the status is STALE and null is returned.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance. It
     * returns UNKNOWN until some status has been written. The prefs name and key must match those
     * in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.TalsaBex.TalsaBex.Audio243641.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader, kept in the field so onDestroy
     * can see it, and on success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast playlist saved
                    Intent savedIntent = new Intent();
                    savedIntent
                            .setAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change in this class goes through here. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.TalsaBex.TalsaBex.Audio243641.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. Filename and
     * playlist id extras are added only when they are non-null, which lets receivers tell which
     * request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent failIntent = new Intent();
        failIntent.setAction(
                "com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.ERROR");
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            failIntent.putExtra(
                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            failIntent.putExtra(
                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(failIntent);

    }

    /**
     * These helpers read the persisted status, so they reflect the last status written by any run
     * of the service, not only a run still in progress.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader wrapping the playlist is left alone. Otherwise a
        // running or pending load is marked CANCELLED. A pending or running expansion is always
        // cancelled before teardown.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is persisted before the filename is checked. Max age defaults to 1000 *
                // 60 * 60 * 24 = 86,400,000 ms, one day.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                final long maxage = intent.getLongExtra(
                        "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxage);
                    // The result is reported as cancelled if a CANCEL arrived at any point, even
                    // after loading finished, or if the loader or an expander left from an earlier
                    // request reports cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // Broadcast playlist
                                final Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = pl;
                                loadedIntent.putExtra(
                                        "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Broadcast that no playlist could be loaded
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent
                                    .setAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(
                                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS",
                                    status.name());
                            notLoadedIntent.putExtra(
                                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Expansion starts from the static currentPlaylist. Without one, it fails at once
                // with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The old id is kept because playlist is reassigned below. Cancel and failure
                    // broadcasts name the playlist that was to be expanded.
                    String oldPlaylistId = playlist.id;

                    // Resource ids of the file, title, description and track-type string arrays,
                    // passed to the expander in that order. Each id defaults to 0 when its extra
                    // is absent.
                    int filesId = intent.getIntExtra(
                            "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrId = intent.getIntExtra(
                            "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(
                            "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent
                            .getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // The CANCEL flag is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {

                        final Resources r = getResources();
                        if (r != null) {

                            // The expander is stored in the field before it runs, so CANCEL or
                            // onDestroy can cancel it mid-run. It starts from the old playlist's
                            // id and name.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (expander != null) {

                                final String[] files = r.getStringArray(filesId);
                                final String[] titles = r.getStringArray(titlesId);
                                final String[] descr = r.getStringArray(descrId);
                                final String[] types = r.getStringArray(typesId);

                                playlist = expander.expand(files, titles, descr, types).build();

                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked after expansion, so a cancel that arrives during
                    // expand discards the result and currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast expanded playlist
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers see the expanded one.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(
                                    "com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes the shared currentPlaylist. When none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request right away, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent
            // works through intents one at a time on the worker, so handling CANCEL here can reach
            // a load or expansion that is already running. stopSelf ends the service, so intents
            // still queued behind the current one are not handled. The CANCEL intent is still
            // passed to super, and onHandleIntent ignores it.
            if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
