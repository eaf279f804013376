/*
 * Runs as a background service that loads, expands and saves one shared playlist in response to
 * LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome by broadcast. Intents run one at
 * a time on the IntentService worker thread in onHandleIntent. onStartCommand handles CANCEL at
 * once on the calling thread by flagging the running loader and expander. Every step goes through
 * setStatus, which also persists the status to shared preferences, so the static getStatus helpers
 * can read progress without binding to the service. A successful load or expansion stores its
 * result in the static currentPlaylist, which the EXPAND and SAVE actions then read.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243532_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers through the static accessors; only a
     * successful load, a successful expansion or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Also persisted by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load and on each save, so cancellation acts on whichever of the two ran
     * last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Kept after an expansion finishes, so its cancelled state is still seen by a later LOAD in
     * the same instance.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio243532_PlaylistManager() {
        super("Audio243532_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save in progress
        // runs on; the expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        Playlist p = null;

        final String action = intent.getAction();

        if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");

            // The default maximum age is 86,400,000 ms, one day; zero or a negative value turns
            // off the staleness check in loadPlaylist.
            final long maxAge = intent.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            p = loadPlaylist(filename, maxAge);

            // Cancellation is tested before the result, so a playlist that did load is dropped if
            // a CANCEL arrived meanwhile; an expander left cancelled by an earlier EXPAND also
            // counts.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (p != null) {
                // Notify recipient that playlist has been loaded
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                    return;
                }
            } else {
                // Notify recipient that playlist has NOT been loaded
                Intent i = new Intent();
                i.setAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader failed without throwing.
                i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            }

        } else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from the last successful load or expansion, so a
            // LOAD must have succeeded first.
            p = currentPlaylist;

            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept because p is later replaced by the expanded playlist or by null, yet the error
            // broadcasts must name the original id.
            final String currentPlaylistId = p.id;

            // Get resource IDs for expansion data
            int filesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each id defaults to 0, which no resource has, so getStringArray below throws
            // Resources.NotFoundException unless the caller passed all four extras.
            int titlesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // Is caller expecting to save playlist after expansion?
            String saveFilename = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
            // A missing filename is not the empty string, so it can still turn saving on;
            // savePlaylist then reports ERROR_SAVING for it.
            boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // On this path p becomes null, so the checks below also run: they send a second error
            // and leave the status ERROR_EXPANDING, unless an expander from earlier reports itself
            // cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, p.id);
                p = null;
            } else {

                Resources res = this.getResources();

                if (res == null) {
                    p = null;
                } else {

                    // Create the playlist expander
                    playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);

                    if (playlistExpander == null) {
                        p = null;
                    } else {

                        // Get the string arrays
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy properties from current playlist
                        playlistExpander.title = p.title;
                        // Only the title, author, description and image URL carry over here; the
                        // id and name went to the constructor, and the entries come from the four
                        // resource arrays.
                        playlistExpander.author = p.author;
                        playlistExpander.description = p.description;
                        playlistExpander.imageUrl = p.imageUrl;

                        // Expand the playlist
                        p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is tested before the null check, so a cancelled expansion reports
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, currentPlaylistId);
                return;
            } else if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, currentPlaylistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // Notify recipient that playlist has been expanded
            if (p != null) {
                Intent i = new Intent();
                i.setAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded form.
                currentPlaylist = p;
                i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", p.id);
                this.sendBroadcast(i);
            }

            // Save the playlist, if specified
            if (saveAfterExpanding)
                savePlaylist(p, saveFilename);

        } else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.SAVE".equals(action)) {

            // The status is set to SAVING here and again inside savePlaylist; a null
            // currentPlaylist or filename turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to the filename given in intent
            savePlaylist(currentPlaylist, intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME"));

        } else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand()
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // onStartCommand runs on the main thread while onHandleIntent may be busy on the
                // worker, so the flag and the loader and expander states are set here instead of
                // waiting in the queue. The intent is still queued by super, and onHandleIntent
                // does nothing with it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist p = null;

        // Stored in the field before loading, so a CANCEL or onDestroy can mark it cancelled
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return p;
        }

        long now, playlistAge;

        try {

            // The time is taken before the load, so the time the load takes does not count toward
            // the playlist's age.
            now = System.currentTimeMillis();

            playlistLoader.load(Audio243532_PlaylistManager.this, filename);

            // Returns null without changing the status, which stays LOADING when a failure did not
            // throw.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                return p;

            // Example: with maxAge 86,400,000 and a timestamp 25 hours old, the age is 90,000,000,
            // over the limit, so the status is STALE and null is returned. A timestamp in the
            // future gives a negative age, which also counts as stale.
            playlistAge = now - playlistLoader.timestamp;

            // Check whether playlist being loaded is too old (i.e. stale)
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                p = playlistLoader.toPlaylist(Audio243532_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException e) {
            // No saved playlist
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            // Other error
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {

        // Rejects a null playlist or a null or empty filename, reporting ERROR_SAVING along with
        // the filename.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new loader wraps p and is kept in the field, so onStartCommand can mark it cancelled
        // and onDestroy can see it.
        playlistLoader = new Playlist.PlaylistLoader(p);

        if (playlistLoader == null) {
            return;
        }

        try {

            playlistLoader.save(Audio243532_PlaylistManager.this, filename);

            // SAVED is set before the broadcast, so listeners that call getStatus see it.
            setStatus(PlaylistStatus.SAVED);

            // Notify recipient that playlist has been saved
            Intent i = new Intent();
            i.setAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
            Audio243532_PlaylistManager.this.sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status last written by setStatus, or UNKNOWN if none was written; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = cw.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager", 0);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Audio243532_PlaylistManager.getStatus(cw);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Audio243532_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio243532_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the field and persists its name with commit(), which writes synchronously, so another
     * component calling getStatus right after sees the new value; mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus value) {

        status = value;

        SharedPreferences prefs
                = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so callers set the status first;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {

        Intent i = new Intent();

        i.setAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);

        if (id != null)
            i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", id);

        Audio243532_PlaylistManager.this.sendBroadcast(i);

    }
}
