package com.TalsaBex.TalsaBex;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for every control button and also serves the
 * PlaylistAdapter as item listener and context menu creator, which is why refreshTrackList passes
 * this three times when it builds the adapter; a tapped row arrives in onTrackSelected and a long
 * press builds its menu in onCreateContextMenu(ContextMenu, int).
 */
public class Audio243455 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    // Helper used to check the activity theme
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();

    // Model
    private Playlist playlist;                              // Current playlist
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.
     */
    int accentColor = -1;                                  // Color for share content

    // Audio service
    private AudioServiceReceiver audioServiceReceiver;      // Audio service receiver
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference, so code that must talk
     * to the service tests this field for null rather than the bound flag.
     */
    private AudioService audioService;                      // Audio service

    /**
     * Holds 1, 2 or 3 for ringtone, notification sound or alarm sound while a permission dialog or
     * request is outstanding, and -1 otherwise; onActivityResult uses it to resume the ringtone
     * flow after the system write settings screen returns.
     */
    private int pendingRequestCode = -1;                    // Ringtone settings write permission request code
    /**
     * Playlist position of the track waiting to be set as a sound, paired with pendingRequestCode;
     * the cancel, denial and completion paths reset both to -1 together, and onActivityResult
     * resumes only when neither is -1.
     */
    private int pendingRequestExtra = -1;                   // Ringtone settings write permission request extra

    // Audio cache
    private AudioCacheService audioCacheService;            // Audio cache service
    /**
     * Set when cacheConnection reports a connection and cleared on disconnect or in onStop; onStop
     * checks it so unbindService is called only for a connection that was actually made.
     */
    private boolean cacheServiceBound;                      // True if cache service is bound, false otherwise
    /**
     * A new sweep is created and started each time the cache service connects; onStop cancels it
     * with interruption and drops the reference so a stopped activity does not keep updating the
     * list.
     */
    private CacheCleanupTask cacheCleanupTask;              // Cache cleanup task
    private CacheSession cacheTask;                         // Audio cache task reference

    // First run flag
    private static boolean firstRun = true;

    // Track info for config change
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; onSaveInstanceState captures it while
     * the dialog shows, showTrackInfo resets it to 0 for new content, and onPrepareDialog scrolls
     * back to it after layout. The string fields below hold the dialog text so it survives a
     * configuration change through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Set ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Metadata
    AudioItem pendingTrackItem;
    /**
     * The one metadata task in flight for the track info dialog, or null; it is kept so cancelling
     * the progress dialog or destroying the activity can cancel it, and showTrackInfo clears it
     * once results arrive.
     */
    TrackInfoTask trackInfoTaskRunning;

    // Other data
    volatile String lastBadHtml;            // Last HTML string that had no recognizable metadata

    // Configuration change
    private boolean playlistExpandable;     // True if playlist is expandable, false if not
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available, either in onServiceConnected or in refreshTrackList, and the flag is then cleared
     * so this happens once.
     */
    private boolean restoringPlaylist;      // True if restoring playlist, false if not
    /**
     * Set true when the framework asks for the non-configuration instance and reset to false in
     * onPause.
     */
    private boolean configChanging;         // True when undergoing configuration change

    // Track list
    protected RecyclerView recyclerView;
    /**
     * Used both to read the first fully visible row in savePlaylistState and to scroll back to the
     * saved row in refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh progress indicator
    private MenuItem refreshMenuItem;         // Reference to refresh menu item for progress indicator
    /**
     * Records that refresh progress was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu replays the request once the item exists, and the flag is kept in the
     * saved bundle so a rotation in mid-refresh still shows progress.
     */
    private boolean startProgressWhenReady;   // Flag indicating it is waiting until menu is created
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate derives it from
     * playlistExpandable, so only expandable playlists get a refresh action.
     */
    private boolean needRefreshAction;        // Flag indicating if we need refresh action or not

    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true between a successful connection and onStop; serviceBinding marks a bind
     * call in flight so onStart does not issue a second bind before the first connection arrives.
     * onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Chooses whether the toolbar share action is kept in the options menu; it is separate from
     * shareAllowed, which gates the per-track share entry in the context menu.
     */
    private boolean shareVisible;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility to apply on the next blinker tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across rotation and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    // Audio player type
    private PlayerType playerType;

    // Color of play/pause button
    private int playColor;
    /**
     * Tints for active controls and for inactive shuffle and repeat indicators; applyThemeColors
     * derives both from the toolbar theme and replaces the constructor's initial value.
     */
    private int inactiveColor;

    // Toast for displaying feedback messages
    private Toast toast;

    // Handler for posting UI updates
    private final Handler handler;

    // Menu options
    private boolean ringtoneAllowed;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; the constructor sets all four to true, and the ringtone entry
     * additionally requires a cellular radio when the menu is built.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    // Flag for showing track info
    boolean showingTrackInfo;

    // Flag to indicate current display rotation
    private int displayRotation;

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder carrying a reference to the running AudioService;
            // any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar is enabled or disabled depending on
            // whether the service plays this playlist.
            updateSeekBarState();
            // A paused service at reconnect means the time display should resume blinking, just as
            // a Paused broadcast would make it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }
            // Reconciles the two playlists: when the service already holds the same playlist, the
            // activity adopts the service's instance so the current track and state shown match
            // playback; when the service has none or an empty one, it is given the activity's
            // playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // Check if the service playlist is the same as the current playlist
                    if (playlist.isSameAs(currentPlaylist)) {
                        // If it is, be sure current playlist gets updated on screen
                        playlist = currentPlaylist;
                        // Flags are reset and auto-play cleared whenever the activity takes over the
                        // service's playlist. The same pair appears before every play, pause, stop
                        // and seek request.
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        // The adapter exists only after refreshTrackList has run; until then there
                        // is nothing on screen to update.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // Service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    // Same reset as above, so a newly handed over playlist does not inherit flags
                    // or auto-play from an earlier one.
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }
                // If we need to start playing right away, do that
                if (restoringPlaylist) {
                    // Restored playback starts from index 0 regardless of the playlist's current
                    // track.
                    playTrackAt(0);
                    restoringPlaylist = false;
                }
            }
            // Update shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect reported here, onStop no longer unbinds this connection, because
            // it checks this flag.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder unpacking as the player connection; the cast requires a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache index file is requested each time the cache service connects.
            audioCacheService.requestCache("Audio243455_cache.dat");
            // Starting a new sweep on every connection means the list's cache state is rechecked
            // each time the activity binds again in onStart.
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes onStop skip unbindService for this connection.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick. Starting from blinkVisible false, the first tick hides the
        // current time and sets the flag true, the second tick shows it again, and so on until
        // stopBlinker forces it visible.
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so until then ticks do
            // nothing and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update seekbar
    private Runnable seekUpdater = new Runnable() {
        // Polls the service once a second while it reports playing and stops rescheduling itself
        // as soon as it does not; updateSeekBarState posts it again when playback resumes.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current track position
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no valid position, in which case the
                    // label falls back to 0:00 instead of formatting the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets defaults before onCreate. The Handler is created here with no Looper argument, so it is
     * tied to the thread constructing the activity, the main thread, which is where showTrackInfo
     * and the asset error path post their dialog work.
     */
    public Audio243455() {
        // Service connection
        serviceBound = false;
        serviceBinding = false;

        cacheServiceBound = false;

        // Options menu
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareVisible = true;

        // Audio cache
        cacheTask = null;
        cacheCleanupTask = null;

        // Default player type
        playerType = PlayerType.STREAM;

        // Event handling
        toast = null;

        // Blinker UI element
        blinkVisible = false;

        // Playlist color
        playColor = -536870913;
        inactiveColor = -536870913;

        // Current display rotation
        displayRotation = -1;

        // Set ringtone
        setRingtoneReceiver = null;

        // Configuration change
        configChanging = false;

        // Metadata
        showingTrackInfo = false;
        pendingTrackItem = null;
        trackInfoTaskRunning = null;

        // Timing handler
        handler = new Handler();
    }

    // Create and set the view
    @Override
    protected void setContentView() {
        // Supplies the audio_main layout whenever the base activity asks for the content view.
        setContentView(R.layout.audio_main);
    }

    // Create screen
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track info dialog or an unfinished metadata fetch was restored from the
        // bundle; it makes the playlist load below use a maximum age of 0 instead of the usual
        // one.
        boolean gettingTrackMetadata = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243455_activity_title);

        // If music controls are part of layout, finish loading
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub; inflating replaces the stub in the hierarchy, and
        // setInflatedId(-1), which is View.NO_ID, lets the inflated root keep its own id. If
        // inflation produced no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // If play button exists, get it and set the click listener
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Every control is optional in the layout; listeners are attached only to the buttons that
        // exist, and all clicks arrive in onClick where they are told apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // If pause button exists, get it and set the click listener
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // If prev button exists, get it and set the click listener
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // If next button exists, get it and set the click listener
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // If shuffle indicator exists, get it and set the click listener
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // If repeat indicator exists, get it and set the click listener
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Find the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not change the list's own size, so the RecyclerView can skip relayout
        // of itself on updates.
        recyclerView.setHasFixedSize(true);

        // Connect the layout manager to the recycler view
        layoutManager = new LinearLayoutManager(this);
        // Must be set before refreshTrackList attaches an adapter, since a RecyclerView without a
        // layout manager does not lay out its rows.
        recyclerView.setLayoutManager(layoutManager);

        // If accent color not set, set it to default
        if (accentColor == -1) {
            // Resolved once per instance; the accent color is passed to AppInfo.getAppName when
            // share text falls back to the app name.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore instance if returning from configuration change
        if (savedInstanceState != null) {
            // Retrieve info for track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A visible track info dialog counts as needing fresh metadata, and so does a restored
            // pending item just below.
            gettingTrackMetadata = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState character for
            // character, including this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key yields 0, which is what happens when the dialog was not showing at
            // save time, because the offset is only written then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore refresh state
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service broadcast arrives; null means no title
            // was ever set.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here but recomputed below unless the playlist manager is busy and this is a
            // restore.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get playlist from service
        restoringPlaylist = false;
        // If the manager service is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built here; otherwise the activity decides now how to get one.
        if (!Audio243455_PlaylistManager.isLoadingOrExpanding(this)) {
            // If any tracks are not local tracks, the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243455_track_types, R.array.Audio243455_track_files);

            // An expandable playlist is owned by the manager service: it is loaded from the saved
            // file, and the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast later either installs
            // it or triggers expansion.
            if (playlistExpandable) {
                // Playlist will need refreshing
                needRefreshAction = true;
                // Reload right away while track info is involved, otherwise only if older than a day
                startPlaylistLoad((!showingTrackInfo && !gettingTrackMetadata) ? 86400000L : 0L);
            } else {
                // Playlist is not expandable - build it from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is set in expandPlaylist, so both ways of building this playlist
                // carry one identifier.
                expander.playlistId = "Audio243455/playlist_722271_591227_243455";
                // The arrays are passed in the order files, titles, descriptions, types, the same
                // resources expandPlaylist sends to the manager.
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio243455_track_files,
                        R.array.Audio243455_track_titles,
                        R.array.Audio243455_track_descriptions,
                        R.array.Audio243455_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from shared preferences so the new playlist starts in the last mode
                // the user picked.
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // A playlist built from resources is complete at once, so the adapter can be
                // created straight away; expandable playlists reach refreshTrackList only from
                // PlaylistManagerReceiver.
                playlist = loadedExpander.build();
                refreshTrackList();
            }
        } else {
            // On a restore while the manager is busy, the saved playlistExpandable and
            // needRefreshAction are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                /*
                   If we haven't been here before, determine if the playlist needs
                   refreshing.
                */
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243455_track_types, R.array.Audio243455_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expanding, unlike loading, shows progress; if the menu is not built yet,
            // showRefreshProgress only sets startProgressWhenReady.
            if (Audio243455_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist is expanding
                showRefreshProgress();
            }
        }

        // Audio is played using the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Now that UI is initialized, set content ad view
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);

        // Get display rotation
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation keeps its -1 default.
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Apply default theme and tint colors
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // -1 means no swatch color was available; the music control background then keeps its
        // current color, but the controls are still re-tinted with the title color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout contentLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (contentLinearLayout != null) {
                contentLinearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    // Maintain play state across screen rotations or focus switches
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate; keep both lists in step when adding
        // state.
        super.onSaveInstanceState(savedInstanceState);

        // Save item whose track info is being retrieved
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Save last HTML string that did not have recognizable metadata
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while the dialog is up; otherwise the key is
            // absent and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Always save track info fields to bundle
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        // Written whether or not the dialog is showing, so the values also survive when only a
        // fetch was pending at save time.
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Saved so the new instance's onCreateOptionsMenu keeps or removes the refresh item and
        // restarts its progress the same way.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; all restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configChanging stays true from here until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause records the first visible row that refreshTrackList scrolls back
        // to, plus the player state and current track of the playlist.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need work on restart: if the manager reports the playlist as
        // expanded it is expanded again, and if it is only saved it is reloaded when older than
        // the same age onCreate uses. Any other status leaves the current list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio243455_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        // Paired with onStop: every bind and registration here has a matching release there, and a
        // null receiver field is what tells this method to register again.
        super.onStart();

        // Get default audio player media type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if ((!serviceBound) && (!serviceBinding)) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            // The player type extra is 0 here, as it is in onClick's play intent.
            Intent playerIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null,
                    this, AudioService.class);
            playerIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
            // is enough to get its playlist and state.
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each onStart without a bound check; onStop unbinds it only
        // if the connection reported in.
        bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register receiver for audio service events
        if (audioServiceReceiver == null) {
            // These actions cover every event AudioServiceReceiver inspects; it ignores them all
            // unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register set ringtone receiver
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService, started in setRingtoneFromItem, come back as these
            // two actions.
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist manager status changes
        if (playlistManagerReceiver == null) {
            // All five manager outcomes are registered, so loads, expansions and errors started
            // before a rotation still reach the new instance once its onStart runs.
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update seek bar state
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        // Order matters: the playlist is saved before the services are unbound, and the cleanup
        // task is cancelled before its service is released.
        super.onStop();

        // Save playlist
        if (playlistExpandable && (!Audio243455_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // Cancel cleanup task if running
        if (cacheCleanupTask != null) {
            // cancel(true) allows the worker thread to be interrupted; the loop also checks
            // isCancelled between tracks, and AsyncTask does not call onPostExecute after
            // cancellation.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            // Nulling the field is what makes onStart register a fresh receiver, and the null
            // check keeps unregisterReceiver from being called twice, which would throw.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of UI elements
        trackTitleView = null;
        // Dropping the cached views forces setTrackTitle, resetSeekBar and updateSeekBarState to
        // look them up again, and a null trackTitleView makes updateSeekBarState refresh the title
        // from the service.
        seekBar = null;
        // Collapses any refresh progress and clears the pending flag so a later
        // onCreateOptionsMenu does not restart it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Only the metadata task, pending item, service reference and blinker are released here;
        // bindings and receivers were already released in onStop.
        super.onDestroy();
        // Cancel any track info retrieval
        if (trackInfoTaskRunning != null) {
            // Cancelling stops a fetch whose result would otherwise post dialog work to a
            // destroyed activity.
            trackInfoTaskRunning.cancel(true);
            trackInfoTaskRunning = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            // Stops further ticks so the blink runnable no longer touches the time view.
            blinker.stop();
        }
    }

    // Create menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items removed below are gone for the life of this menu; bringing back share or refresh
        // needs the menu to be created again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If "Share" is visible, make it clickable
        if (shareVisible) {
            // The share action is forced into the toolbar with its icon.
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

        // Handle refresh item
        if (needRefreshAction) {
            // Save reference to refresh menu item in case we want to animate it as updating
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Check flag - if we were already asked to animate, do so
            if (startProgressWhenReady) {
                // Progress requested before the menu existed starts now that refreshMenuItem is
                // known.
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes showRefreshProgress defer instead of expanding an item
            // that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let parent put its menu options
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on the shared checker's answer for this activity and the
        // "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243455_activity_title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones requestRingtonePermission passes to requestPermissions; a
        // grant continues with the ringtone type for that code and the position saved in
        // pendingRequestExtra. Any other code goes to the base class, and the pending pair is
        // reset in every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset after the switch so a later request cannot reuse the position from this one.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids used here (1, 2, 3, 4, 6, 11-19) must match the cases in onContextItemSelected. The
        // item id is the track position.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            // The position has passed isValidIndex, but the item can still be null, in which case
            // the generic title is used and the track info entry is left out.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set context menu header to track title
                menu.setHeaderTitle(item.title);
                // Option to get track meta data
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // "Set as ringtone" option
            if (ringtoneAllowed && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            // Notification and alarm entries depend only on their flags; the ringtone entry also
            // needs hasCellularRadio.
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // "Share" option
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The download, queue, dequeue, playback and cache entries are added for every valid
            // track; their handlers check downloadability, live streams and the current track
            // themselves.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for the shuffle items and for repeat items without a playlist, which lets
        // the base class also see those selections.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // Prefers what the service is playing. Example: now playing text "Song A" for a
                // remote item gives the listening_to text for "Song A", a space and the item's
                // uri; for a local item only the listening_to text is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is treated like an empty title and not shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without playback, the playlist's current track is described by
                    // buildTrackText.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = buildTrackText(selectedItem);
                }
                // Falls back to the app name when neither source produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent as a service start command carrying the service's own stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio243455.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            case R.id.refresh: {
                // Status has to be saved to support updating progress UI element
                savePlaylistState();
                // Rebuilds the list through the manager service, which shows progress until
                // PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Passing null feedback means no toast, unlike the indicator buttons in onClick.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist; without one the selection falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item has no break but is the last case, so control simply leaves the
                // switch.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
        }
        // True when handled here, otherwise the base class decides.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Item ids are track positions, as set in onCreateContextMenu; the group id picks the
        // action.
        int position = aItem.getItemId();

        if (position != -1) {
            switch (aItem.getGroupId()) {
                // Context menu: set item as ringtone
                case 1: {
                    // Permission to write settings must be granted in Android M or later
                    if (ringtoneAllowed) {
                        // With write access already granted, only the storage permission remains;
                        // otherwise the user is first sent to the system write settings screen and
                        // the flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Permission to write settings must be granted in Android M or later
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Permission to write settings must be granted in Android M or later
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Context menu: share item
                case 4: {
                    // Shares the long-pressed track rather than the current one; a missing
                    // playlist or item only shows a toast.
                    if (shareAllowed) {
                        String shareText = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                shareText = buildTrackText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Context menu: Track info
                case 6: {
                    AudioItem item;

                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Get track metadata
                            item.source.isLiveStream();
                            // The item is parked in pendingTrackItem and the progress dialog is
                            // opened; onPrepareDialog for id 3 reads it and starts the metadata
                            // task that later swaps the progress dialog for the info dialog.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Context menu: download and play item
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live tracks can be cached; anything else is
                        // ignored without feedback.
                        if ((item != null) && item.isDownloadable() && (!item.source.isLiveStream())) {
                            // Download track
                            if (audioCacheService != null) {
                                // The last argument matches the AUTOPLAY extra of the fallback
                                // intent below, true here for download and play.
                                audioCacheService.enqueueDownload(item.uri, false, true);
                            } else {
                                // Without a connected cache service the request is sent as a
                                // DOWNLOAD command carrying the uri, so it still reaches the
                                // service.
                                Intent downloadIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Context menu: Queue for download item
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && (!item.source.isLiveStream())) {
                            // Download track
                            if (audioCacheService != null) {
                                // Same as download and play but with autoplay false, so the track
                                // is only queued.
                                audioCacheService.enqueueDownload(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Context menu: Dequeue item
                case 13: {
                    // Dequeuing has no intent fallback and is skipped when the cache service is
                    // not connected.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Context menu: Stream item
                case 14: {
                    // Streaming and plain play take the same path through playTrackAt.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Context menu: Play item
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Context menu: Pause item
                case 16: {
                    // Pause and stop act only if this playlist is the one the service plays and
                    // the long-pressed track is its current track; otherwise the entry does
                    // nothing.
                    boolean pausedThisTrack = false;
                    // Get current playing state of this track
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThisPlaylist) {
                            if (playlist.isCurrentIndex(position)) {
                                pausedThisTrack = true;
                            }
                        }
                    }
                    // If we're currently playing this track, pause it
                    if (pausedThisTrack) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio243455.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                // Context menu: Stop item
                case 17: {
                    boolean stoppedThisTrack = false;
                    // Get current playing state of this track
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThisPlaylist) {
                            if (playlist.isCurrentIndex(position)) {
                                stoppedThisTrack = true;
                            }
                        }
                    }
                    // If we're currently playing this track, stop playing
                    if (stoppedThisTrack) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio243455.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Context menu: Rewind item
                case 18: {
                    // For the current track of the playing playlist the service seeks to 0 and the
                    // cache entry's value is set to 0; for any other track only the cache value is
                    // reset. Nothing changes when the service or playlist is missing.
                    boolean playlistChanged = false;

                    if ((audioService != null) && (playlist != null)) {
                        // Get current playing state of this track
                        boolean pausedThisTrack = false;
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThisPlaylist) {
                            if (playlist.isCurrentIndex(position)) {
                                // If it is the current track, move playback to the start
                                audioService.playbackFlags = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                pausedThisTrack = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setValue(playlist.getUri(position), 0);
                                }
                                playlistChanged = true;
                            }
                        }
                        // Only set position to 0 if not current track or not playing
                        if ((!pausedThisTrack) && (audioCacheService != null)) {
                            audioCacheService.setValue(playlist.getUri(position), 0);
                            playlistChanged = true;
                        }
                    }
                    // Rows are rebound so the reset shows in the list.
                    if (playlistChanged) {
                        // Update list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Context menu: Delete item from cache
                case 19: {
                    // Deletion uses the connected cache service when available and a DELETE
                    // command otherwise.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Delete track
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups and the -1 item id are left to the base class.
                    return super.onContextItemSelected(aItem);
                }
            }
        } else {
            return super.onContextItemSelected(aItem);
        }
        // Every handled group reports true even when its action was skipped.
        return true;
    }

    // Prepare the playlist menu options
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries from the saved modes rather than from the playlist, so the
        // menu matches the indicators drawn by updateModeIndicators.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Get default mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // An unknown repeat mode is shown as off.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and asks it to start at the
            // playlist's current index, or 0 without a playlist; nothing happens before the
            // service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Update current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    // Start playing
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio243455.this, audioService.getClass());
                    playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio243455.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio243455.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Check if current track is being played
                if (isPlayingThisPlaylist()) {
                    // When the service plays this playlist it moves the track itself; otherwise
                    // only the highlighted track in the list moves and nothing plays.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio243455.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moves the current index without starting playback; the rows are rebound to
                    // show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }   else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Check if current track is being played
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio243455.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }   else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Get default mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggle between sequential and shuffle
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between the two modes, and the feedback string becomes a toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Get default mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycle through the three states
                switch (repeatMode) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int aPosition) {
        // If valid track, tell service to start playing
        if (aPosition >= 0) {
            playTrackAt(aPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Handles results of setting a ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Initialize playlist from expansion
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Every manager result arrives here; only PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
         * PLAYLIST_EXPANDED and expansion errors change anything.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve action
            String action = intent.getAction();

            // Playlist was loaded
            if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //
                // Replace current playlist with loaded playlist
                //
                boolean useThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // useThisPlaylist was computed above against the old playlist, before it is
                // replaced. Modes are then read from preferences so the loaded playlist takes the
                // user's modes rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field; null leaves the screen
                // as it was.
                Playlist loadedPlaylist = Audio243455_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Check if current playing track is not in displayed playlist
                    updatePlaylistFromService(playlist);
                    // Update list view
                    refreshTrackList();
                    // Set shuffle and repeat indicators
                    updateModeIndicators();
                    // Save the new playlist
                    savePlaylist();
                    // If this playlist is currently playing, make sure service uses this playlist
                    if (useThisPlaylist) {
                        // The service is switched only if it had no playlist or held the one this
                        // list replaced, so playback of another playlist is not disturbed.
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                    // Update seekbar state
                    updateSeekBarState();
                    // Blink while paused
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // Blinking resumes if the new playlist is the one the service has paused.
                        startBlinker();
                    }
                }

                // Playlist could not be loaded
            } else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //
                // Expand playlist
                //
                expandPlaylist();

                // Playlist was expanded
            } else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //
                // Expansion done -  replace current playlist with loaded playlist
                //
                boolean useThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Same replacement as for a load, without calling savePlaylist, because
                // expandPlaylist already passes SAVE_AFTER_EXPANDING true to the manager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio243455_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Check if current playing track is not in displayed playlist
                    updatePlaylistFromService(playlist);
                    // Update list view
                    refreshTrackList();
                    // Set shuffle and repeat indicators
                    updateModeIndicators();
                    // If this playlist is currently playing, make sure service uses this playlist
                    if (useThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }

                // Dismiss progress bar and show updated list
                hideRefreshProgress();

                // Playlist was saved
            } else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status
                String statusString = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a string that is not a constant name; only
                    // ERROR_EXPANDING is acted on, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Handles return from audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Handles audio service events
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs only while the service plays this playlist; broadcasts about any other playlist
         * leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve action
            String action = intent.getAction();
            // Only handle events while this playlist is being played
            if (isPlayingThisPlaylist()) {
                if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to be an exact PlayerState name; a missing
                    // extra makes it throw.
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                        case Preparing:
                            // Display track name
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // During preparation the pause button is shown and the position is
                            // reset, with the time held steady rather than blinking.
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Update seek bar
                            resetSeekBar();
                            // Update buttons
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole seek bar, which sets the maximum to the
                            // new duration and posts the once-a-second updater.
                            updateSeekBarState();
                            // Update buttons
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        case Paused:
                            // Update buttons
                            updatePlayPauseButtons(false);
                            // Blink while paused
                            startBlinker();
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound on every state change so the list reflects the current
                    // track and its state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts set the bar and label directly, between the updater's
                    // polls.
                    if (seekBar != null) {
                        // Update seek bar position
                        int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update UI element with text
                    String statusString = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is replaced by an empty
                    // string when the service is stopped and the title shows something other than
                    // no_track, matching how the Stopped case blanks the title.
                    if ((statusString != null) && (statusString.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            statusString = "";
                        }
                    } else {
                        statusString = getString(R.string.no_track);
                    }
                    setTrackTitle(statusString);
                } else if (!"com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                    // Display error message
                    String message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    // Errors only change the title; playback state is left as it is.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    // Builds the text used to share a track
    private String buildTrackText(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present. Example: title "Intro"
        // with artist "Band" gives "Intro (Band)", and with only album "Live" gives "Intro
        // (Live)". A remote item adds a space and its uri, an untitled item uses its uri alone,
        // and the result is wrapped in the listening_to string.
        String trackText;
        if (item != null) {
            trackText = item.title;
            if ((trackText != null) && (trackText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Add the details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    trackText = details + ")";
                }
                if (item.isRemote()) {
                    if (trackText.length() > 0)
                        trackText = trackText + " ";
                    trackText = trackText + item.uri;
                }
            } else {
                String location = item.uri;
                if ((location != null) && (location.length() > 0))
                    trackText = item.uri;
                else
                    trackText = "";
            }
        } else {
            trackText = "";
        }
        return getString(R.string.listening_to, trackText);
    }

    // Fill the track info dialog fields from an item and its stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only if non-null and not the shared empty instance, which is compared by
        // reference. With a song title "Now", the title becomes the item title, two line
        // separators and "Now".
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero onlineStatus shows as online. The five lines are status, current and
            // unique listeners, peak, max and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            // Without usable metadata only the item title is used, and the empty statistics text
            // hides that section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here on every call, so onPrepareDialog hides those
        // sections for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show the track info dialog for an item
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared at once, so cancelling the progress dialog
        // afterwards does nothing, while the dialog switch itself is posted to the main thread
        // handler.
        trackInfoTaskRunning = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) both dismisses the progress dialog and forgets it, so the
                    // next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and then runs onPrepareDialog,
                    // which copies the fields just filled.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // True if the item's file exists in the audio cache
    private boolean isCachedFilePresent(String location) {
        // Needs a connected cache service and a non-empty location, then checks that the file at
        // the cache service's path for that location exists.
        return (audioCacheService != null) && (location != null) && (location.length() > 0)
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Before the service is given aPlaylist, selects in it the track the service is currently on.
     */
    private void updatePlaylistFromService(Playlist aPlaylist) {
        // Check if current playing track is not in displayed playlist
        if ((audioService != null) && (aPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's playlist field and is
                // not the same playlist as aPlaylist, the method returns without handing anything
                // to the service.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(aPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item still matches the service's
                    // current item; otherwise the item is searched in aPlaylist, first as an item
                    // and then by uri. Example: index 3 points at a different item and the uri is
                    // found at 5, so aPlaylist's current index becomes 5.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = aPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = aPlaylist.indexOf(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track that was not found, or an index out of range, leaves aPlaylist's
                    // current index unchanged.
                    if (aPlaylist.isValidIndex(currentTrack))
                        aPlaylist.setCurrentIndex(currentTrack);
                }
                // The player state is copied whether or not the index changed, so rows can show
                // playing or paused.
                aPlaylist.playerState = audioService.getState();
            }
            // Update current playlist
            audioService.setPlaylist(aPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, using 0 when none
     * is, plus the playlist's player state and current index; commit writes synchronously.
     */
    private void savePlaylistState() {
        // Make sure we have a valid layout manager before saving
        if (layoutManager != null) {
            // Get first visible position
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            // Save state to preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * False whenever either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        // Check if the service is playing the displayed playlist
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no write settings permission to check, so the answer is true.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then asks the user to confirm; OK opens the system screen for
     * granting this package write settings access with request code 50, and every other outcome
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int aRequestCode, final int aRequestExtra) {
        // Save what we're showing dialog for
        pendingRequestCode = aRequestCode;
        pendingRequestExtra = aRequestExtra;

        // Ask for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset pending request
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;

                    default:
                        // Reset pending request
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Reset pending request
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    /**
     * Setting a sound also needs external storage write permission. If it is missing, a rationale
     * dialog or a direct request follows, and the answer arrives in onRequestPermissionsResult
     * under the same code 1, 2 or 3; if it is granted, the sound is set at once.
     */
    private void requestRingtonePermission(final int aRequestCode, final int aRequestExtra) {
        // Save what we're showing dialog for
        pendingRequestCode = aRequestCode;
        pendingRequestExtra = aRequestExtra;

        // 0 is not one of the three RingtoneManager types used below, so it marks an unknown
        // request code.
        int ringtoneTypeToSet = 0;

        // Check if application has permission to write external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why permission to write to external storage is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // OK requests the storage permission with the pendingRequestCode field
                            // rather than the parameter; they hold the same value unless another
                            // request started while this dialog was open.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Audio243455.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset pending request
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;

                            default:
                                // Reset pending request
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Reset pending request
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, aRequestCode);
            }
        } else {
            // Maps 1, 2 and 3 to ringtone, notification and alarm; any other code sets nothing but
            // still clears the pending pair.
            switch (aRequestCode) {
                case 1 : ringtoneTypeToSet = RingtoneManager.TYPE_RINGTONE; break;
                case 2 : ringtoneTypeToSet = RingtoneManager.TYPE_NOTIFICATION; break;
                case 3 : ringtoneTypeToSet = RingtoneManager.TYPE_ALARM; break;
            }
            if (ringtoneTypeToSet != 0) {
                setRingtoneFromItem(aRequestExtra, ringtoneTypeToSet);
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    // Ask the ringtone service to set a track as ringtone, notification or alarm sound
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Requires mounted external storage, a playlist and a valid position; each failure shows
        // its own toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds, and the ringtone type additionally needs
                    // a cellular radio.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type, and reports
                        // back through the two broadcasts registered for SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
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

    /**
     * Every caller passes one of the three RingtoneManager constants handled here; any other value
     * throws IllegalArgumentException.
     */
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not consulted; write access is checked again directly. If granted and
        // a request is pending, the flow moves on to the storage permission step, otherwise the
        // pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestExtra != -1))
                    requestRingtonePermission(pendingRequestCode, pendingRequestExtra);
            } else {
                // Reset pending request
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons share one listener that tells them apart by which; a cancel by back press goes
     * to the cancel listener instead.
     */
    private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aOnClickListener, DialogInterface.OnCancelListener aOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aOnClickListener)
                .setNegativeButton(android.R.string.cancel, aOnClickListener)
                .setOnCancelListener(aOnCancelListener)
                .create()
                .show();
    }

    /**
     * The playlist is handed over through the manager's static field before the SAVE command
     * starts, since the command itself carries only the file name.
     */
    private void savePlaylist() {
        // Save the new playlist
        Intent saveIntent = new Intent("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.SAVE", null,
                this, Audio243455_PlaylistManager.class);
        saveIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243455_playlist.json");
        Audio243455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is
        // fetched; other ids go to the base class.
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When cancelled, cancel retrieval as well
                        if (trackInfoTaskRunning != null) {
                            // Acts only while a task is still registered; once showTrackInfo has
                            // cleared it, cancelling does nothing further.
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For id 2 it copies the stored fields into the
        // view, and for id 3 it starts the metadata fetch, so opening the progress dialog is what
        // triggers retrieval.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set individual fields
                TextView field = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (field != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        field.setText(trackInfoTitle);
                    else
                        field.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty value removes the whole section; the album, year, statistics and
                // description blocks below follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                // Album
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                field = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                // Year
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                field = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                // Shoutcast track info
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                // Description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                field = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            final ScrollView sView = scrollView;
                            // Restore track info dialog scroll position
                            scrollView.post(new Runnable() {
                                public void run() {
                                    sView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts retrieval for pendingTrackItem; with no item, the progress dialog is
            // removed and an error toast shown instead.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are fetched unless their uri equals lastBadHtml, in which case
                // empty metadata is shown at once.
                if (item.source.isLiveStream()) {
                    // Skip retrieval if this stream already gave unrecognizable metadata
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // Show the stream metadata once it has been retrieved
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is registered before execute so a cancel arriving during
                            // the fetch can reach it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTaskRunning = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                } else {
                    pendingTrackItem = item;
                    // Show the file metadata once it has been retrieved
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened by path relative to the playlist folder. Example: folder
                    // "audio" and uri "track.mp3" give "audio/track.mp3"; an empty or missing
                    // folder uses the uri as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTaskRunning = task;
                        try {
                            String fileName = item.uri;
                            String baseDirectory = (playlist != null) ? playlist.folder : null;
                            if ((baseDirectory != null) && (!"".equals(baseDirectory))) {
                                fileName = baseDirectory + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            // Start metadata retrieval
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // Failure to open the asset clears the task state and posts removal of
                            // the progress dialog and an error toast.
                            e.printStackTrace();
                            trackInfoTaskRunning = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                        }
                    } else {
                        // Tracks that are neither live nor assets have their metadata read from
                        // the uri by FileTrackInfoTask.
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        trackInfoTaskRunning = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
            }
        }
    }

    /**
     * False for a null location or one equal to lastBadHtml; while lastBadHtml is null every
     * non-null location counts as new.
     */
    private boolean isNewHtml(String location) {
        return (location != null) && !location.equals(lastBadHtml);
    }

    /**
     * The age limit in milliseconds travels with the LOAD command; the manager answers with one of
     * the broadcasts PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge) {
        // Load the playlist in the background; it is refreshed if older than maxAge
        Intent loadIntent = new Intent("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.LOAD", null,
                this, Audio243455_PlaylistManager.class);
        loadIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243455_playlist.json");
        loadIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The manager receives, through its static field, a playlist built with the current modes but
     * without the resource arrays, plus the ids of the four arrays, the file name and a request to
     * save after expanding. Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Expand the track list using PlaylistManager in the background
        Intent expandIntent = new Intent("com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243455_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio243455/playlist_722271_591227_243455";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243455_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243455_track_files);
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243455_track_titles);
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243455_track_descriptions);
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243455_track_types);
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243455_playlist.json");
        expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so the
     * listeners passed at construction stay attached; then the list scrolls to the saved row.
     */
    private void refreshTrackList() {
        // Send new data to the adapter
        if (recyclerView != null) {
            // Make sure adapter has been created
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio243455));
            } else {
                // Adapter already exists - update the data in it
                PlaylistAdapter newAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (newAdapter != null)
                    newAdapter.setPlaylist(playlist);
            }

            // Restore state from preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row written by savePlaylistState, or 0 when
                // nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // If this flag is set, we should start playing the current playlist immediately
            if (restoringPlaylist && (playlist != null) && (audioService != null)) {
                // Playback starts at track 0 only if the service is stopped, or paused on a
                // different playlist; a service playing anything, or paused on this playlist, is
                // left alone.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start playing if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }

                // Only do the above once
                restoringPlaylist = false;
            }
        }
    }

    /**
     * Time views are looked up on first use and cached; onStop drops the seek bar and title
     * references but keeps these.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only if aPlaying is
     * true and the service plays this playlist; for example, aPlaying true while another playlist
     * plays still shows play.
     */
    private void updatePlayPauseButtons(boolean aPlaying) {
        boolean isPlayingThisPlaylist = false;
        if (aPlaying) {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Playback needs both an adapter item at the index and a connected service; without either,
     * only the playlist's current index changes.
     */
    private void playTrackAt(int aIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(aIndex);

        // Get adapter from list view
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // If adapter exists, get selected item from adapter
        AudioItem audioItem = (playlistAdapter != null ?
                (AudioItem) playlistAdapter.getItem(aIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
                // Update current playlist
                audioService.setPlaylist(playlist);
                audioService.playbackFlags = 0;
                audioService.setAutoPlay(false);
                // Start playing using current type
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio243455.this, audioService.getClass());
                // Define which track to start with
                playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", aIndex);
                startService(playIntent);
                // Dropping the title view makes the next updateSeekBarState set the title from the
                // service's now playing text.
                trackTitleView = null;
                // Keep playing new track when screen rotates
                if (!serviceBound) {
                    // If the service is not bound, the play intent is reused to bind again so the
                    // activity gets the connection callbacks; otherwise the seek bar is refreshed
                    // now.
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBarState();
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors, keeping whichever drawable is already set; the other modes set the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode aMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            if (aMode == Playlist.ShuffleMode.SEQUENTIAL) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else if (aMode == Playlist.ShuffleMode.SHUFFLE) {
                imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon in the active color,
     * and OFF or anything else the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode aMode) {
        // The repeat indicator is displayed at the bottom of the activity
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            if (aMode == Playlist.RepeatMode.OFF) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else if (aMode == Playlist.RepeatMode.ONE_TRACK) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
            } else if (aMode == Playlist.RepeatMode.ALL_TRACKS) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Update both shuffle and repeat indicators from the saved modes
    private void updateModeIndicators() {
        // Both modes come from preferences, so the indicators show the user's last choice even
        // before a playlist exists.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The service's
     * copy is shuffled separately only when there is no activity playlist or their orders differ,
     * so when both already share an order it is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode aMode, String aFeedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(aMode);
        // Save current mode
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by constant name under PLAYLIST_MODE in the named preferences
                // file that getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", aMode.name());
                editor.commit();
            }
        }
        if ((aFeedbackText != null) && (aFeedbackText.length() > 0))
            showToast(aFeedbackText);
    }

    /**
     * Same pattern as shuffle: the service, the playlist and the REPEAT_MODE preference are
     * updated, then the indicator and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode aMode, String aFeedbackText) {
        if (audioService != null)
            audioService.setRepeatMode(aMode);
        if (playlist != null)
            playlist.repeatMode = aMode;

        updateRepeatIndicator(aMode);
        // Save current mode
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aMode.name());
                editor.commit();
            }
        }
        if ((aFeedbackText != null) && (aFeedbackText.length() > 0))
            showToast(aFeedbackText);
    }

    /**
     * Reads the saved mode name with SEQUENTIAL as default; Enum.valueOf throws for a stored name
     * that is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only when
     * result is still null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Mirrors getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null)
                result= playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * One Toast is created lazily and reused, so each new message goes through the same toast
     * instead of creating another.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Start blinking the current time
    private void startBlinker() {
        // Called on Paused broadcasts, on reconnecting to a paused service and when a loaded
        // playlist is the paused one.
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stop blinking and keep the current time visible
    private void stopBlinker() {
        // The stop and the reset to visible both happen only once the time view has been looked
        // up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Move the seek bar and current time back to the start
    private void resetSeekBar() {
        // Used on Stopped; the total time label is left unchanged.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. It is disabled unless the service plays this
     * playlist; when the service has a track, the maximum, position, labels and title are
     * refreshed and the updater is posted while playing. A new change listener is installed on
     * each call.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set maximum size if player is prepared
                    seekBar.setMax(audioService.getDuration());
                    // Set status display to current track's name
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Update seek bar with current position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Update total time display with duration if player is prepared
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // If playing, start seekbar updater
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Set OnSeekBarChangeListener so user can move position of track
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser) {
                            // User drags move playback only while the service plays this playlist,
                            // but the label follows the thumb either way.
                            if (audioService != null) {
                                // If the playlist is being played that corresponds to this view
                                if (isPlayingThisPlaylist()) {
                                    // Move playback to the new position
                                    audioService.seekTo(progress);
                                }
                                // Set current time text to visible position
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar aSeekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar aSeekBar) {
                        // Nothing to do
                    }
                });
                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Collapsing the action view ends the progress display, and clearing the flag stops a later
     * menu build from restarting it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        // Ringtone setting is only allowed on devices that have cellular radios
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Tint the music controls with the toolbar colors
    private void applyThemeColors(int titleTextColor) {
        // Set widget text colors
        if (titleTextColor == -1) {
            // -1 means no title color was supplied, so the text color of the toolbar theme is
            // used; if that theme attribute is not set, playColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            playColor = titleTextColor;
        }
        // The inactive tint starts equal to playColor and is then derived from it through the
        // toolbar theme when one is set.
        inactiveColor = playColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), playColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(playColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(playColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // recolor them for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(playColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Updates the cache state of the playlist's tracks in the background
    final class CacheCleanupTask extends AsyncTask {

        /**
         * Runs off the main thread and walks the playlist, correcting cache entries. With the
         * player service it clears stale cached flags, re-queues queued downloads when auto
         * download is on, marks non-current tracks still saying playing or streaming as STOPPED,
         * and copies the player's state onto the current track. Without the player service only
         * stale cached flags are cleared. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() serves as the current
                    // item and playingThisPlaylist is false, so no track here is treated as
                    // current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled, leaving later tracks
                    // unchecked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = audioCacheService.getItem(location);
                                // Forget cached files that are no longer available
                                if (cacheItem.cached && !(storageAvailable && isCachedFilePresent(location))) {
                                    audioCacheService.setFlag(location, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued track is sent to the cache service again only when auto
                                // download is on and the track is downloadable and not live; this
                                // does not set changed.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mirror the player state on the current track
                            if (playingThisPlaylist && isCurrentItem) {
                                // The current track's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (audioCacheService.hasItem(location) && audioCacheService.getItem(location).cached
                                    && !(storageAvailable && isCachedFilePresent(location))) {
                                audioCacheService.setFlag(location, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because the raw AsyncTask type passes an Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Back on the main thread, the rows are rebound only if something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
