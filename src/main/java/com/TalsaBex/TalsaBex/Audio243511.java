package com.TalsaBex.TalsaBex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's item and
 * context-menu callbacks, so list rows report back here only by position.
 */
public class Audio243511 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance because it is static; it is consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationChecker parentNavigator = new AndromoActivity.NavigationChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy. Most code tests it for
     * null because it stays null until the first bind completes, and onServiceDisconnected does
     * not clear it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between cacheConnection's onServiceConnected and onStop or a disconnect; onStop
     * unbinds only when this is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started once per cache-service connection and cancelled in onStop, so a reconciliation pass
     * never outlives the visible activity.
     */
    private CacheRefreshTask cacheCheckTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog, so a rotation keeps the reader's place
     * in a long description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo or restored from the saved bundle, and
     * read only by onPrepareDialog for dialog 2, where any null or empty one hides its heading,
     * rule line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is loading; it is saved as a parcelable so a
     * rotation during loading restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A stream URI equal to this value skips the network metadata fetch (see isNewHtml). It is
     * volatile because task callbacks compare against it, and it travels through the saved bundle
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from expandable sources and so goes through the playlist
     * manager service; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsInitialRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, or null when the menu is not built yet or refreshing is not offered;
     * the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable and carried
     * across rotations in the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState reads the scroll position only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheItemTask;
    /**
     * These view references are looked up lazily with findViewById. onStop nulls seekBar and
     * trackTitleView so they are fetched again after a restart, and a null trackTitleView also
     * tells updateSeekBar to refresh the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 as an unset marker; onCreate fills it from AppInfo.getAccentColor, and the
     * share actions pass it to AppInfo.getAppName.
     */
    int sourceIconId = -1;
    /**
     * A pending ringtone request: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position it is for. -1 in either field means nothing is pending, and every dialog
     * or permission outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a quick run of messages replaces the text shown instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    /**
     * Initial colours, kept until applyThemeColors replaces them; baseColor paints active controls
     * and tintColor the inactive shuffle and repeat indicators.
     */
    private int baseColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBindRequested blocks a second bindService in onStart while the first bind is still
     * pending; onStop clears both flags only when the connection actually completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers; nothing in this class
     * changes them, so each feature stays enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; blinkTimer flips it on each tick to alternate the label
     * between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * task callbacks use it to open and close dialogs.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service directly rather than only through intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isSeekDebugEnabled();
            // A service that was already paused before this bind gets the blinking label straight
            // away, matching what the Paused broadcast would have done.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSameAs ours, its instance is adopted so both sides share one current index and
            // state. If the service's playlist is empty, ours is handed over. A different
            // non-empty playlist in the service is left alone, so binding never interrupts
            // playback of another list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playbackFlags is reset to 0 everywhere this class gives the service a
                        // playlist, and auto-play is set from isAutoPlayEnabled, which returns
                        // false.
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter must display the adopted instance, or row highlighting
                            // would follow the discarded copy.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service had no usable playlist, so this screen's playlist becomes the
                    // service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                if (needsInitialRefresh) {
                    playTrackAt(0);
                    needsInitialRefresh = false;
                }
            }
            // Icons are refreshed from the stored preferences after the exchange, not from either
            // playlist object.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its last reference, so null checks
            // elsewhere still pass after a crash of the service process.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // As with the player, the cache service instance is read directly from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // Asks the service to load its cache index from the named data file before the
            // reconciliation task reads entries from it.
            cacheService.requestCache("Audio243511_cache.dat");
            isAutoPlayEnabled();
            // A fresh task is created for each connection, because an AsyncTask instance can
            // execute only once; it gets the activity through a field instead of a constructor
            // argument.
            cacheCheckTask = new CacheRefreshTask();
            cacheCheckTask.activity = Audio243511.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            cacheItemTask = null;
            isAutoPlayEnabled();
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is null until setCurrentTime first looks it up, and the tick is
            // skipped until then.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * isPlaying, so the chain stops by itself on pause or stop, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the label then shows
                    // "0:00" rather than formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue, one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isSeekDebugEnabled();
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Background pass that brings the cache service's per-URI entries in line with what is on disk
     * and with what the player is doing. doInBackground returns a Boolean telling whether any
     * entry changed, and onPostExecute refreshes the list only in that case.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio243511 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both the playlist and a connected cache service; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a playback service connected, both file presence and playing state are
                // reconciled; without one, only the cached flags are checked.
                if (activity.audioService != null) {
                    // Only when the service holds this playlist can any of its items be the one
                    // now playing.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a foreign playlist, AudioItem.empty() is used as the current item, so
                    // isCurrentItem is computed against that empty item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked every iteration, so onStop's cancel ends the pass
                    // early while keeping changes already written to the service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked cached loses the mark when caching is disabled
                                // or its file no longer exists. For example, a file deleted
                                // outside the app gives cached=true with isCachedFileAvailable
                                // false, so setFlag(uri, false) runs and the row is redrawn.
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, entries left in QUEUED are queued again,
                                // but only for downloadable items that are not live streams; the
                                // false arguments do not request auto-play.
                                if (queuedDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is leftover state, so it is
                                    // reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The actual current item takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped current
                            // item keeps whatever state the checks above left.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flag is reconciled; playing
                    // states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Same cached-flag rule as the first branch: caching disabled or file
                            // missing clears the flag.
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Missing playlist or cache service counts as no change, so onPostExecute does
                // nothing.
                changed = false;
            }
            // AsyncTask is used raw here, so the flag is boxed as an Object result for
            // onPostExecute to cast back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // onPostExecute runs on the main thread. It skips the refresh when the task was
            // cancelled, nothing changed, or the list view is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles player broadcasts, but every action is ignored unless the service currently holds
     * this screen's playlist, so another list's playback never rewrites this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of an AudioService.PlayerState constant;
                    // valueOf throws for any other string, including null.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // A new track is starting: show its title, show the pause button, stop
                        // blinking, and rewind the bar and time to zero before position updates
                        // arrive.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is kept so the empty state stays visible.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            isStateChangeHandled();
                            // Playing re-reads duration, position and the seek listener from the
                            // service, and restarts the once-a-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time label;
                            // stopBlinking in the other cases restores a steadily visible label.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so the per-item playing indicators
                    // follow the service; recyclerView is assumed set, as onCreate always assigns
                    // it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position arrives in the broadcast, so the bar and label update without
                    // polling the service; it defaults to 0 when the extra is absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        isSeekDebugEnabled();
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. Non-empty text
                    // arriving while the player is stopped is blanked, unless the title already
                    // shows the no-track string. For example, a late title after Stopped gives an
                    // empty title, matching the Stopped case.
                    isNowPlayingHandled();
                    String text = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; its message replaces the title,
                    // and a missing message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one, a missing saved playlist triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldUpdateService = true;
            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when it is not connected or is holding a
                // different playlist, so a background load never hijacks other playback. This also
                // keeps the later audioService.setPlaylist call from running with a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldUpdateService = false;
                }
                // Modes come from the stored preferences rather than from the loaded file, so the
                // user's last choice overrides whatever the file recorded.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio243511_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and state onto the
                    // new playlist before the list and icons are refreshed from it.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager, which also leaves
                    // it in the manager's static slot.
                    savePlaylist();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                    isStateChangeHandled();
                    updateSeekBar();
                    isSeekDebugEnabled();
                    // Re-applies the paused blink, because the new playlist instance may now be
                    // the one the service is playing.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is rebuilt from its sources;
                // PLAYLIST_EXPANDED follows when that finishes.
                expandPlaylist();
            } else if ("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but with no save here, because expandPlaylist
                // already asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldUpdateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio243511_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED falls through without
                // effect.
                String status = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs a UI reaction, ending the spinner started by expandPlaylist.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Always true; kept as a hook for state change handling
    private static boolean isStateChangeHandled() {
        return true;
    }

    // Always false
    private static boolean isSeekDebugEnabled() {
        return false;
    }

    // Always true; kept as a hook for now-playing text handling
    private static boolean isNowPlayingHandled() {
        return true;
    }

    // Always false
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getEventName() {
        // Produces "audio_event"; the analytics call sites invoke it alongside
        // getActivityTitleForAnalytics.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title followed by whichever of artist, album and year
     * are non-empty, in parentheses and joined by ", ", then the URI for remote items. The result
     * is formatted into the listening_to string. For example, title "Intro", artist "Band", album
     * "Live" and no year gives "Intro (Band, Live)". With no title, the URI alone is used, or an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String description;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // Remote items get their URI appended after a space so the recipient can open the
                // stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Final step before setting a ringtone. It records the request code (1, 2 or 3) and position,
     * then either acts at once when storage write access is already granted or asks for it, first
     * explaining why when the platform says a rationale should be shown. The answer comes back
     * through onRequestPermissionsResult, which reads the stored position.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog uses one click listener for both buttons. OK starts the system
            // request with the stored code; Cancel, other buttons or dismissal clear the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio243511.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt appears at once; pending fields stay
                // set until onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: the code maps 1 to ringtone, 2 to notification and 3 to
            // alarm, then the pending state is cleared because no callback will follow.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * under MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.LOAD",
                null, this, Audio243511_PlaylistManager.class);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243511_playlist.json");
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields read by dialog 2. The title gains a blank line and the stream's
     * song title when that is non-empty. The stream section gets five lines: online or offline,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared, so their sections stay hidden for any info filled here.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Compared by reference with the shared TrackMetadata.empty() instance; null or that
        // instance means no metadata, so only the item's own title and description are used.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata tasks' callbacks. It clears the loader and pending item first, so
     * the progress dialog's cancel listener finds nothing to cancel. The dialog work is posted to
     * the main-thread handler: the progress dialog is closed, the fields are filled, the scroll is
     * reset and the info dialog is shown. The fields must be filled before showDialog(2), because
     * onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE is painted with the active baseColor. SEQUENTIAL and any other mode reset the
     * drawable and use the dimmer tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, updates the icon,
     * stores the mode name under PLAYLIST_MODE in the shared preferences file, and shows the
     * message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist immediately; turning it off only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when there is no local playlist or its order
            // differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call right after this, as in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in
     * baseColor and OFF in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the local playlist, icon and the
     * REPEAT_MODE preference. Menu callers pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so each listener passed in must switch on
        // the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the caller says playing and
     * the service holds this playlist. For example, a Playing broadcast for another playlist still
     * leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // Requires a connected cache service and a non-empty URI, then checks the service's file
        // path on disk; any missing piece yields false. CacheRefreshTask calls it on its worker
        // thread.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null URI is never new; while lastBadHtml is null, every non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for ringtone actions when the app may not write system settings. It stores the
     * request and opens the system screen for this package with request code 50, and
     * onActivityResult continues to the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                        // 50 must match the check in onActivityResult, which picks up the stored
                        // request code and position.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service and a new playlist, the new playlist is handed to the service; when the
        // service already holds a playlist, its current track and player state are carried over
        // first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals our current one, no index search is needed. If
                // it is some unrelated playlist, the method returns and leaves the service
                // untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. For example, the playing track at index 3
                    // moved to index 5 by a refresh gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's player state onto the new playlist, so rows and saved
                // state show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service held no playlist, so the first loaded playlist becomes
            // the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The first call creates the toast with empty text; later calls only swap its text and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. A colour of -1 means none was supplied, so baseColor is taken from the
     * toolbar theme's text colour, and it stays unchanged when the theme attribute resolves to 0.
     * tintColor is then derived from baseColor as the theme's inactive colour. Play, pause,
     * previous, next and both time labels use baseColor; shuffle and repeat get tintColor here.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            baseColor = color;
        }
        tintColor = baseColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // tintColor starts equal to baseColor and is dimmed only when a toolbar theme is
            // found.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), baseColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(baseColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(baseColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(baseColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and for the ringtone type that the
     * device is a phone. Each failure shows its own toast; success hands the item, playlist folder
     * and type to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays one row. The local playlist's current index is set first so the adapter highlights it
     * even without a service. The item is read back through the adapter, and with a connected
     * service the playlist is handed over, auto-play turned off, and a play intent carrying
     * TRACK_INDEX sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assumed non-null, since onCreate assigns it before any row can be
        // selected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // reload the title from the service.
            trackTitleView = null;
            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by the context menu are valid; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found, because it is saved across
        // rotations and compared with the no-track string by the broadcast handlers.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the playlist. An empty playlist carrying this screen's id, modes
     * and owner class is placed in the manager's static slot. The EXPAND intent then names the
     * resource arrays of track files, titles, descriptions and types and asks for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243511_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio243511/playlist_722271_591227_243511";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243511_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio243511_track_files);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243511_track_titles);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243511_track_descriptions);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243511_track_types);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243511_playlist.json");
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state and
     * view holders survive reloads. It then scrolls to the row saved by savePlaylistState, or row
     * 0 when none was saved.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243511));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf throws if the
     * stored text is not a RepeatMode name. The playlist, service and OFF fallbacks are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; the same fallbacks apply, in the
     * same order.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves to this activity's private preferences, separate from the shared mode file: the first
     * fully visible row, or 0 when no row is fully visible (-1), plus the playlist's player state
     * name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever the playback state;
     * nearly every broadcast and control path is gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Requires currentTimeView; the label is forced visible so stopping mid-blink never leaves the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone; only PHONE_TYPE_NONE is reported as
        // not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is stored and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any stored request too, so a menu built later does not restart the spinner.
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refetches the seek bar every call, because onStop nulls it. When the service holds this
     * playlist, the bar is enabled, its range and labels come from the service, polling restarts
     * if playing, and a user-drag listener is installed. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but parked at 0, and the time labels
                // are left as they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows "0:00" rather than a formatted
                    // negative time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, so the service
     * saves this instance to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.action.SAVE", null, this, Audio243511_PlaylistManager.class);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243511_playlist.json");
        Audio243511_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Icons follow the stored preferences, which stay correct even before any playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions are ignored. Otherwise the row plays immediately, followed by the two
     * analytics helper calls.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's group id names the action and its item id carries the playlist position.
     * Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected
     * decodes them. Groups 11-19 are the cache and playback actions.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty. A null item gets a
        // generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on phones, matching the refusal in setRingtone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries are added for every valid position; their handlers in
            // onContextItemSelected check whether they apply.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, position, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio243511_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent navigation candidates come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, the flow continues to the storage permission step with the stored code and
     * position; otherwise the pending request is dropped. Every result is passed on to the base
     * class as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; each branch returns, so only one
     * action runs per click.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the whole playlist to the service and starts at its current index. For
        // example, index 4 sends TRACK_INDEX 4; with no playlist it sends 0. PLAYER_TYPE 0 goes
        // along with it.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playbackFlags = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause and stop go to the service as intents, and the UI changes only when the
                // resulting STATE_CHANGED broadcast arrives.
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }

        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }

        // Previous and next use the service when it holds this playlist. Otherwise they move only
        // the local playlist's cursor and redraw the rows, without starting playback.
        if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the playlist's field, so it stays
            // correct when no playlist exists yet.
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item's id carries the playlist position and its group id the action, as set in
     * onCreateContextMenu. An id of -1 or an unknown group goes to the base class, and every
     * handled group returns true even when its flag or checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one path: with settings-write access the
                // storage check comes next, otherwise the write-settings screen comes first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String description = describeTrack(item);
                            // An empty description falls back to a listening_to line naming the
                            // app; the text is sent as a plain-text SEND intent.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, sourceIconId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads it to choose and start a loader.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Downloads apply only to downloadable, non-live items. A bound cache service
                    // is called directly; otherwise the cache service is started with a DOWNLOAD
                    // intent, where AUTOPLAY true plays the file once fetched.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queued download: the same routing with auto-play off; the break after the direct
            // call skips the intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri, false, false);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            case 13:
                // Cancelling a queued download needs a connected cache service; without one
                // nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                // Stream and play both use playTrackAt; the service chooses between streaming and
                // cached playback.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only to the row the service is currently on, in this
                // playlist; other rows are ignored. Auto-play is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // Rewind on the current row seeks the player to 0 and also resets the cache
                    // service's stored value for that URI. For any other row only the stored value
                    // is reset, which needs the cache service, and the rows are redrawn when
                    // something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes the cached file through the bound service when there is one, or
                        // through a DELETE intent otherwise.
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state after a rotation, then gets a
     * playlist. Expandable sources are loaded from the manager's saved file; fixed sources are
     * built straight from resource arrays. If the manager is already working, its broadcast
     * supplies the result later, through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean shouldExpand;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243511_activity_title);

        // The transport controls live in a ViewStub. NO_ID keeps the inflated root's own layout
        // id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIconId == -1)
            sourceIconId = AppInfo.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open or loading counts as a reason to load without an age limit
            // below.
            shouldExpand = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any broadcast arrives, so the label does not flash
            // empty after rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldExpand = false;
        }

        needsInitialRefresh = false;

        // Work starts only when the manager is idle; otherwise a rotation would start a second
        // load on top of the one in progress.
        if (!Audio243511_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243511_track_types, R.array.Audio243511_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24l * 60l * 60l * 1000l is 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS.
                // It drops to 0 when a track-info dialog was open or loading before the restart.
                long maxWaitTime = (!showingTrackInfo && !shouldExpand) ? 24l * 60l * 60l * 1000l : 0l;
                loadPlaylist(maxWaitTime);
            } else {
                // Fixed sources need no service, so the playlist is built synchronously from the
                // four resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio243511/playlist_722271_591227_243511";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio243511_track_files,
                        R.array.Audio243511_track_titles, R.array.Audio243511_track_descriptions,
                        R.array.Audio243511_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = loadShuffleMode();
                filledExpander.repeatMode = loadRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // The manager is already busy: expandability is recomputed only on a fresh start,
                // since a restart restored it from the bundle, and the spinner resumes if an
                // expansion is running.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio243511_track_types,
                        R.array.Audio243511_track_files);
            }
            if (Audio243511_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Applies theme-derived colours now; onToolbarSwatchReady may later replace them with
        // toolbar swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown
     * while info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both dismissal paths clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a loader runs stops the task and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned as an always-visible action, or removed when
     * sharing is off. The refresh entry is kept only when needRefreshAction holds, and a refresh
     * animation requested earlier starts now. The base class's three-argument overload finishes
     * the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the metadata loader and the blink timer and drops the service and pending item, so no
     * callback touches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Options menu handling. Share, stop and refresh always consume the item; repeat entries
     * consume it only when a playlist exists; shuffle entries return false after applying the
     * mode, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String statusText = "";
                // With a track loaded in the service, the share text is the listening_to line for
                // the now-playing text, skipping the no-track string, plus the URI for a remote
                // item. Otherwise the playlist's current item is described, if it has one.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        statusText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem liveAudioItem = this.audioService.getCurrentItem();
                    if (liveAudioItem != null && liveAudioItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + liveAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = statusText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.sourceIconId)) : statusText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshTrackList can return
                // the list to the same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback index whenever the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills or starts a dialog each time it is shown. For id 2 it copies the trackInfo fields into
     * the views and hides each section whose text is empty. For id 3 it chooses a loader for
     * pendingTrackItem, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows a placeholder, so the dialog never opens blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                //region Artist Info
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: heading, rule line and text are all shown with
                // the value, or all set GONE so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                //endregion

                //region Album Info
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                //endregion

                //region Year Info
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                //endregion

                //region Shoutcast Info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                //endregion

                //region Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset applies only when a description exists, since
                        // that is the section that makes the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the ScrollView has laid out the
                            // new text; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                //endregion
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // Live streams fetch metadata over the network unless their URI equals
                // lastBadHtml, in which case the dialog shows only the item's own data right away.
                if (pendingItem.source.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                // A successful fetch whose URI equals lastBadHtml is treated as
                                // having no metadata.
                                if (metadata != TrackMetadata.empty() && !isNewHtml(pendingItem.uri)) {
                                    metadata = null;
                                }
                                showTrackInfo(pendingItem, metadata);
                            }
                        };
                        // The running task is recorded so the progress dialog's cancel listener
                        // and onDestroy can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.trackInfoLoader = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    // For files, the callback always passes the loaded metadata through, with no
                    // URI check.
                    this.pendingTrackItem = pendingItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(pendingItem, metadata);
                        }
                    };
                    // Bundled assets are opened as file descriptors; other items are read by URI
                    // on a background task.
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoLoader = assetTask;
                        try {
                            String trackFileName = pendingItem.uri;
                            String folderName = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path is the playlist folder plus "/" plus the file name.
                            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
                            // null or empty folder leaves just "a.mp3".
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + trackFileName : trackFileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the loading state is cleared and the
                            // progress dialog removed with an error toast, posted because this
                            // runs inside the dialog's own prepare callback.
                            exception.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info, pendingItem.title));
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        this.trackInfoLoader = fileTask;
                        fileTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // No pending item, for example after a restore without one, so the progress dialog
                // is closed on the next message loop pass.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the stored track as ringtone, notification or alarm sound when the first
     * permission was granted; other codes go to the base class. The pending fields are cleared in
     * every case, even on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable playlists, a return from the background refreshes ads and picks up what the
     * manager finished meanwhile: an EXPANDED status starts another expansion, and a SAVED status
     * loads the file with the one-day maximum age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio243511_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24l * 60l * 60l * 1000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog, loading and menu state under the keys onCreate reads. The info dialog's
     * scroll offset is taken from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds both services once, registers the three receivers, and
     * then refreshes the seek bar from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The cache service bind is guarded by the same flags, so both binds happen together once
        // per start.
        if ((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 starts the player service if needed;
            // BIND_AUTO_CREATE keeps it alive while bound.
            Intent playIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            // Adding the default category still lets broadcasts with no categories match, since
            // only categories present on the intent must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.TalsaBex.TalsaBex.Audio243511.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving, the reconciliation task is cancelled, services are unbound only if their connection
     * completed, receivers are unregistered, view references are dropped and the spinner is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio243511_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour, leaving the controls' background as it was; the
     * content colour always goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base class to set this screen's layout, which must contain the list, the
     * controls stub and the ad container used in onCreate.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
