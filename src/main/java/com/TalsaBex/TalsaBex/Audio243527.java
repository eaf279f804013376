package com.TalsaBex.TalsaBex;

import android.Manifest;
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

import com.TalsaBex.TalsaBex.AudioService.PlayerState;
import com.TalsaBex.TalsaBex.CacheItem.CacheState;
import com.TalsaBex.TalsaBex.Playlist.ExpandMode;
import com.TalsaBex.TalsaBex.Playlist.PlaylistExpander;
import com.TalsaBex.TalsaBex.Playlist.RepeatMode;
import com.TalsaBex.TalsaBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button, and as PlaylistAdapter's row listener
 * and context-menu creator, so a row tap arrives in onTrackSelected and a long press arrives in
 * onCreateContextMenu with the row position.
 */
public class Audio243527 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Named preferences file that holds the persisted "PLAYLIST_MODE" (shuffle) and "REPEAT_MODE"
     * values. It is separate from the getPreferences store that keeps the list scroll position and
     * player state.
     */
    private static final String PREFERENCES_NAME = "com.TalsaBex.TalsaBex.AudioActivity";
    /**
     * File names sent to the playlist manager and the cache service. This class never opens either
     * file; the services resolve them.
     */
    private static final String PLAYLIST_FILENAME = "Audio243527_playlist.json";
    private static final String CACHE_FILENAME = "Audio243527_cache.dat";
    /**
     * Actions, extras and broadcast names for the playlist manager service. The sending side and
     * the receiving filter in onStart must use identical strings, or intents and broadcasts are
     * silently dropped.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND_ACTION = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
    private static final String MAX_PLAYLIST_AGE_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_EXTRA = "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.TalsaBex.TalsaBex.Audio243527.PlaylistManager.broadcast.ERROR";
    /**
     * Keys in the activity-private preferences written by savePlaylistState. Of the three,
     * refreshTrackList reads back only the list index.
     */
    private static final String PLAYLIST_VIEW_POSITION_INDEX = "listIndex";
    private static final String PLAYLIST_PLAY_STATE_NAME = "playerState";
    private static final String PLAYLIST_CURRENT_ITEM_INDEX = "currentTrack";
    /**
     * Action used in onStart to bind AudioService; the play, pause, stop, next and previous
     * actions come from the service itself through its getters.
     */
    private static final String AUDIO_SERVICE_ACTION = "com.TalsaBex.TalsaBex.audio.action.START";
    private static final String TRACK_INDEX_EXTRA = "com.TalsaBex.TalsaBex.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.TalsaBex.TalsaBex.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.TalsaBex.TalsaBex.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE";
    /**
     * Broadcasts sent by AudioService and handled by AudioServiceReceiver once onStart has
     * registered it.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.TalsaBex.TalsaBex.broadcast.ERROR";
    /**
     * Results broadcast by SetRingtoneService after setRingtoneFromItem has started it with the
     * three extras below.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR = "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Used only when AudioCacheService is not bound: the request goes out as a started-service
     * intent instead of a direct method call.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.TalsaBex.TalsaBex.AudioCache.action.DELETE";
    private static final String FROM_URI_EXTRA = "com.TalsaBex.TalsaBex.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.TalsaBex.TalsaBex.extra.AUTOPLAY";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, status line and refresh state survive recreation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PENDING_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Group ids for the track context menu. Each menu item's item id carries the row position, and
     * onContextItemSelected switches on the group id to pick the action.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AUDIO = 11;
    private static final int MENU_DOWNLOAD_AUDIO = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_START_PLAY = 14;
    private static final int MENU_ENQUEUE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_CLEAR_CACHE = 19;

    /**
     * Permission request codes that also select the target sound type: requestStoragePermission
     * and onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types
     * of RingtoneManager.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_AS_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_AS_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_AS_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker is shared by every instance; isParentReachable consults it.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    private static boolean enabled = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which is later
     * passed to AppInfo.getAppName for share text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSession playlistLoader;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 means no permission flow in progress. It is set to one of the PERMISSIONS_REQUEST codes
     * while the flow waits for a dialog or for the system, and is reset to -1 on every exit path.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position passed to requestStoragePermission or
     * requestWriteSettingsPermission, not a ringtone type; the type is derived from
     * pendingRequestCode when the flow resumes.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    /**
     * Placeholder tints until applyToolbarColors runs; onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with the swatch's text colour.
     */
    private int toolbarColor = -0x20000001;
    private int indicatorColor = -0x20000001;
    private int toolbarSwatch;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart and
     * playTrackAt from issuing a second bindService while a bind is still pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries; onCreateContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected checks the flag again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between pinning Share to the action bar and removing it from the options menu.
     */
    private boolean showShareAction = true;
    // Makes the current time text blink while playback is paused
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The first tick hides
     * it, because blinkVisible starts false. The timer starts on Paused and is stopped on
     * Preparing, Playing, Stopped and in onDestroy, and those paths also force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    // Track info popup
    View trackInfoView;
    /**
     * Track-info dialog content. It is filled by setTrackInfo, read by onPrepareDialog, and saved
     * to the Bundle so a recreated activity can show the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a track-info request starts until showTrackInfo or a cancel clears
     * it. onCreate treats a restored non-null value as a reason to load the playlist with maximum
     * age 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URI of the last live stream whose fetch returned the empty metadata. It is written from the
     * fetch task's callback, and hasNewHtml compares against it so the same URI is not fetched
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be showing; the dialog's OK and cancel handlers clear it,
     * and it is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Task that is fetching track info, kept so that cancelling the wait dialog or onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the resource playlist has entries that need expanding through the manager service.
     * It decides between loading from file and building in place in onCreate, and gates the work
     * in onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshTrackList or onServiceConnected starts the first track and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item, present only when needRefreshAction was true at menu creation; otherwise
     * null, so showRefreshAction and hideRefreshAction skip it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh item's action view that arrived before the menu
     * existed. onCreateOptionsMenu replays it, and it is saved in the Bundle.
     */
    private boolean pendingProgress;
    /**
     * Whether the options menu keeps the Refresh item; it is set from playlistIsExpandable in
     * onCreate.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Polls the service once per second while it plays. The runnable reposts itself only when
     * isPlaying is true, so the chain ends by itself on pause or stop, and updateSeekBar restarts
     * it. A position of -1 means the service has no position; the label then shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio243527.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    // Block updating AudioService via the seek bar, if
    // AudioService isn't playing the current playlist any more
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Current title text being shown in the status line
    private String statusText;
    // View showing the track title
    private TextView trackTitleView;
    /**
     * Runs when AudioService binds and decides whose playlist object wins. If the service has no
     * tracks, it takes this screen's playlist. If it already holds the same tracks, the activity
     * adopts the service's instance so both share one current index. If it holds a different
     * playlist, both are left alone and that playback continues.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from a ServiceBinder; any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Resumes blinking when the activity reconnects to a paused player.
            if (audioService.getState() == PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (Audio243527.this.playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                // The playbackFlags and autoplay resets keep the hand-over from starting playback
                // on its own.
                if (apl == null || apl.size() == 0) {
                    audioService.setPlaylist(Audio243527.this.playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio243527.this.playlist.isSameAs(apl)) {
                        // Adopting the service's instance means local cursor moves and the
                        // service's track changes show up in the same object the adapter draws.
                        Audio243527.this.playlist = apl;
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(apl);
                        }
                    }
                }

                // A refresh requested before the service connected is honoured here by starting
                // track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle/repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * After the cache service binds, it loads the cache file, then starts a CacheSyncTask that
     * reconciles the cache entries with this playlist and the player's current track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads owner's fields on the
            // background thread.
            cacheSyncTask.owner = Audio243527.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    private boolean cacheServiceBound;

    /**
     * Resolves the control-bar text colour and a dimmer indicator colour, then tints every control
     * with SRC_IN so icons keep their shape and take the colour. Passing -1 means use the toolbar
     * theme's text colour; any other value is used as is. If -1 is passed and the theme attribute
     * resolves to 0, toolbarColor keeps its previous value.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            toolbarColor = statusBarColor;
        }

        // indicatorColor starts as toolbarColor and becomes the theme's inactive variant of it.
        // The shuffle and repeat indicators use it for their off state, and toolbarColor for their
        // on state.
        indicatorColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }

        // Each lookup is null-checked, so layouts without some of these controls still work.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the service,
     * because the intent carries only the file name and the service reads the playlist from that
     * setter.
     */
    private void requestPlaylistSave() {
        Intent plIntent = new Intent(PLAYLIST_SAVE_ACTION, null, this,
                Audio243527_PlaylistManager.class);
        plIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio243527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears it. The bar stays disabled
     * unless the service plays this playlist. With a track loaded it sets max to the duration,
     * sets progress and both labels, and schedules seekUpdater one second later if playback is
     * running. It also refreshes the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Sets the title only while the view is not cached, which is the case after
                    // playTrackAt or onStop cleared it, so a new track's title appears once.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // -1 from the service means no position is available; the bar and label fall
                    // back to 0 and 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormatter.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }
                // The change listener is attached only in the enabled branch, so a bar that has
                // never been enabled has none.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds. The
     * answer comes back as a LOADED, NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxPlaylistAge) {
        Intent plIntent = new Intent(PLAYLIST_LOAD_ACTION, null, this,
                Audio243527_PlaylistManager.class);
        plIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        plIntent.putExtra(MAX_PLAYLIST_AGE_EXTRA,
                maxPlaylistAge);
        startService(plIntent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
     * to the saved first visible row. When a refresh is pending and the service is stopped, or
     * paused on another playlist, it starts track 0. For example, paused on this same playlist
     * leaves playback alone, while stopped starts track 0.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio243527));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            // Restore previous scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The index saved by savePlaylistState defaults to 0 when nothing has been saved yet.
            if (prefs != null) {
                int listIndex = prefs.getInt(PLAYLIST_VIEW_POSITION_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If a refresh is pending and playback is stopped, or paused
            // on another playlist, start playing from the first track
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Converts a RingtoneManager type into its display name for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Reads the persisted mode, with OFF when nothing is stored. valueOf throws if the stored text
     * is not a constant name. The playlist and service fallbacks run only when
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            repeatMode = RepeatMode.valueOf(p.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE", with
     * SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            shuffleMode = ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, persists the mode and optionally toasts a message. Turning shuffle on reshuffles
     * this playlist immediately.
     */
    private void setShuffleMode(ShuffleMode m, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = m;

            if (m == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            apl.shuffleMode = m;

            if (m == ShuffleMode.SHUFFLE) {
                boolean rebuildPlaylist = true;

                // Only reshuffle the service's playlist if it doesn't
                // hold the same tracks as ours
                if (playlist != null) {
                    // When hasSameOrder reports that the service's playlist already matches ours,
                    // for instance after the two were shared in onServiceConnected and ours was
                    // just reshuffled, it is not shuffled a second time.
                    rebuildPlaylist = !apl.hasSameOrder(playlist);
                }

                if (rebuildPlaylist) {
                    apl.shuffle();
                }
            }
        }

        updateShuffleIndicator(m);

        // Save the mode so it becomes the default next time
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                // commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu read the
                // new value right away.
                e.putString("PLAYLIST_MODE", m.name());
                e.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Indicator style: SHUFFLE takes the active colour and keeps its current drawable; SEQUENTIAL
     * and any other value reset the shuffle icon and take the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode m) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (m) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this playlist, redraws the indicator, persists
     * the mode, and toasts when a message is given. Menu calls pass null, so no toast is shown for
     * them.
     */
    private void setRepeatMode(RepeatMode m, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        updateRepeatIndicator(m);

        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", m.name());
                e.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active colour,
     * and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode m) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (m) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // In this branch the later SRC_IN filter replaces this one, so the icon ends
                    // up tinted with toolbarColor.
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Second step of the ringtone flow, after write-settings access. With storage permission
     * already granted, it acts at once and clears the pending state. If a rationale is due, it
     * asks in a confirm dialog first. Otherwise it asks the system directly, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int code, int position) {
        // Remember the pending request and the track it is for
        pendingRequestCode = code;
        // Stored before any dialog or system prompt, because those callbacks run later and read
        // these fields rather than the parameters.
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which still holds the value set above
                                // unless the flow was cancelled.
                                ActivityCompat.requestPermissions(Audio243527.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, or backing out, abandons the flow so
                                // that a later result cannot act on a stale position.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else {
            // Maps the request code to a sound type; an unknown code does nothing but still clears
            // the pending state below.
            switch (code) {
                case PERMISSIONS_REQUEST_WRITE_AS_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_AS_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_AS_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Validates in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and the device has telephony if the type is RINGTONE. The first
     * failing check shows a long toast and stops. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int idx, int type) {
        // Can't set ringtone/notification sound/alarm sound if there
        // is no external storage!
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem it = null;
            if (playlist.isValidIndex(idx)) {
                it = playlist.getItem(idx);
            }
            if (it != null) {
                // Live streams have no fixed file to install as a sound, so all three types are
                // refused for them.
                if (it.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, it);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares through isSameAs rather than by reference.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service is unbound or no playlist is loaded. That case blocks
        // seeking, turns prev and next into local cursor moves, and makes AudioServiceReceiver
        // ignore broadcasts.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches the
     * saved Bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Reuses a single Toast so that rapid toggles replace the message on screen rather than
     * queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows Pause only when the service is playing and it plays this playlist, and Play otherwise.
     * For example, if the service is playing another playlist, isPlaying is true but the Play
     * button stays visible.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a row through the service. It moves the local index, gets the item from the adapter
     * at that position, hands this playlist to the service and starts its play action with the
     * index. If the adapter has no item there or the service is not set, only the local index
     * changes. recyclerView must already exist, which onCreate guarantees.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);

            Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startPlaybackIntent.putExtra(TRACK_INDEX_EXTRA, position);

            startService(startPlaybackIntent);

            // Clears the cached title view so the next updateSeekBar rereads the service's
            // now-playing text for the new track.
            trackTitleView = null;

            // When not yet bound, binds with the same intent; the seek bar then updates from
            // onServiceConnected instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startPlaybackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event", because "Audio" lower-cased plus "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. An empty playlist
     * with the id, the current modes and the owner class is published through the static setter
     * first, then the service gets the four resource ids and is told to save once it is done. The
     * refresh item shows its action view until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent(PLAYLIST_EXPAND_ACTION,
                null, getApplicationContext(), Audio243527_PlaylistManager.class);

        // The id is built from the same literal pieces as in onCreate, so both paths give the
        // playlist the same id.
        PlaylistExpander pe = new PlaylistExpander(this);
        pe.playlistId = "Audio243527/" + "playlist" + "_" + "722271" + "_" + "591227" + "_" + "243527";
        pe.expandMode = ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();

        Playlist pl = pe.build();

        Audio243527_PlaylistManager.setCurrentPlaylist(pl);

        plIntent.putExtra(PLAYLIST_FILES_RES_ID_EXTRA,
                R.array.Audio243527_track_files);
        plIntent.putExtra(PLAYLIST_TITLES_RES_ID_EXTRA,
                R.array.Audio243527_track_titles);
        plIntent.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA,
                R.array.Audio243527_track_descriptions);
        plIntent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA,
                R.array.Audio243527_track_types);
        plIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        plIntent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);

        startService(plIntent);

        showRefreshAction();
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE, as on devices without a
     * phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the cache service is unbound or the URL is null or empty; otherwise it checks
     * whether the file at the path the service maps the URL to exists.
     */
    private boolean cacheFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Builds the long-press menu for one row, only for a valid position. Track info is offered
     * only when the item exists. The ringtone entry also requires telephony, the sound and share
     * entries follow their flags, and the cache and playback entries are always added. Each item's
     * id is the position, so the handler knows which row it concerns.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_CACHE_AUDIO, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD_AUDIO, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(MENU_CANCEL_CACHE, position, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(MENU_START_PLAY, position, 0, R.string.audio_context_menu_stream);
            menu.add(MENU_ENQUEUE, position, 0, R.string.audio_context_menu_play);
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            menu.add(MENU_CLEAR_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    /**
     * Handles the long-press choice. An item id of -1 means no row and goes to the superclass.
     * Unknown groups return the superclass result directly. All other groups count as handled even
     * when their guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (!ringtoneAllowed) {
                        // Do nothing, since this context menu item shouldn't
                        // have been created
                        break;
                    }

                    // Write-settings access is checked first. Without it, the settings screen is
                    // opened, and onActivityResult resumes the storage step with the same code and
                    // position.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_AS_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_AS_RINGTONE, position);
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (!notificationAllowed) {
                        // Do nothing, since this context menu item shouldn't
                        // have been created
                        break;
                    }

                    // Make sure we can write to Settings, and ask for
                    // permission if we don't already have it
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_AS_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_AS_NOTIFICATION, position);
                    }
                    break;

                case MENU_ALARM:
                    if (!alarmAllowed) {
                        // Do nothing, since this context menu item shouldn't
                        // have been created
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_AS_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_AS_ALARM, position);
                    }
                    break;

                case MENU_SHARE:
                    if (!shareAllowed) {
                        // Do nothing, since this context menu item shouldn't
                        // have been created
                        break;
                    }

                    // Builds share text from describeItem and sends it as plain text through
                    // ACTION_SEND; missing playlist or item only shows a toast.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(position);
                        if (it != null) {
                            // Send something similar to the text shown in
                            // the status line rather than just the link
                            String t = describeItem(it);
                            if (t.length() == 0) {
                                // As a last resort, send at least something!
                                t = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, t);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Both entries start the row immediately through playTrackAt.
                case MENU_START_PLAY:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_ENQUEUE:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and rewind act only when the service holds this playlist and the
                // long-pressed row is its current track; otherwise pause and stop do nothing.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist apl = audioService.getPlaylist();
                        boolean isPlayingItem = (playlist.isSameAs(apl) && playlist.isCurrentIndex(position));
                        if (isPlayingItem) {
                            // Tell AudioService not to start playback after loading the playlist
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist apl = audioService.getPlaylist();
                        boolean isPlayingItem = (playlist.isSameAs(apl) && playlist.isCurrentIndex(position));
                        if (isPlayingItem) {
                            // Tell AudioService not to start playback after loading the playlist
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind sets the cache service's stored value for the track's URI to 0, and for
                // the current track also seeks the service to 0. Rows are redrawn afterwards, and
                // when neither service call was possible nothing changes.
                case MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean hasSeeked;
                        Playlist apl = audioService.getPlaylist();
                        boolean isPlayingItem = (playlist.isSameAs(apl) && playlist.isCurrentIndex(position));
                        if (isPlayingItem) {
                            // Tell AudioService not to start playback after loading the playlist
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                            }
                            hasSeeked = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(position), 0);
                            hasSeeked = true;
                        }
                        else {
                            hasSeeked = false;
                        }

                        if (hasSeeked) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download and play: only for downloadable, non-live items. A bound cache service
                // is called directly with true as its last flag; otherwise the service is started
                // with AUTOPLAY true. Queue download below differs only in passing false.
                case MENU_CACHE_AUDIO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // don't assume we've ever loaded the cache service in this player session!
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                cacheIntent.putExtra(AUTOPLAY_EXTRA, true);

                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AUDIO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // don't assume we've ever loaded the cache service in this player session!
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                cacheIntent.putExtra(AUTOPLAY_EXTRA, false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Removing from the queue needs a bound cache service; there is no started-service
                // fallback here, unlike download and delete.
                case MENU_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete from cache calls the bound service directly, or starts it with the DELETE
                // action and the item's URI.
                case MENU_CLEAR_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(CACHE_DELETE_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Records the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
                // starts the matching fetch task for this item.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();

                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the first completely visible row, the player state name and the current index into
     * activity preferences. The row index -1, returned when no row is fully visible such as with
     * an empty list, is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Remember view scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_VIEW_POSITION_INDEX, listIndex);

                    // Save the current play state name, and current item index
                    if (playlist != null) {
                        editor.putString(PLAYLIST_PLAY_STATE_NAME, playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_ITEM_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Class names from the activity_000_classes array, returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write-settings screen. The grant is reread with canWriteSettings
     * rather than taken from resultCode, and the flow continues to the storage permission only
     * when both pending values are still set. Without the grant the flow is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar dispatch by view id. Play hands this playlist to the service and starts its
     * current index, or 0 without a playlist. Pause and stop go straight to the service. Prev and
     * next drive the service only when it plays this playlist; otherwise they move the local
     * cursor and redraw rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scroll position and player state are saved on every pause, so they are stored even if the
     * process is later killed without onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Binds AudioService unless bound or already requested, and binds the cache service on every
     * start, since onStop unbinds it. It registers the three receivers, each guarded by a null
     * check so a receiver is never registered twice, and onStop unregisters them and nulls them.
     * The final updateSeekBar usually finds no service on a first start and leaves the bar
     * disabled until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            // Bind to the AudioService
            serviceBindRequested = true;
            Intent startService = new Intent(AUDIO_SERVICE_ACTION, null,
                    this, AudioService.class);
            startService.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Supplies audio_main, the layout that onCreate searches for the control stub, recycler and ad
     * container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved state and chooses how the playlist arrives. If the manager is
     * idle and the playlist is expandable, a load starts and the playlist arrives by broadcast. If
     * it is not expandable, the playlist is built from resources and shown at once. If the manager
     * is busy, for example after a rotation, no new request starts and only the refresh state is
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243527_activity_title);

        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of being
            // renamed to the stub's inflated id.
            view.setInflatedId(View.NO_ID);
            View rootView = view.inflate();
            if (rootView == null) {
                view.setVisibility(View.GONE);
            }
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
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean isLoadingPlaylist = false;
        if (savedInstanceState != null) {
            // Restore the saved track info and UI state
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO, false);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A track-info fetch that was pending when state was saved makes the load below use
            // maximum age 0.
            if (gettingTrackInfoItem != null) {
                isLoadingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            pendingProgress = savedInstanceState.getBoolean(BUNDLE_PENDING_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // Checking isLoading avoids issuing a second load while one started by an earlier instance
        // is still running.
        if (!Audio243527_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio243527_track_types, R.array.Audio243527_track_files);
            if (playlistIsExpandable) {
                // Enable the Refresh menu item
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when a
                // track-info dialog was showing or pending.
                startPlaylistLoad(showingTrackInfo || isLoadingPlaylist ? 0 : 24 * 60 * 60 * 1000);
            } else {
                PlaylistExpander pe = new PlaylistExpander(this);
                pe.playlistId = "Audio243527/" + "playlist" + "_" + "722271" + "_" + "591227" + "_" + "243527";
                pe = pe.fromResources(this,
                        R.array.Audio243527_track_files,
                        R.array.Audio243527_track_titles,
                        R.array.Audio243527_track_descriptions,
                        R.array.Audio243527_track_types);

                pe.expandMode = ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();

                // The built playlist is used directly; the playlist manager is not involved on
                // this path.
                playlist = pe.build();

                refreshTrackList();
            }
        } else {
            // On a fresh start, enable the Refresh action if the
            // playlist can be expanded
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio243527_track_types, R.array.Audio243527_track_files);
                // On a fresh start the refresh item is offered whenever the playlist can be
                // expanded; after recreation the restored flag is kept.
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio243527_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation into lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme's toolbar colours until a swatch is ready
        applyToolbarColors(-1);
    }

    /**
     * Below API 23 the write-settings check always passes; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the ringtone flow on API 23 and later. It stores the pending code and
     * position, explains the request in a confirm dialog, and on OK opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int code, int position) {
        pendingRequestCode = code;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.TalsaBex.TalsaBex"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Passes the same click listener to both buttons; callers tell them apart by the which
     * argument. Backing out goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Options menu dispatch. A false result forwards the item to the superclass as well, which is
     * the case for the shuffle items after they are applied and for repeat items when there is no
     * playlist. Refresh saves the list state before re-expanding so the scroll position can be
     * restored afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, (R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // Share text: the service's now-playing title formatted with listening_to, skipped
                // when empty or equal to no_track, plus a space and the URI for a remote current
                // item. Without a loaded track, describeItem of the local current item is used,
                // and the app name is the last resort.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String preparingTitle = audioService.getNowPlayingText();

                    // Skip an empty title or the "no track" text
                    if (preparingTitle != null && preparingTitle.length() > 0 &&
                        !preparingTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, preparingTitle);
                    }
                    AudioItem it = audioService.getCurrentItem();
                    if (it != null) {
                        if (it.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += it.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // Save the list position, then re-expand the playlist
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the persisted modes. Repeat starts
     * at repeat_mode_off and changes only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the selected state of "shuffle" and "repeat"
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null) {
                modeItem = modeSubmenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                modeItem = modeSubmenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet,
     * pendingProgress records the request and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        // Prevent this from happening before the menu item exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingProgress = false;
        }
        else {
            pendingProgress = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any pending request, so a later
     * menu creation does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        pendingProgress = false;
    }

    /**
     * Inflates the options menu, pins or removes Share, and keeps Refresh only when
     * needRefreshAction is set, replaying a pending expansion. Removing Refresh also nulls
     * refreshMenuItem so showRefreshAction only records the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // We don't want to show Share in the action bar,
            // so remove the menu item entirely
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (pendingProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;

            // We don't want to show Refresh in the
            // action bar, so remove the menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_WAIT = 3;
    private static final int DIALOG_TAG_INFO = 2;

    /**
     * DIALOG_TAG_INFO inflates the info layout and keeps trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. DIALOG_WAIT is an
     * indeterminate progress dialog whose cancel stops the running fetch task, and it removes
     * itself only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TAG_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled each time from the trackInfo fields
     * and the wait dialog starts a fresh fetch each time. Live streams use MetadataFetchTask on
     * the URI, assets use AssetMetadataTask on an asset descriptor, and other items use
     * FileTrackInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TAG_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show the artist line widgets if there is an artist,
                // hide them otherwise
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Same for the album line
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT) {
            // Captured as a final local so the callbacks keep the item even after
            // gettingTrackInfoItem is cleared.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Only fetch the stream page if it didn't fail last time
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        TrackInfoTask.Listener metadataHandler = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                // Only the exact TrackMetadata.empty() instance marks the URI as
                                // bad; any other result clears the mark.
                                lastBadHtml = metadata == TrackMetadata.empty() ? item.uri : null;
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataHandler);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;

                    TrackInfoTask.Listener tagHandler = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata tags) {
                            showTrackInfo(item, tags);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagHandler);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set, for example
                            // folder "audio" and uri "a.mp3" give the path "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(tagHandler);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Make sure the "Getting..." dialog disappears
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URL other than the one remembered in lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from the fetch tasks' listeners or the asset failure path. It clears the request
     * state at once, then on the handler removes the wait dialog, fills the info fields, resets
     * the scroll to the top and shows the info dialog. The fields are filled before showDialog
     * because onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TAG_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata, the title is the item title and the shoutcast section is empty. With
     * metadata, the song title is appended after a blank line and the shoutcast section lists
     * status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * always cleared here, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        final String endLine = System.getProperty("line.separator");

        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endLine +
                        endLine + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(metadata.onlineStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(endLine)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(endLine)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(endLine)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(endLine)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes the storage step: a grant performs the pending action for the stored position and
     * type, and a denial does nothing. The pending state is cleared afterwards in every case,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists, it asks the manager for its last status: EXPANDED triggers a
     * new expansion, and SAVED reloads the file with the one-day maximum age of 86,400,000 ms. Any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus ps = Audio243527_PlaylistManager.readStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the previous trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_PENDING_PROGRESS, pendingProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so the next start
     * finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio243527_PlaylistManager.isSaving(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Clearing serviceBindRequested lets the next onStart bind AudioService again.
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The text colour goes to
     * applyToolbarColors, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Cancels any track-info task and drops the service reference and the blink timer, so nothing
     * keeps running for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dispose of anything that's retaining the Activity
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Analytics title, the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243527_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Formats a track for sharing as listening_to with a description. A title is followed by
     * whichever of artist, album and year exist, comma-separated in parentheses, so title "Intro",
     * artist "Band" and album "Live" give "Intro (Band, Live)". A remote item adds a space and its
     * URI. Without a title only the URI is used, and a null item gives an empty description.
     */
    private String describeItem(AudioItem it) {
        String emptyOrTrack = "";
        if (it != null) {
            String t = it.title;
            if (t != null && t.length() > 0) {
                String artist = it.artist;
                String album = it.album;
                String year = it.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            t += album;
                            if (hasYear) {
                                t += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                t += year;
                            }
                        }
                    }
                    t += ")";
                }
                emptyOrTrack = t;

                if (it.isRemote()) {
                    if (emptyOrTrack.length() > 0) {
                        emptyOrTrack += " ";
                    }
                    emptyOrTrack += it.uri;
                }
            }
            else {
                if (it.uri != null && it.uri.length() > 0) {
                    emptyOrTrack = it.uri;
                }
            }
        }
        return getString(R.string.listening_to, emptyOrTrack);
    }

    // Takes over the service's current position when it holds the same tracks
    private void syncWithServicePlaylist(Playlist pl) {
        // The service's playlist is replaced only when it is missing, is this same object, or
        // holds the same tracks as pl. When the service holds a different playlist, this returns
        // early and leaves that playlist playing. In every other case pl is handed to the service
        // with playbackFlags 0.
        if (audioService != null && pl != null) {
            // When the service holds another object with the same tracks, its current track is
            // carried over to pl. The service's own index is kept if it points at the service's
            // current item; otherwise that item is searched in pl by object, then by URI. For
            // example, if the service sits on index 3 but its current item is at 5 in pl, pl's
            // index becomes 5.
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                Playlist.prepare();
                if (!apl.isEqualTo(playlist)) {
                    if (!apl.isSameAs(pl)) {
                        return;
                    }
                    int currentIndex = apl.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(apl.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If neither lookup finds the track, the index comes back -1 and pl keeps its
                    // own index.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the player state so savePlaylistState stores what the service is actually
                // doing.
                pl.playerState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes drive the
     * title, buttons, blinking and time label, and then redraw all rows so the row highlight
     * follows the player. Position broadcasts move the bar, text broadcasts update the status
     * line, and error broadcasts replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                    // valueOf throws if the extra is missing or is not a PlayerState name.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows Pause immediately and resets the time to 0:00 before the
                        // track has a position.
                        case Preparing:
                            // The service may not be bound yet
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                // Blank the play time indicators and the seek bar
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // When stopped, the title is blanked unless it is the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                    // Empty text becomes no_track; any other text is blanked while the service is
                    // stopped, unless no_track is what is already shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // Blank the text while stopped, unless the "no track" text is shown
                        if (audioService != null && audioService.getState() == PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // Track changes need no handling here
                } else if (BROADCAST_ERROR.equals(action)) {
                    String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, impose the persisted modes on it,
     * sync it with the service, redraw the list and indicators, and give it to the service when it
     * had none or held the same tracks. LOADED also saves it back and resumes blinking for a
     * paused player; EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one.
                boolean continuePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio243527_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back through the manager, now carrying the modes set
                    // above.
                    requestPlaylistSave();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean continuePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio243527_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // valueOf throws on an unknown status text; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * owner's fields directly. It returns whether any entry changed, and onPostExecute redraws the
     * rows only then. onStop cancels it, and the loops check isCancelled on every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio243527 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean autoManage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean ourPlaylistLoaded = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another playlist loaded, AudioItem.empty() is used so that no row
                    // matches as the current item.
                    AudioItem currentItem = (ourPlaylistLoaded ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int itemCount = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Clear entries marked to keep whose file isn't confirmed on disk
                                if (cacheItem.cached && !(autoManage && owner.cacheFileExists(uri))) {
                                    // For example, with auto-delete off, every cached entry is
                                    // cleared even when its file exists.
                                    owner.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // A queued entry is enqueued for download when auto-download is on
                                // and the item is downloadable and not live. An entry still
                                // PLAYING or STREAMING that is no longer the service's current
                                // track becomes STOPPED; for example, a row left PLAYING while the
                                // service has moved to another track.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!ourPlaylistLoaded || !isCurrentItem)) {
                                    owner.audioCacheService.setState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mark the state of the item the service is currently on
                            if (ourPlaylistLoaded && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the cached cleanup runs.
                    int itemCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)
                                    && owner.audioCacheService.getItem(uri).cached
                                    && !(autoManage && owner.cacheFileExists(uri))) {
                                owner.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService acs = owner.audioCacheService;
                }
                changed = false;
            }
            // Returned boxed because the task is declared with raw types; onPostExecute casts it
            // back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The cancelled check keeps a task that finished after onStop from touching the list.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
