/*
 * Keeps a map of audio cache items inside an Android service and drives three worker services by
 * intent: a loader and a saver for the persisted cache file, and a file downloader for single
 * URIs. Requests arrive as onStartCommand actions or as direct calls through the binder, and each
 * worker reports back by broadcast to the nested receivers registered in onCreate. Those receivers
 * update the in-memory store and send AudioCache broadcasts of their own for other components.
 * Switching cache files is done in sequence: requestCache saves the current file, parks the new
 * name in pendingFileName, and the saver receiver loads it once the save ends.
 */
package com.TalsaBex.TalsaBex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Starts as a fresh map, is replaced wholesale when the loader broadcasts LOADED, and is set
     * to null in onDestroy, which is why the delegating methods check it before use.
     */
    private AudioCacheStore cacheStore = new AudioCacheMap();
    /**
     * Name of the file a save is running for; saveCache drops a repeat request for it, and the
     * saver receiver ignores broadcasts naming any other file.
     */
    private String savingFileName;
    /**
     * Name of the file a load is running for, used the same way by loadCache and the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * File the current store came from; stays empty until a LOADED broadcast arrives, decides in
     * requestCache between loading directly and saving first, and is the target of the save in
     * onDestroy.
     */
    private String cacheFileName = "";
    /**
     * File to load once the running save finishes; only one name can wait, so a later requestCache
     * replaces an earlier one.
     */
    private String pendingFileName = "";
    /**
     * Set when a worker service is started and cleared together with the matching file name field.
     */
    private boolean loading;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Hands the whole store to AudioCacheSaver as a parcelable extra, so the store has to be an
     * AudioCacheMap for the cast to succeed. Returns without action for a null or empty name, when
     * there is no store, or when a save for the same name is already running.
     */
    private void saveCache(String fileName) {
        final Intent intent;

        if (fileName == null || fileName.length() <= 0 || cacheStore == null)
            return;

        if (fileName.equals(savingFileName))
            return;

        intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);

        // Recorded before startService so a second request with the same name during this save is
        // dropped by the check above.
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Each of the three outcomes clears the saving state and then starts any pending load, so a
     * file switch begun by requestCache goes ahead even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context ctx, Intent intent) {
            final String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                // A broadcast for a file other than the one being saved leaves the running save's
                // state untouched.
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                Intent i = new Intent();
                i.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);
                sendBroadcast(i);

                // Clearing savingFileName lets a later save of the same file start again.
                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    // loadCache clears pendingFileName when it starts that file, but returns early
                    // if the file is already loading; resetting here covers that case too.
                    pendingFileName = "";
                }
            }

            else if ("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                // Forwarded with the file name, whereas the error branch below sends no name.
                broadcastCancelled(fileName);

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }

            else if ("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                // Listeners get the generic ERROR broadcast with an empty FILE extra; the pending
                // load still follows.
                broadcastError();

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * This and the delegating methods below forward to the current store and, when there is none
     * (after onDestroy), return a neutral value: an empty item, an empty string, false or NONE, or
     * do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cacheStore != null)
            return cacheStore.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return (cacheStore != null) ? cacheStore.getCacheDirPath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Kept on the service rather than the store, so it survives the store being replaced; the
        // listener installed on each store calls through to it.
        statusListener = listener;
    }

    @Override
    public final void setValue(String uri, int status) {
        if (cacheStore != null)
            cacheStore.setValue(uri, status);
    }

    @Override
    public final void setValue(String uri, int status, CacheItem.CacheState state) {
        if (cacheStore != null)
            cacheStore.setValue(uri, status, state);
    }

    @Override
    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheStore != null)
            cacheStore.setState(uri, state);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cacheStore != null)
            cacheStore.setPath(uri, path);
    }

    @Override
    public final void setFlag(String uri, boolean flag) {
        if (cacheStore != null)
            cacheStore.setFlag(uri, flag);
    }

    @Override
    public final boolean hasItem(String uri) {
        return (cacheStore != null) ? cacheStore.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return (cacheStore != null) ? cacheStore.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getState(String uri) {
        return (cacheStore != null) ? cacheStore.getState(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return (cacheStore != null) ? cacheStore.getFilePath(uri) : "";
    }

    @Override
    public final String getUri(String path) {
        return (cacheStore != null) ? cacheStore.getUri(path) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return (cacheStore != null) ? cacheStore.createFilePath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file; the loaded map arrives later in
     * AudioCacheLoaderReceiver, which swaps it in. The current store only has to exist; its
     * contents are not sent to the loader.
     */
    final void loadCache(String fileName) {
        final Intent intent;

        if (fileName == null || fileName.length() <= 0 || cacheStore == null)
            return;

        // A repeat request for the file already loading is dropped.
        if (fileName.equals(loadingFileName))
            return;

        intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);

        loading = true;
        loadingFileName = fileName;
        startService(intent);

        // Loading the pending file directly makes the pending entry redundant.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Picks one of three cases by comparing with cacheFileName. With nothing loaded,
     * requestCache("a.dat") loads a.dat at once; with a.dat loaded, requestCache("b.dat") parks
     * b.dat as pending and saves a.dat, then the saver receiver loads b.dat; a.dat again only
     * clears any pending name. fileName must not be null, as length() is called first.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() <= 0)
            return;

        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(fileName);
        }
        else if (!fileName.equals(cacheFileName)) {
            pendingFileName = fileName;
            saveCache(cacheFileName);
        }
        else {
            pendingFileName = "";
        }
    }

    // broadcast that cache saving or loading has been cancelled
    final void broadcastCancelled(String path) {
        // Shared by the saver and loader receivers; listeners can tell the two apart only by the
        // file name extra.
        final Intent intent;

        intent = new Intent();
        intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", path);
        sendBroadcast(intent);
    }

    // broadcast that an error occurred
    final void broadcastError() {
        // Used for saver, loader and some download failures; the FILE extra is always empty here.
        Intent intent = new Intent();
        intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.FILE", "");
        sendBroadcast(intent);
    }

    // cancel a running download
    public final void cancelDownload(String uri) {
        // Only an item whose state is DOWNLOADING gets a CANCEL action; queued and unknown URIs
        // are left alone. The resulting state change comes later through the downloader's
        // CANCELLED broadcast.
        if (cacheStore != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheStore.getState(uri);

            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.TalsaBex.TalsaBex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    // add download to queue
    public final boolean enqueueDownload(String uri, boolean forced, boolean isPlayOnReady) {

        // Returns true when a cached file was found or a download was started, and false for a
        // missing store, an empty URI, or caching switched off with no usable cached file.
        if (cacheStore != null && uri != null && uri.length() > 0) {
            // Unless forced, an item marked cached whose file still exists skips the download and
            // is announced as ALREADY_IN_CACHE with its path; if the file is gone from disk,
            // control falls through to a new download.
            if (!forced && cacheStore.isCached(uri)) {
                final String path = cacheStore.getFilePath(uri);

                if (new File(path).exists()) {
                    cacheStore.setState(uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                    intent.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
                    intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", isPlayOnReady);
                    sendBroadcast(intent);

                    return true;
                }
            }

            // With caching switched off, even a forced request returns false.
            if (CacheSettings.isCacheEnabled()) {
                cacheStore.setState(uri, CacheItem.CacheState.QUEUED);

                // Create cache directory
                final File cacheDir = new File(cacheStore.getCacheDirPath());
                // mkdirs does nothing when the directory already exists, so repeating it on every
                // enqueue costs little.
                cacheDir.mkdirs();

                // assign destination path
                final String path = cacheStore.createFilePath(uri);
                // The path is stored in the item before the download starts, so the TO_PATH extra,
                // read back through getFilePath, matches what later lookups return.
                cacheStore.setPath(uri, path);

                // Start download
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                intent.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", cacheStore.getFilePath(uri));
                intent.putExtra("com.TalsaBex.TalsaBex.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", isPlayOnReady);
                // OVERWRITE is always false here; forced only skips the cache check above.
                intent.putExtra("com.TalsaBex.TalsaBex.extra.OVERWRITE", false);

                ArrayList<String> bannedMimeTypes = new ArrayList<>();
                bannedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.TalsaBex.TalsaBex.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);

                startService(intent);
                return true;
            }
        }

        return false;
    }

    // file downloader broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheStore.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.TO_PATH");
                    cacheStore.setState(uri, CacheItem.CacheState.DOWNLOADING);

                    Intent i = new Intent();
                    i.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                    i.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
                    sendBroadcast(i);
                }
            }

            // Begins a new if chain after the DOWNLOADING test; since a broadcast has one action,
            // at most one branch runs.
            if ("com.TalsaBex.TalsaBex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheStore.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.TO_PATH");

                    // The flag set here is what deleteCache resets to false once the file is
                    // removed.
                    cacheStore.setFlag(uri, true);
                    cacheStore.setState(uri, CacheItem.CacheState.DOWNLOADED);

                    // The AUTOPLAY value given to enqueueDownload travels through the downloader
                    // and back, so listeners know whether to start playback.
                    final boolean isPlayOnReady = intent.getBooleanExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);

                    Intent i = new Intent();
                    i.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                    i.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
                    i.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", isPlayOnReady);
                    sendBroadcast(i);
                }
            }

            else if ("com.TalsaBex.TalsaBex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheStore.hasItem(uri)) {
                    // Only the item state is updated; no AudioCache CANCELLED broadcast is sent
                    // for downloads.
                    cacheStore.setState(uri, CacheItem.CacheState.CANCELLED);
                }
            }

            else if ("com.TalsaBex.TalsaBex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheStore.hasItem(uri)) {
                    cacheStore.setState(uri, CacheItem.CacheState.ERROR);

                    // A non-empty downloader message is forwarded in the FILE extra and the return
                    // skips the generic error; otherwise broadcastError sends one with an empty
                    // FILE.
                    final String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.TalsaBex.TalsaBex.extra.FILE", errorMessage);
                        sendBroadcast(i);

                        return;
                    }

                    broadcastError();
                }
            }
        }
    }

    /**
     * On LOADED the whole store is replaced by the map carried in the broadcast, so items set in
     * memory before the load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context ctx, Intent intent) {
            final String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                cacheFileName = fileName;
                // The previous store and its listener are discarded with it, which is why the
                // listener is installed again below.
                cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.TalsaBex.TalsaBex.extra.AUDIO_CACHE");
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";

                // Same wiring as in onCreate: each status change the store reports is broadcast
                // and also passed to the outer listener.
                cacheStore.setStatusListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String uri, CacheItem.CacheState state) {
                        broadcastStatus(uri, state);

                        if (statusListener != null)
                            statusListener.onStatusChanged(uri, state);
                    }
                });

                Intent i = new Intent();
                i.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.TalsaBex.TalsaBex.extra.FILENAME", fileName);
                sendBroadcast(i);

                loading = false;
                loadingFileName = "";
            }

            else if ("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                // A cancelled or failed load leaves cacheFileName and the store as they were, so
                // the previous cache stays active.
                broadcastCancelled(fileName);

                loading = false;
                loadingFileName = "";
            }

            else if ("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastError();

                loading = false;
                loadingFileName = "";
            }
        }
    }

    // status change broadcast
    final void broadcastStatus(String uri, CacheItem.CacheState state) {
        // The state is sent by its enum name, so receivers must map the string back to a
        // CacheState; the URI goes in the FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TalsaBex.TalsaBex.extra.STATUS", state.name());
        intent.putExtra("com.TalsaBex.TalsaBex.extra.FILE", uri);
        sendBroadcast(intent);
    }

    // delete file and reset cache
    public final boolean deleteCache(String uri) {
        // Returns true whenever caching is on and the item is marked cached, even if the delete
        // later fails; the outcome arrives as a DELETED or ERROR broadcast.
        if (cacheStore != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCacheEnabled() && cacheStore.isCached(uri)) {
                final String path = cacheStore.getFilePath(uri);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback resets the item to READY with its flag cleared, the same
                        // state a missing file gets directly below.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean succeeded) {
                                if (succeeded) {
                                    cacheStore.setFlag(uri, false);
                                    cacheStore.setState(uri, CacheItem.CacheState.READY);

                                    Intent intent = new Intent();
                                    intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", uri);
                                    intent.putExtra("com.TalsaBex.TalsaBex.extra.TO_PATH", path);
                                    sendBroadcast(intent);
                                }
                                else {
                                    // The message comes from a string resource with the path
                                    // inserted; the URI goes in the FILE extra.
                                    String msg = getString(R.string.unable_to_delete_file, path);

                                    Intent intent = new Intent();
                                    intent.setAction("com.TalsaBex.TalsaBex.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE", msg);
                                    intent.putExtra("com.TalsaBex.TalsaBex.extra.FILE", uri);
                                    sendBroadcast(intent);
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // A file already gone needs no delete task; the item is reset at once and
                        // no broadcast is sent.
                        cacheStore.setFlag(uri, false);
                        cacheStore.setState(uri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    // connection stuff
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service, through which clients
        // call the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The shared EMPTY instance is replaced too, so the listener set below goes on a map of
        // this service's own.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY)
            cacheStore = new AudioCacheMap();

        cacheStore.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState state) {
                broadcastStatus(uri, state);

                if (statusListener != null)
                    statusListener.onStatusChanged(uri, state);
            }
        });

        // Each receiver is registered only once; the null checks pair with the fields being
        // cleared in onDestroy.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.TalsaBex.TalsaBex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.TalsaBex.TalsaBex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.TalsaBex.TalsaBex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.TalsaBex.TalsaBex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);

                // In-flight state is reset when the receiver is registered, so a stale name cannot
                // block a later save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.TalsaBex.TalsaBex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's result broadcast is no
        // longer handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // The current store is saved under the file it was loaded from; with nothing loaded,
        // cacheFileName is empty and saveCache returns without action.
        saveCache(cacheFileName);

        if (cacheStore != null)
            cacheStore.setStatusListener(null);

        // From here on the delegating methods return neutral values.
        cacheStore = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both intent and its action must be non-null, as equals is called on the action directly.
        String action = intent.getAction();

        if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

            // Without a file name extra, the save and load actions fall back to the same default
            // file.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.TalsaBex.TalsaBex_cache.dat";

            saveCache(fileName);
        }
        else if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
                fileName = "com.TalsaBex.TalsaBex_cache.dat";

            loadCache(fileName);
        }
        else if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");
            boolean forced = intent.getBooleanExtra("com.TalsaBex.TalsaBex.extra.OVERWRITE", false);
            boolean isPlayOnReady = intent.getBooleanExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
            // The OVERWRITE extra becomes forced; the result of enqueueDownload is not reported
            // back to the sender.
            enqueueDownload(uri, forced, isPlayOnReady);
        }
        else if (action.equals("com.TalsaBex.TalsaBex.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.FROM_URI");
            deleteCache(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Set through setStatusListener and read by the listener installed on each store.
     */
    private StatusListener statusListener;
    private final Handler handler = new Handler();
}
