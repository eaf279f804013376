/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on an IntentService worker thread, choosing the job by the intent action. The static
 * currentPlaylist is the state the jobs share: a successful LOAD or EXPAND replaces it, and EXPAND
 * and SAVE read it, so an EXPAND or SAVE must be queued after a playlist exists. Every stage
 * change goes through setStatus, which also writes the status to SharedPreferences, so the static
 * readStatus helpers can report progress from any context without binding. Results and failures go
 * out as broadcasts. CANCEL is acted on in onStartCommand on the main thread, so it can reach a
 * job already running.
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

public class Audio243533_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by CANCEL and read by the worker thread; volatile makes the write
     * visible to the worker.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader the last load or save created, so that CANCEL and onDestroy can mark
     * it CANCELLED while it works.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a service instance and can be read by callers through
     * getCurrentPlaylist between jobs.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they answer from any component
     * even when no service instance exists.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough. With maxAge 86400000 and a stored timestamp 90000000 ms before the load, the age
     * exceeds maxAge, so the status becomes STALE and null is returned. A maxAge of zero or less
     * turns the age check off.
     */
    private Playlist loadPlaylist (String filename, long maxAge/*milliseconds*/) {
        Playlist pl = null;

        storage = new Playlist.PlaylistLoader();
        if (storage == null) return pl;

        try {
            // Taken before the load, so the time spent reading does not count toward the
            // playlist's age.
            long loadTimeStamp = System.currentTimeMillis();
            storage.load(this, filename);

            // On a cancelled or failed load no status is set here, so status stays LOADING and
            // null is returned; the caller looks for cancellation itself.
            if (!storage.isCancelled() && !storage.isFailed()) {
                long playlistTimeStamp = storage.timestamp;
                long playlistAge = loadTimeStamp - playlistTimeStamp;
                // A negative age means the stored timestamp lies in the future; that is treated as
                // stale too.
                if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    pl = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch( FileNotFoundException fnfe ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch( IOException ioe ) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        // UNKNOWN is the result when no status has ever been written.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        String name = null;
        // This preferences name must match the one setStatus writes to, or the readers would never
        // see a status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(name);
        }
        return readStatus;
    }

    public Audio243533_PlaylistManager() {
        super("Audio243533_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone: it is only marked cancelled when the
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending())
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast, as does an IOException while writing. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(p);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent b = new Intent();
                    b.setAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(b);
                    // Returning here keeps the error status and broadcast below for the failure
                    // paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell which stage failed, e.g. CANCELLED_LOADING or
     * ERROR_SAVING; the filename and id extras are only added when not null.
     */
    private void broadcastError(String filename, String expIID) {
        Intent b = new Intent();
        b.setAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
        if (expIID != null) b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", expIID);
        sendBroadcast(b);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();

            if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = i.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                // Without the extra a playlist older than 86400000 ms, i.e. 24 hours, counts as
                // stale.
                long maxAge = i.getLongExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that did load is still dropped
                    // if CANCEL arrived during the load.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (p != null)  {
                        if (p != null) {
                            Intent b = new Intent();
                            b.setAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(b);
                        }
                    }
                    else {
                            Intent b = new Intent();
                            b.setAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS", status.name());
                            b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(b);
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without trying to
                    // read anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on currentPlaylist, keeping its id, name and author, so a
                // playlist must have been loaded or set beforehand.
                Playlist source = currentPlaylist;
                boolean savePl = false;

                if (source != null) {
                        String expIID = source.id;

                        // Each id defaults to 0 and must name a string-array resource, since all
                        // four are passed to getStringArray below.
                        int filesResID = i.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResID = i.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResID = i.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResID = i.getIntExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String filename = i.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME");
                        // A null filename passes this test and may set savePl; savePlaylist then
                        // rejects it and reports ERROR_SAVING.
                        if (!"".equals(filename)) {
                            savePl = i.getBooleanExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }

                        Playlist p = null;
                        // A CANCEL that arrived before this job started skips the expansion
                        // entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, source.id);
                        }
                        else {
                            Resources res = getResources();
                            if (res != null) {

                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (expander != null) {

                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);

                                    expander.author = source.author;

                                    p = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked after the expand call, so a cancellation during expansion wins
                        // even if a playlist was built.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, expIID);
                        }
                        else if (p != null) {
                            // The EXPANDED status and broadcast come before the optional save, so
                            // receivers get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an
                            // error.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (p != null) {
                                Intent b = new Intent();
                                b.setAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                b.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                sendBroadcast(b);
                            }

                            if (savePl) {
                                savePlaylist(p, filename);
                            }
                        }
                        else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, expIID);
                        }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.SAVE".equals(action)) {
                // The playlist and filename are only checked inside savePlaylist, which sets
                // ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, i.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
