/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and rejects it if it is too old. EXPAND builds a new playlist from the current one plus
 * four string-array resources, and can then save it. SAVE writes the current playlist to a file.
 * Results go into one static playlist that other code reads through getPlaylist. Each status
 * change is also written to a private SharedPreferences file, which lets getStatus and the is...
 * helpers report progress from any context. Every outcome is announced by a broadcast in
 * CATEGORY_DEFAULT. CANCEL is acted on in onStartCommand, on the main thread, so it can reach work
 * already running on the worker.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio243495_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and threads. It is set after a successful LOAD or EXPAND and is read
     * as the input of EXPAND and SAVE, so an EXPAND or SAVE with no playlist set ends in
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist playlist;

    /**
     * In-memory copy of the last value passed to setStatus; its name travels in the STATUS extra
     * of error and not-loaded broadcasts. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so after that, loads handled by this instance
     * end in CANCELLED_LOADING and expansions end in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
     * cancelled from the main thread; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the expander of the latest EXPAND so that a CANCEL or onDestroy can stop it
     * mid-expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Creates an IntentService.
     */
    public Audio243495_PlaylistManager() {
        super("Audio243495_PlaylistManager");
    }

    /**
     * Returns the Playlist last loaded or expanded by this service.
     *
     * @return The Playlist loaded by this service, or {@code null} for none.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns the current status of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Reads the value persisted by setStatus rather than the field, so it answers even when no
        // service instance is running. It returns UNKNOWN when the key has never been written.
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                currentStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return currentStatus;
    }

    /**
     * Returns true if the service is currently expanding a Playlist.
     */
    static boolean isExpanding(ContextWrapper context) {

        // True only while an EXPAND intent is between setStatus(EXPANDING) and its final status.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is currently loading a Playlist or
     * expanding a Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // Both checks use the same single read, so the answer reflects one persisted value.
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the service is currently saving a playlist or
     * expanding a Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the Playlist loaded by the service.
     *
     * @param PlaylistLoaded The Playlist loaded by this service, or {@code null} for none.
     */
    static void setPlaylist(Playlist PlaylistLoaded) {

        // Package-visible, so other code in the package can also supply the input for a later
        // EXPAND or SAVE.
        playlist = PlaylistLoaded;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the loader field holds the loader built by savePlaylist, so
        // it is left alone. In any other status, a pending or running load is marked CANCELLED by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if (playlistExpander != null) {
            if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The Intent passed to startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and the status is not changed.
        if (intent != null) {

            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                String PlaylistFilename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms (24 hours); a value of zero or
                // below switches the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; for a null filename
                // the broadcast then carries no FILENAME extra.
                if (PlaylistFilename == null || "".equals(PlaylistFilename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(PlaylistFilename, null);

                } else {

                    Playlist PlaylistLoaded = loadPlaylist(PlaylistFilename, maxAgeMillisecs);
                    // Cancellation wins over the result, even a successful one. It can come from
                    // the CANCEL flag, the loader, or an expander left cancelled by an earlier
                    // intent; any of these leads to CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (PlaylistLoaded != null) {

                            if (PlaylistLoaded != null) {
                                Intent PlaylistLoadedIntent = new Intent();
                                PlaylistLoadedIntent.setAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                PlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers can read it at once through getPlaylist.
                                setPlaylist(PlaylistLoaded);
                                PlaylistLoadedIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PlaylistFilename);
                                sendBroadcast(PlaylistLoadedIntent);
                            }

                        } else {

                            // Reached when loadPlaylist returned null without a cancellation. The
                            // status is then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // if the loader reported failure, and that name goes out in STATUS.
                            Intent PlaylistNotLoadedIntent = new Intent();
                            PlaylistNotLoadedIntent.setAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            PlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            PlaylistNotLoadedIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
                            PlaylistNotLoadedIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PlaylistFilename);
                            sendBroadcast(PlaylistNotLoadedIntent);
                        }
                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(PlaylistFilename, null);
                    }
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the current static playlist; its id, name, folder and author
                // carry over to the result.
                Playlist inputPlaylist = getPlaylist();

                String PlaylistExpandingId = null;
                Playlist playlistExpanded = null;

                if (inputPlaylist != null) {

                    PlaylistExpandingId = inputPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four arrays for getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String outputPlaylistFilename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                    // Auto-save needs SAVE_AFTER_EXPANDING to be true and a non-empty filename. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean autoSave = ("".equals(outputPlaylistFilename) ? false :
                            intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, inputPlaylist.id);

                    } else if (inputPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // The expander is stored in the field before expand runs, so a CANCEL
                            // or onDestroy on the main thread can stop it part way.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.folder = inputPlaylist.folder;
                                playlistExpander.author = inputPlaylist.author;

                                playlistExpanded = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();

                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, PlaylistExpandingId);

                    } else if (playlistExpanded == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, PlaylistExpandingId);

                    } else {

                        // The expanded playlist replaces the static one and its id is broadcast.
                        // Any auto-save runs after that, so PLAYLIST_EXPANDED arrives before
                        // PLAYLIST_SAVED or a save error.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistExpanded != null) {
                            Intent PlaylistExpandedIntent = new Intent();
                            PlaylistExpandedIntent.setAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            PlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlistExpanded);
                            PlaylistExpandedIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID",
                                    playlistExpanded.id);
                            sendBroadcast(PlaylistExpandedIntent);
                            if (autoSave) {
                                savePlaylist(playlistExpanded, outputPlaylistFilename);
                            }
                        }
                    }
                } else {

                    // With no input playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever playlist is held now; savePlaylist checks for a missing playlist
                // or pathname.
                setStatus(PlaylistStatus.SAVING);
                Playlist outputPlaylist = getPlaylist();
                String PlaylistSavingPathname = intent.
                        getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                savePlaylist(outputPlaylist, PlaylistSavingPathname);
            } else if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand()
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Handled here, before the intent reaches the worker queue, because onHandleIntent
            // would only see it after the current request had finished.
            if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels anything still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String PlaylistFilename, long maxAgeMillisecs) {
        // A new loader is stored in the field before load runs, so a CANCEL arriving during the
        // read can mark it.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist PlaylistLoaded = null;
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, PlaylistFilename);

                if (playlistLoader.isCancelled()) {
                    PlaylistLoaded = null;

                } else if (playlistLoader.isFailed()) {
                    PlaylistLoaded = null;

                } else {
                    // Example: with the default limit, a timestamp 90000000 ms before now is over
                    // the limit and gives STALE with null. A future timestamp gives a negative
                    // age, which is also STALE. A limit of 0 or below accepts any age.
                    long playlistAge = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                        PlaylistLoaded = null;

                    } else {
                        PlaylistLoaded = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {

                // A missing file becomes NOT_FOUND rather than a general error. This catch must
                // stay before the IOException one, because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
                PlaylistLoaded = null;

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                PlaylistLoaded = null;
            }
        }

        return PlaylistLoaded;
    }

    private void savePlaylist(Playlist outputPlaylist, String PlaylistSavingPathname) {

        // A null playlist, or a null or empty pathname, fails before any loader is created.
        if (outputPlaylist == null || PlaylistSavingPathname == null || "".equals(PlaylistSavingPathname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(PlaylistSavingPathname, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field with a loader built from the playlist, which is why
            // onDestroy skips that field while SAVING.
            playlistLoader = new Playlist.PlaylistLoader(outputPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, PlaylistSavingPathname);
                    // SAVED is set only after save returns without an IOException; the
                    // PLAYLIST_SAVED broadcast then carries the pathname.
                    setStatus(PlaylistStatus.SAVED);
                    Intent PlaylistSavedIntent = new Intent();
                    PlaylistSavedIntent.setAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    PlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    PlaylistSavedIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PlaylistSavingPathname);
                    sendBroadcast(PlaylistSavedIntent);

                } catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(PlaylistSavingPathname, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the preference. commit writes synchronously, so a getStatus call
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", playlistStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast with the current status name. FILENAME and PLAYLIST_ID are added
     * only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String PlaylistFilename, String PlaylistId) {

        Intent ErrorIntent = new Intent();
        ErrorIntent.setAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.ERROR");
        ErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ErrorIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
        if (PlaylistFilename != null) {
            ErrorIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PlaylistFilename);
        }
        if (PlaylistId != null) {
            ErrorIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", PlaylistId);
        }
        sendBroadcast(ErrorIntent);
    }
}
