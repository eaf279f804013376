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
import android.content.res.Resources;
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
 * The adapter built in refreshPlaylistAdapter receives this activity three times, as context, row
 * listener (onTrackSelected) and context-menu creator (onCreateContextMenu), and every transport
 * button in the controls bar routes its clicks to onClick, which dispatches on view id.
 */
public class Audio243497 extends AndromoActivity

        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator

{
    // Constants
    // Request codes used with ActivityCompat.requestPermissions
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * These codes also serve as pendingPermissionType and as the requestCode given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a grant straight
     * back to a sound type. Codes other than these three fall through to the superclass, so the
     * values must not collide with its own request codes.
     */
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;


    private static boolean firstRun                              = true;
    /**
     * Static, so every instance of this screen shares the one checker that isParentReachable
     * consults.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    // Member data
    int accentColor = -1;
    // Status text
    private String statusText;
    // Pending permission request
    private int pendingPermissionType = -1;   // not a permission we know about
    /**
     * The pair is only acted on when both are not -1 (see onActivityResult), and each completed,
     * denied or cancelled path resets both to -1 so a stale position cannot be reused by a later
     * grant.
     */
    private int pendingPermissionCode = -1;   // position of the track requested

    // Playback-related
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Context-menu actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task starts on every cache-service connection; onStop cancels it and drops the
     * reference before unbinding.
     */
    private CacheCleanupTask cacheCleanupTask;
    private boolean cacheBound;
    private CacheSession cacheListener;
    private PlayerType streamType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    // Colors used to tint the controls and indicators
    private int selectedColor = 0xdfffffff;       // our "bright" color
    private int normalColor = 0xdfffffff;         // our "normal" color (slightly dimmed for some indicators)
    // Menu item enablement flags
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again before acting on a chosen entry.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Background color for the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when a valid color arrives.
     */
    private int themeColor;     // used for the controls background
    // Bound service stuff
    private boolean bindRequested = false;
    /**
     * bindRequested is set before bindService so a second onStart or playTrackAt does not bind
     * again before onServiceConnected sets serviceBound. onStop clears both after unbinding so the
     * next start binds anew.
     */
    private boolean serviceBound = false;

    // Playlist-related
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistState to read the first fully visible row and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both a playlist and a connected service
     * exist, either in onServiceConnected or in refreshPlaylistAdapter, and the flag is then
     * cleared.
     */
    private boolean startPending;
    private boolean configChanging;
    // Misc. helpers
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata-task
     * callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();   // primary thread handler
    private int displayRotation = -1;
    // Controls
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu and only when the refresh action is
     * kept. refreshPending remembers a spinner request made before that item exists, so the menu
     * can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * playlistExpandable says whether the resource tracks can grow dynamically. needRefreshAction
     * decides whether the refresh action stays in the menu. Both survive recreation through the
     * saved-state bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    // Track Info task and related
    TrackInfoTask infoTask;
    /**
     * The track whose details are being fetched. It is saved in the bundle so that dialog 3, when
     * shown again after recreation, restarts the fetch for the same item.
     */
    AudioItem pendingInfoItem;
    /**
     * showTrackInfo and the live-stream branch of onPrepareDialog compare a stream URI with this
     * through isNewHtml. A match skips the network fetch and shows empty metadata. It is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is meant to be shown. onPrepareDialog fills the dialog only
     * when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2. A null or empty value hides that section's heading, divider and
     * text. All are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // With blinkVisible initially false, the first tick hides the label and sets the flag to
        // true, the next tick shows it again, and so on, so the label flashes at whatever interval
        // BlinkTimer uses.
        @Override
        public void run()
        {
            // currentTimeView is looked up lazily by setCurrentTime, so until some time has been
            // shown there is no view to blink and the tick does nothing.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // This runnable reschedules itself only while the service reports playing, so a pause
            // or stop ends the loop. onStop nulls seekBar, so a tick already posted then does
            // nothing and does not reschedule.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value. The bar receives it as is, and the
                    // label is reset to 0:00 instead of formatting a negative time.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posted on the seek bar itself, so the callback runs on the UI thread one
                    // second later.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(Audio243497.this.progressUpdater, 1000);
                }
            }
        }
    };



    //===============================================
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // The hardware volume keys then control the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setToolbarTitle(R.string.Audio243497_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated controls with the id from their own layout
            // file, which later findViewById calls rely on.
            stub.setInflatedId(-1);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need this activity as their click listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btn != null)
            btn.setOnClickListener(this);

        // Unlike the buttons, the recycler is not null-checked here or in later getAdapter calls,
        // so the content layout must provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter content changes do not resize the RecyclerView itself, which lets
        // notifyDataSetChanged skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet read. It is later passed to AppInfo.getAppName for the
        // fallback share text.
        if(accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Records whether a details fetch was in progress before recreation. That decides the
        // maximum age passed to startPlaylistLoad below.
        boolean restoredInfoTaskAudioItem = false;
        if(savedState != null)
        {
            // The keys here must match those written in onSaveInstanceState. Missing keys yield
            // false, null or the given 0 defaults.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingInfoItem = savedState.getParcelable("GettingTrackInfo");
            restoredInfoTaskAudioItem = (pendingInfoItem != null);
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY",0);
            statusText = savedState.getString("StatusText");
            // The restored status text goes back into the title view right away, so the last
            // status shows before the service reconnects.
            if(statusText!=null)
                setTrackTitle(statusText);
            // The saved StartProgressWhenActionReady value becomes refreshPending, so the spinner
            // reappears once the menu is created.
            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every create. Only a later code path that sets it can cause an automatic start
        // of the first track.
        startPending = false;
        // If the manager is already loading or expanding, its finishing broadcast will deliver the
        // list. Starting another load here would run duplicate work.
        if (!Audio243497_PlaylistManager.isLoadingOrExpanding(this))    // don't do anything if it's already working
        {
            // Expandability is decided from the track-type and track-file arrays. A non-expandable
            // list never needs the manager or the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243497_track_types, R.array.Audio243497_track_files);
            if (playlistExpandable)
            {
                // Playlist isn't ready, and isn't currently being prepared, so we
                // load the last-saved playlist.
                needRefreshAction = true;

                // If we are returning with track info shown or pending, pass a max age of zero.
                long maxAgeMillis = !showingTrackInfo && !restoredInfoTaskAudioItem ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When track details were showing or
                // being fetched, a max age of 0 is passed instead.
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // If we have no dynamic tracks, we don't need to do any background
                // playlist prep - just set the playlist and refresh the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so a list built here and one built
                // by the manager carry one identity.
                expander.playlistId = "Audio243497/playlist_722271_591227_243497";
                // fromResources returns the expander to keep using, so its result replaces the
                // local reference before the modes are set.
                expander = expander.fromResources(this
                        , R.array.Audio243497_track_files
                        , R.array.Audio243497_track_titles
                        , R.array.Audio243497_track_descriptions
                        , R.array.Audio243497_track_types );

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from saved preferences, so the built list starts in the same shuffle
                // and repeat state that the indicators and menu show.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The list is built synchronously and shown straight away. No manager broadcast
                // follows on this path.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Determine whether we need to do dynamic track loading.
            if(savedState == null)
            {
                // Only computed on a fresh start. After recreation both flags were already
                // restored from the bundle above.
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio243497_track_types, R.array.Audio243497_track_files);
                playlistExpandable = needRefreshAction;
            }

            // A task is already running, so show the "in progress" indicator
            if(Audio243497_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // AdHelper is handed the content ad container from the layout; the call is made on every
        // create.
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation of the screen.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 when no display is returned.
        if(display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take colors from the toolbar theme. onToolbarSwatchReady
        // calls it again once real toolbar colors are known.
        applyThemeColors(-1);
    }

    protected void onStart ()
    {
        // Don't forget the superclass!
        super.onStart();

        // The default play mode is re-read on every start, so a preference change made elsewhere
        // takes effect when the user returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // This bind is undone in onStop. playTrackAt can also bind, and the two flags keep the
        // binds from overlapping.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here and in every play intent from onClick, so the service is
            // always asked for the same player kind by this screen.
            intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. cacheConnection sets cacheBound when it
        // connects, and onStop unbinds only when that flag is set.
        bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up a BroadcastReceiver to listen for audio service
        // completions, interruptions, errors, and other events.
        if(audioReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, giving one registration per start/stop cycle.
            IntentFilter intentFilter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        // BroadcastReceiver for ringtone/etc. setting background service responses
        if(ringtoneReceiver == null)
        {
            // SetRingtoneService answers on these two actions once it has set a sound or failed
            // to.
            IntentFilter intentFilter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // BroadcastReceiver to listen for playlist manager service (un)successful runs
        if(playlistReceiver == null)
        {
            // Results of LOAD, EXPAND and SAVE requests sent to the playlist manager, plus its
            // error broadcast, arrive through these actions.
            IntentFilter intentFilter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // On a first start audioService is still null here, so the bar is just disabled.
        // playerConnection calls updateSeekBar again once the service connects.
        updateSeekBar();
    }

    protected void onResume ()
    {
        super.onResume();
    }

    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything written here is read back in onCreate under the same keys. The superclass call
     * comes first so the view hierarchy state is saved too.
     */
    public void onSaveInstanceState (Bundle state)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(state);

        // If track info is being fetched, save the item that task is
        // working on, so the dialog can restart it after the restart.
        if(pendingInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingInfoItem);

        // Save other state that may have changed.
        // These are used by onCreate() to restore state.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the details dialog is visible. Otherwise the key
        // is absent and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            // If the "Track Info" dialog is visible,
            // save the current scrollY so we can restore that too.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null)
            {
                int sv_y = sv.getScrollY();
                trackInfoScrollY = sv_y;
                state.putInt("TrackInfoScrollY",sv_y);
            }
        }

        state.putString("TrackInfoTitle",trackInfoTitle);
        state.putString("TrackInfoAlbum",trackInfoAlbum);
        state.putString("TrackInfoArtist",trackInfoArtist);
        state.putString("TrackInfoYear",trackInfoYear);
        state.putString("TrackInfoShoutcast",trackInfoShoutcast);
        state.putString("TrackInfoDescription",trackInfoDescription);
        // refreshPending is saved under this older key name, and onCreate reads the same name
        // back.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * The visible row and current track go to preferences on every pause, so
     * refreshPlaylistAdapter can scroll back after any interruption, not just a stop.
     */
    protected void onPause ()
    {
        // Don't forget the superclass!
        super.onPause();

        // Save the scroll position and playlist state.
        savePlaylistState();

        // If we were doing a config change (ie. orientation
        // change), clear out the config-changing flag.
        configChanging = false;
    }

    /**
     * The steps run in this order: save the list, cancel the cleanup task, unbind both services,
     * unregister receivers, then drop cached views and the spinner.
     */
    protected void onStop()
    {
        // Always call the superclass method first
        super.onStop();

        // If the current playlist can have dynamic items
        // added to it and isn't being saved or expanded, write the
        // playlist to disk so we save what we've learned.
        if(playlistExpandable
                && !Audio243497_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so a second save is not queued
            // against a list still being written.
            savePlaylist();
        }

        // Stop cache cleanup in case we're still working on it
        if(cacheCleanupTask != null)
        {
            // The cleanup loop checks isCancelled once per track, so it stops at the next track
            // boundary, and onPostExecute skips the adapter refresh.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if(serviceBound)
        {
            // Clearing bindRequested along with serviceBound lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio-related receivers
        if(audioReceiver != null)
        {
            // Receivers go away with the bindings, so no broadcast reaches the UI while the screen
            // is stopped.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist-related objects
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes later code look the views up again. progressUpdater and
        // updateSeekBar also stop touching a bar that may belong to a torn-down layout.
        titleView = null;
        seekBar = null;

        // Stop keeping the refresh icon on the action bar animated
        hideRefreshSpinner();

    }

    /**
     * Runs before onStart when coming back from stopped. A list the manager last left EXPANDED is
     * expanded again, a SAVED one is reloaded if no older than one day, and any other status does
     * nothing.
     */
    protected void onRestart()
    {
        // Always call the superclass method first
        super.onRestart();

        // If the playlist can expand, load
        // or expand the existing list, as appropriate.
        //
        if(playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus pmStatus = Audio243497_PlaylistManager.readStatus(this);
            if(pmStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(pmStatus == PlaylistStatus.SAVED)
            {
                // There is a saved playlist, so load it with a max age of one day.
                startPlaylistLoad(86400000L);
            }
        }

    }

    /**
     * The saved-state bundle was already written before this runs, so clearing pendingInfoItem
     * here does not lose a fetch that recreation should resume.
     */
    protected void onDestroy ()
    {
        super.onDestroy();

        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // Only the reference is dropped; the binding itself was released in onStop.
        audioService = null;
        if(blinkHelper != null)
            blinkHelper.stop();
    }

    protected void onUserLeaveHint ()
    {
    }

    /**
     * configChanging is set here and cleared in onPause; nothing shown reads it.
     */
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Note that we're in the middle of a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //=========================================================
    // AndromoActivity overrides
    //=========================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returned from the write-settings screen
        if(requestCode == 50)
        {
            // The settings screen's result code is not consulted. Permission is read directly, and
            // when granted the stored type and position continue into the storage permission step.
            if(canWriteSettings())
            {
                // Verify that we have an outstanding operation ready to be completed
                if(pendingPermissionType != -1  && pendingPermissionCode != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionCode);
            }
            else
            {
                // The user came back without granting write-settings access, so the pending
                // request is abandoned.
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The requestCode is the permission type sent by requestStoragePermission, and the track
     * position comes from pendingPermissionCode. An empty grantResults, as with an interrupted
     * request, counts as a denial and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs for every code, including those passed to the superclass, so no grant can later act
        // on an old position.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Parent screen class names come from a string array resource, not from code.
     */
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio243497_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * audio_main holds every view this class looks up: the music_controls stub, the recycler, the
     * seek bar, the time labels and the ad container.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no valid swatch color. The controls background then keeps its previous color, but
     * the controls are still re-tinted.
     */
    protected void onToolbarSwatchReady(int defaultColor, int secondaryColor)
    {
        // A valid default color becomes the controls background;
        // the secondary color is used to tint the controls.
        if (defaultColor != -1)
        {
            themeColor = defaultColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls!=null)
                controls.setBackgroundColor(themeColor);

        }

        // secondaryColor may itself be -1, in which case applyThemeColors falls back to the
        // toolbar theme's text color.
        applyThemeColors(secondaryColor);
    }

    /**
     * Dialogs 2 and 3 are managed dialogs. Each is created here once, re-prepared in
     * onPrepareDialog every time showDialog runs, and built afresh only after removeDialog
     * discards the cached instance.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch(id)
        {
            case 3:
                // Indeterminate because the metadata tasks report no progress, only a final
                // result.
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Backing out of the progress dialog cancels the fetch and forgets the item, so a
                // later recreation does not restart it. removeDialog makes the next showDialog(3)
                // build a fresh dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // The user backed out of the Getting Info
                        // dialog, so cancel the task too.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Use a LayoutInflater to get an instance of our layout
                // that we can configure with the current track's info.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its text
                // views and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Construct a dialog that shows the view we just created
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not filled
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                // Any other id is left to the superclass.
                result = super.onCreateDialog(id);
        }

        return result;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Make sure we always call the superclass first
        super.onPrepareDialog(id, dialog);

        // Dialog 2 only displays values already gathered by showTrackInfo or restored from the
        // bundle; no work starts here.
        if(id == 2)
        {
            // Prepare the Track Info dialog that is about to get shown.
            // Since this dialog's view was created using a LayoutInflater,
            // we use findViewById() on that view to get at the controls.
            if(showingTrackInfo && trackInfoView != null)
            {
                // Each optional section follows the same rule: heading, divider line and text are
                // all shown when the value is non-empty, and all set to GONE otherwise.
                TextView tv;

                // Set the track title
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    // An empty title still leaves the row visible, showing a placeholder string
                    // instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                // Fill in the track artist and hide if there is no artist.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                // showTrackInfo sets artist, album and year to empty strings, so after it these
                // three sections are hidden.
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(header != null)
                        header.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                        header.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Fill in the track album and hide if there is no album.
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(header != null)
                        header.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                        header.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Fill in the track year and hide if there is no year.
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(header != null)
                        header.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                        header.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Fill in the shoutcast status info or hide it if there isn't any.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(header != null)
                        header.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                        header.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Fill in the track description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(header != null)
                        header.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the
                        // view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling before the dialog's content is laid out would have no effect,
                        // so the saved offset is applied in a posted runnable. The offset is only
                        // restored when a description section exists to scroll.
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(header != null)
                        header.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Prepare the "getting track info" dialog that is to be
            // shown. Relies on pendingInfoItem being set before the
            // dialog gets shown.
            final AudioItem infoItem = pendingInfoItem;
            // If pendingInfoItem is null, as after a cancel, no fetch starts and the dialog is
            // removed instead.
            if(infoItem != null)
            {
                // Live streams get station metadata through MetadataFetchTask. Other items read
                // tags from a packaged asset or from their URL.
                if(infoItem.source.isLiveStream())
                {
                    // Live stream: fetch its metadata unless the URL matches the last bad one
                    if(isNewHtml(infoItem.uri))
                    {
                        // The task itself is kept in infoTask so the cancel listener and onDestroy
                        // can stop it.
                        pendingInfoItem = infoItem;

                        TrackInfoTask.Listener streamConsumer = new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(final TrackMetadata result)
                            {
                                // showTrackInfo posts its UI work through handler, so the listener
                                // may be called on any thread.
                                showTrackInfo(infoItem, result);
                            }
                        };

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamConsumer);

                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {infoItem.uri});
                    }
                    else
                    {
                        // A stream URI equal to lastBadHtml skips the network and shows the dialog
                        // with empty metadata.
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = infoItem;

                    TrackInfoTask.Listener taskConsumer = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(final TrackMetadata trackInfo)
                        {
                            showTrackInfo(infoItem, trackInfo);
                        }
                    };

                    // Non-asset items are read from their URI exactly as stored. Only assets get
                    // the folder prefix below.
                    String path = infoItem.uri;

                    if(infoItem.isAsset())
                    {
                        // Read the metadata from the packaged asset
                        AssetMetadataTask fileTask = new AssetMetadataTask(taskConsumer);
                        // Assigned before openFd so the catch block can clear it if opening fails.
                        infoTask = fileTask;
                        try
                        {
                            // With folder "music" and URI "a.mp3" the asset path becomes
                            // "music/a.mp3". A null or empty folder leaves the URI unchanged.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                path = folder + "/" + infoItem.uri;

                            // getAssets().openFd throws IOException when no asset exists at that
                            // path, which leads to the fallback below.
                            fileTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch(IOException exc)
                        {
                            // On failure the dialog still appears, showing only the item's own
                            // title and description.
                            exc.printStackTrace();

                            // Task is no longer executing
                            infoTask = null;
                            pendingInfoItem = null;

                            // The fallback is posted so the details dialog opens after the current
                            // prepare call for dialog 3 returns.
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Read the metadata from the track's URL
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(taskConsumer);

                        // The task is stored before it starts so a cancel arriving while it runs
                        // can reach it.
                        infoTask = fileTask;
                        fileTask.execute(new String[] {path});
                    }
                }
            }
            else if(handler != null)
            {
                // Posted so the dialog is removed after the showDialog call that triggered this
                // prepare has finished.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called from task listeners or the asset fallback. The task fields are cleared first so that
     * onSaveInstanceState no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem infoItem, final TrackMetadata metadata)
    {
        // Task is no longer executing
        infoTask = null;
        pendingInfoItem = null;

        // Every dialog and field update happens in the posted runnable, on the handler's thread.
        if(handler != null)
        {
            // Fill in the dialog's data and show it on the primary thread.
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is discarded, not just dismissed, so the next fetch
                    // builds it fresh.
                    removeDialog(3);

                    // If we got a track info result...
                    if(metadata != null && metadata != TrackMetadata.empty())
                    {
                        // ...use information from the result for this dialog.
                        String newline = System.getProperty("line.separator");
                        // With item title "Radio One" and song "Song A", the title becomes "Radio
                        // One", a blank line, then "Song A". An empty song title leaves only the
                        // item title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? infoItem.title + newline + newline + metadata.getSongTitle() : infoItem.title;
                        // Builds five lines: online or offline from onlineStatus (non-zero is
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast =
                            (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // ...otherwise show only the item's own title.
                        trackInfoTitle = infoItem.title;
                        // An empty string hides the stream-status section of the dialog.
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the fetched
                    // metadata.
                    trackInfoDescription = infoItem.description;

                    // A newly fetched dialog starts at the top. Only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the fields only when it is set.
                    showDialog(2);

                    isNewHtml(infoItem.uri);
                }
            });
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds share, stop, refresh, the shuffle and repeat submenus and
        // go-to-current-track; share and refresh are then kept or removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If this Activity should be showing the "Share" menu item,
        // always show it as an action with its icon.
        if(shareMenuVisible)
        {
            // The share action is forced onto the toolbar with its own icon whenever it is visible
            // at all.
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If the playlist for this activity can have dynamic entries
        // added, show the action bar icon for manually refreshing the
        // playlist contents; otherwise remove it from the action bar.
        if(needRefreshAction)
        {
            // Keeping the item lets showRefreshSpinner and hideRefreshSpinner expand or collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if(refreshPending)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            // Without a refresh action the item reference is cleared, so the spinner helpers just
            // record refreshPending.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Check the radio items that match the current shuffle and repeat modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Runs every time the menu opens, so the checked radio items always follow the saved modes
        // and not the last click.
        if(shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(itemId);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null)
            {
                int itemId;

                Playlist.RepeatMode mode = getRepeatMode();
                // A mode outside the three known values checks "off".
                switch(mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = repeatSubMenu.findItem(itemId);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // Items that leave handled false go to the superclass, as the return statement shows.
        switch(item.getItemId())
        {
            case R.id.share:

                // The share text is built from the best available source: the service's
                // now-playing text and remote URI, then the list's current item, then a generic
                // line with the app name.
                String message = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder counts as no title, so it is never shared as if
                    // it were a song name.
                    if(trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track)))
                    {
                    }
                    else
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    // Only remote tracks add their URI, appended after a space when a title line
                    // already exists.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.isRemote())
                    {
                        if(message.length() > 0)
                            message += " ";
                        message += currentTrack.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service has no track but the shown list has a current index.
                    // buildTrackLabel wraps the label in the listening-to text.
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // If we didn't get anything, create a generic message.
                if(message.length() == 0)
                {
                    // Covers the case where neither the service nor the list yields any text.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Fire up the share-intent!
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // A plain ACTION_SEND intent is started directly, without a chooser.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:

                if(audioService != null)
                {
                    // The stop action string comes from the service, and the intent targets the
                    // service's own class.
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:

                // The scroll position and current track are saved before expanding, so
                // refreshPlaylistAdapter can scroll back when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                // The shuffle items leave handled false, so after changing the mode the item also
                // reaches the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat items are consumed only when a list exists; otherwise the superclass gets
                // them.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item always shows the "no current track" toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:

                // Not handled (probably an activity nav-related item)
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    //===========================================
    // View.OnClickListener Implementation
    //===========================================
    public void onClick(View view)
    {
        // Play hands the service this screen's list first. Previous and next go through the
        // service only when it already plays this list, and otherwise just move the shown
        // selection.
        if(view != null)
        {
            // Where did the click come from?
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                // If we have an AudioService connected,
                // tell it to start playing audio stream.
                if(audioService != null)
                {
                    // Setting the playlist before the play intent makes the service play this
                    // screen's list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null
                        , this, audioService.getClass());
                    // Without a list the index falls back to 0. A list with no current index would
                    // send its own -1.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", currentIndex);
                    audioIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                // If we have an AudioService running, tell it to pause.
                if(audioService != null)
                {
                    String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.stop)
            {
                // If we have an AudioService, tell it to stop playback.
                if(audioService != null)
                {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev)
            {
                // If the current playlist is in use by the AudioService, ask
                // it to move back; otherwise, we'll simply move the
                // selection back and sync the UI; no playback occurs.
                if(isPlayingCurrentPlaylist())
                {
                    // The service moves the track. The list UI updates later through STATE_CHANGED
                    // broadcasts.
                    String action = audioService.getPreviousAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    // Just change the list's current index, and adjust the adapter
                    // to show the new track selection.
                    playlist.previous();
                    // No playback happens here; only the highlighted row moves.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // No active playlist; show a message.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next)
            {
                // If the current playlist is in use by the AudioService, ask
                // it to move forward; otherwise, we'll simply move
                // the selection forward and sync the UI; no playback occurs.
                if(isPlayingCurrentPlaylist())
                {
                    // Next in the service follows its own shuffle and repeat settings.
                    String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    // Just change the list's current index, and adjust the adapter
                    // to show the new track selection.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // No active playlist; show a message.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle on/off
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycle thru the possible repeat mode values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //==================================================
    // PlaylistItemListener Implementation
    //==================================================
    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if(position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //===================================================================
    // ContextMenuCreator Implementation
    //===================================================================
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position)
    {
        // The group id carries the action and the item id the track position;
        // onContextItemSelected reads both back. Groups are 6 for track info, 1 for ringtone (only
        // with telephony), 2 for notification sound, 3 for alarm sound, 4 for share and 11-19 for the player and cache. Positions
        // outside the playlist get no entries.
        if(playlist != null && playlist.isValidIndex(position))
        {
            // If the item is null, we show a generic header
            // title instead of the track's title.
            AudioItem item = playlist.getItem(position);
            // The track-info entry is added only when the position maps to an actual item.
            if(item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add item(s) to the menu, depending on what's enabled
            if(ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            // Notification, alarm and share entries depend only on their flags. The ringtone entry
            // also needs telephony.
            if(notificationMenuEnabled)
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            // The cache and player entries are added for every valid position;
            // onContextItemSelected checks downloadability and player state when one is chosen.
            contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_queue_download);
            contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_remove_from_queue);
            contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
            contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
            contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        }
    }

    //===============================================
    // ContextMenu Support Methods
    //===============================================
    public boolean onContextItemSelected(MenuItem item)
    {
        // Group IDs select the action and item IDs carry the track position set in
        // onCreateContextMenu.
        boolean handled = false;

        // The group ID selects the action; the item ID is the track position.
        int itemId = item.getItemId();
        // Entries with no position id go straight to the superclass.
        if(itemId == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            switch(item.getGroupId())
            {
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        // Example chain: without write-settings access the user is asked to open
                        // the settings page. On return, onActivityResult calls
                        // requestStoragePermission, which asks for storage and finishes in
                        // onRequestPermissionsResult with setRingtoneFromItem.
                        if(canWriteSettings())
                            requestStoragePermission(PERMISSION_SET_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, itemId);
                    }

                    handled = true;
                    break;

                case 2:
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                    }

                    handled = true;
                    break;

                case 3:
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(PERMISSION_SET_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, itemId);
                    }

                    handled = true;
                    break;

                case 4:
                    if(shareMenuEnabled)
                    {
                        // Get the AudioItem represented by the contextual menu.
                        Intent shareIntent = null;
                        // A missing list or item shows an error toast, and then no intent is
                        // started.
                        if(playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if(shareItem != null)
                            {
                                // The label already contains the listening-to wording; the
                                // app-name line is used only if it comes back empty.
                                String shareMessage = buildTrackLabel(shareItem);
                                if(shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The intent gets set if everything we need was present
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }

                    handled = true;
                    break;

                case 6:
                    if(playlist != null)
                    {
                        // Remember the item we wish to get information about, and
                        // then display the modal progress dialog.
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            item2.source.isLiveStream();

                            // pendingInfoItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to choose and start the metadata task.
                            pendingInfoItem = item2;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;

                case 11:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            // Non-downloadable items and live streams are silently skipped.
                            if(item2.isDownloadable() && !item2.source.isLiveStream())
                            {
                                // When bound, the service is called directly with autoplay (the
                                // last argument) true. Otherwise the DOWNLOAD intent carries the
                                // same wish through its AUTOPLAY extra.
                                if(cacheService != null)
                                {
                                    cacheService.enqueueDownload(item2.uri, false,true);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12:
                    // Same as download-and-play, but autoplay is false in both the direct call and
                    // the intent.
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            if(item2.isDownloadable() && !item2.source.isLiveStream())
                            {
                                if(cacheService != null)
                                {
                                    cacheService.enqueueDownload(item2.uri, false, false);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:
                    if(playlist != null)
                    {
                        // Cancelling a queued download needs the bound service; there is no intent
                        // fallback here.
                        if(cacheService != null)
                        {
                            AudioItem item2 = playlist.getItem(itemId);
                            if(item2 != null)
                            {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 19:
                    if(playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null)
                        {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            if(cacheService != null)
                            {
                                cacheService.deleteCache(item2.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 14:
                    // Streaming and playing both go through playTrackAt, which sets the index,
                    // hands the list to the service and starts it.
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track. For other rows the entry does nothing.
                    if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Autoplay is turned off so the service does not continue on its own after
                        // this request.
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }

                    handled = true;
                    break;

                case 17:
                    if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }

                    handled = true;
                    break;

                case 18:
                    // Rewind needs a connected player and a list, even when only the cache value
                    // would change.
                    if(audioService != null && playlist != null)
                    {
                        boolean listUpdated;
                        // For the service's current track, rewind seeks to 0 and stores 0 for the
                        // track in the cache. For another track only the cache value is reset, and
                        // only when the cache service is bound.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            // Move the service's current track back to its start
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(cacheService != null)
                            {
                                String cancelUrl = playlist.getUri(itemId);
                                cacheService.setValue(cancelUrl, 0);
                            }

                            listUpdated = true;
                        }
                        else if(cacheService != null)
                        {
                            String cancelUrl = playlist.getUri(itemId);
                            cacheService.setValue(cancelUrl, 0);
                            listUpdated = true;
                        }
                        else
                        {
                            // Nothing changed, so the adapter is not refreshed.
                            listUpdated = false;
                        }

                        // If we updated anything, tell the adapter...
                        if(listUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                default:

                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    //===================================================
    // BroadcastReceiver Derivative Classes
    //===================================================
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        /**
         * Both ringtone-service results are received while started and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do once the ringtone is set
            }
            else if("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies the lists produced by the playlist manager: a loaded list replaces the shown one and
     * is saved back, a failed load triggers an expand, and an expanded list replaces the shown one
     * and stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The test below runs against the old list, before it is replaced. The service keeps
            // its list only when it plays a different, non-null one.
            boolean serviceUsesPlaylist = true;
            String action = intent.getAction();
            if("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the list to the service if it has none or already plays this one
                if(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    serviceUsesPlaylist = false;

                // The user's saved modes are read first and then forced onto the new list, so a
                // loaded list never overrides the indicators.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not
                // through the broadcast's extras.
                Playlist loadedPlaylist = Audio243497_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if(serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }

                    // The service may have been showing this list already, so the bar and blinking
                    // are refreshed for its state.
                    updateSeekBar();
                    if(audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if(blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the tracks are rebuilt and expanded from
                // resources.
                expandPlaylist();
            }
            else if("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded list, checked against the list before replacement.
                if(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    serviceUsesPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // No save is requested on this path; expandPlaylist already asked the manager to
                // save after expanding.
                Playlist expandedPlaylist = Audio243497_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }

                // The spinner stops even when no expanded list was available.
                hideRefreshSpinner();
            }
            else if("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant.
                String status = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // Only an expansion error has a visible effect, stopping the spinner. Other
                    // error statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service plays this screen's list, so events for
     * another list never change these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist())
            {
                if("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action))
                {
                    // valueOf turns the state name into a PlayerState constant.
                    String currentStateName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(currentStateName);
                    switch(currentState)
                    {
                        case Stopped:

                            // The bar may not have been looked up yet when a stop arrives, so it
                            // is fetched here first.
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            // Stopped shows the play button, halts blinking and leaves the time
                            // label visible.
                            updatePlayPauseButtons(false);
                            if(blinkHelper != null)
                            {
                                if(currentTimeView != null)
                                {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // If a track was showing in the status text, clear it;
                            // the service has stopped.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Preparing:

                            // Update the title, since we should have a proper source now
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Preparing already shows the pause button, so the user can interrupt
                            // a slow start.
                            updatePlayPauseButtons(true);
                            if(blinkHelper != null)
                            {
                                if(currentTimeView != null)
                                {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:

                            // Make sure the seek bar and other UI elements are ready to become active
                            updateSeekBar();
                            // updateSeekBar has set the new duration and restarted the
                            // once-a-second progress updates before the buttons change.
                            updatePlayPauseButtons(true);

                            if(blinkHelper != null)
                            {
                                if(currentTimeView != null)
                                {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:

                            // Paused shows play again and starts blinking the time to signal the
                            // pause.
                            updatePlayPauseButtons(false);

                            if(blinkHelper != null)
                                blinkHelper.start();
                            break;

                        default:
                            break;
                    }

                    // Every state change refreshes all rows, so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the "no track" placeholder. With the player stopped, a
                    // real title is replaced by an empty string, which clears the title.
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else
                    {
                        // If we get this broadcast while stopped and a track
                        // was showing, clear the text instead.
                        if(audioService != null && audioService.getState()
                            == AudioService.PlayerState.Stopped)
                        {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes
                }
                else if("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action))
                {
                    // Errors show in the title line. A broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts are not acted on here
        }
    }

    //================================
    // ServiceConnection Derivatives
    //================================
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Syncs the screen with the player: seek bar and buttons, blinking if paused, then the
        // list. An empty service gets this list, a service on the same list lends its object so
        // both share one current index, and a service on a different list is left alone.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service; get() returns the service instance used
            // from here on.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Set up the seek bar and the play/pause buttons
            // based on the service's playback state.
            updateSeekBar();

            // If the player is paused, blink the current time.
            AudioService.PlayerState promisedState = audioService.getState();
            // Reconnecting to a paused player resumes the blinking time display.
            if(promisedState == AudioService.PlayerState.Paused)
            {
                if(blinkHelper != null)
                    blinkHelper.start();
            }

            //See if the playlist and service are initialized yet
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty list in the service counts the same as none. The service takes this one
                // without starting playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // We have no playlist in the service; load this one into it.
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // The service already plays this list, so use its
                        // playlist object to stay in sync.
                        //
                        playlist = servicePlaylist;
                        // From here on the screen and the service share one list object, so index
                        // changes in either one are seen by both.
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }

                // If playback of the first track was requested before
                // the service was bound, start it now.
                if(startPending)
                {
                    // A start requested before the service connected plays the first track now,
                    // once.
                    playTrackAt(0);
                    startPending = false;
                }
            }

            // Indicators are redrawn from the saved modes even when no list exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection loads the saved cache state and then starts a fresh cleanup pass over the
     * current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Load the last-saved cache state into the service
            cacheService.requestCache("Audio243497_cache.dat");
            // The task is handed the activity through a field and reads its list and services from
            // its background thread.
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.activity = Audio243497.this;
            cacheCleanupTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    //================================
    // Misc. Listeners and Handlers
    //================================
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Set before execute, so doInBackground never sees it unset.
         */
        Audio243497 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // True when any cache flag or state changed. onPostExecute then refreshes the list
            // once instead of per item.
            boolean changeResult = false;
            // Without a list or a connected cache service nothing is checked and the result is
            // false.
            if(activity.playlist != null)
            {
                if(activity.cacheService != null)
                {
                    // A cached entry keeps its cached flag only when the cache setting is on and
                    // its file still exists. With the setting off, the flag of every cached entry
                    // is cleared.
                    boolean autoRemove = CacheSettings.isCacheEnabled();
                    boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                    if(activity.audioService != null)
                    {
                        boolean playingThisAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // The empty item stands in when the service plays another list, so
                        // playingThisAudio gates every use of it below.
                        AudioItem playingItem = playingThisAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int trackCount = activity.playlist.size();
                        for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                        {
                            // Checked once per track, so cancelling in onStop ends the pass at the
                            // next track.
                            if(isCancelled())
                                break;

                            AudioItem item = activity.playlist.getItem(trackIndex);
                            if(item != null)
                            {
                                String url = item.uri;
                                boolean itemIsPlayingItem = item.isSameAs(playingItem);
                                // Playlist tracks unknown to the cache service are never added.
                                // Only the player-state update below can touch them.
                                if(activity.cacheService.hasItem(url))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.cached)
                                    {
                                        // An empty or null URL also counts as a missing file, so
                                        // its cached flag is cleared.
                                        boolean exists = autoRemove && activity.cacheService != null
                                                && url != null && url.length() > 0
                                                && new File(activity.cacheService.getFilePath(url)).exists();
                                        if (!exists)
                                        {
                                            activity.cacheService.setFlag(url, false);
                                            changeResult = true;
                                        }
                                    }

                                    CacheItem.CacheState itemCacheState = cacheItem.state;
                                    // With automatic download on, entries still QUEUED are
                                    // submitted again, unless they cannot be downloaded or are
                                    // live streams.
                                    if(autoCache && itemCacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if(item.isDownloadable() && !item.source.isLiveStream())
                                        {
                                            activity.cacheService.enqueueDownload(item.uri, false,false);
                                        }
                                    }
                                    else if(itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // If the item is playing or streaming, but the current track
                                        // isn't the same as the item being checked, stop the item.
                                        if(!playingThisAudio || !itemIsPlayingItem)
                                        {
                                            // A PLAYING or STREAMING mark on an entry the player
                                            // is not on is reset to STOPPED.
                                            activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changeResult = true;
                                        }
                                    }
                                }

                                // The current track's entry is set to STREAMING or PLAYING while
                                // playing, or PAUSED while paused. When stopped it is left as it
                                // is.
                                if(playingThisAudio && itemIsPlayingItem)
                                {
                                    // If the current track is the same as the item being
                                    // checked, update the item's cached state to either
                                    // PLAYING, STREAMING, or PAUSED, depending on the player.
                                    if(activity.audioService.isPlaying())
                                    {
                                        if(activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                            changeResult = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                            changeResult = true;
                                        }
                                    }
                                    else if(activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changeResult = true;
                                    }
                                }
                            }
                        }
                    }
                    else    // the audio service isn't bound
                    {
                        // Without a player only the cached-file check runs. Play states are left
                        // alone.
                        int trackCount = activity.playlist.size();
                        for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
                        {
                            if(isCancelled())
                                break;

                            AudioItem item = activity.playlist.getItem(trackIndex);
                            if(item != null)
                            {
                                String url = item.uri;
                                if (activity.cacheService.hasItem(url))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.cached)
                                    {
                                        boolean exists = autoRemove && activity.cacheService != null
                                                && url != null && url.length() > 0
                                                && new File(activity.cacheService.getFilePath(url)).exists();
                                        if (!exists)
                                        {
                                            activity.cacheService.setFlag(url, false);
                                            changeResult = true;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is a raw AsyncTask working on Objects.
            return new Boolean(changeResult);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task may finish after onStop, so the adapter is not touched then.
            if(isCancelled())
                return;

            boolean changeResult = (Boolean)result;
            if(changeResult)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    //===============================================
    // Private Support Methods
    //===============================================
    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the display name used in error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void showConfirmDialog(String message
        , DialogInterface.OnClickListener onClickListener
        , DialogInterface.OnCancelListener onCancelListener)
    {
        // The one click listener serves both buttons and tells them apart by the button argument.
        // Backing out of the dialog reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(Audio243497.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must run before
     * startService. A PLAYLIST_SAVED broadcast reports back later.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.SAVE", null, this, Audio243497_PlaylistManager.class);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243497_playlist.json");

        Audio243497_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so the check counts as passed.
        if(Build.VERSION.SDK_INT >=23)
            result = Settings.System.canWrite(this);

        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
        // counts as no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the type and position first, then offers to open the system's write-settings page for
     * this app. Request code 50 brings the user back to onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int code)
    {
        pendingPermissionType = type;
        pendingPermissionCode = code;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int buttonType)
            {
                // Only the positive button keeps the pending request; negative and any other
                // button clear it.
                switch(buttonType)
                {
                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                        // The result arrives in onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;

                    default:

                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };

        // Backing out of the dialog clears the pending request like the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Stores the type and position, then either sets the sound now (storage already granted),
     * explains and then asks, or asks directly. A request sent to the system returns through
     * onRequestPermissionsResult with the type as its code.
     */
    private void requestStoragePermission(int type, int code)
    {
        pendingPermissionType = type;
        pendingPermissionCode = code;

        // Check whether we have permission to use external storage. If not,
        // request it; if so, set the sound right away.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this
            , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, a confirm dialog goes first; only its OK button
            // sends the actual permission request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonType)
                    {
                        switch(buttonType)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // pendingPermissionType equals type here, so the request code maps
                                // back to the same sound type.
                                ActivityCompat.requestPermissions(Audio243497.this
                                    , new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingPermissionType);
                                break;

                            default:

                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // The pending fields stay set here, because onRequestPermissionsResult reads the
                // position and then clears them.
                ActivityCompat.requestPermissions(this, new String[]
                    {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type);

            }
        }
        else    // we already have granted storage access
        {
            // A type outside the three constants sets nothing but still clears the pending
            // request.
            switch(type)
            {
                case PERMISSION_SET_RINGTONE:

                    setRingtoneFromItem(code, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND:

                    setRingtoneFromItem(code, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND:

                    setRingtoneFromItem(code, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid, the
     * item is not a live stream, and telephony exists for a ringtone. Each failure shows its own
     * toast; success hands the item to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int itemPosition, final int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                // An out-of-range position yields null and gets the "could not get item" toast,
                // without calling getItem.
                AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
                if(item != null)
                {
                    // We have an item to modify
                    boolean allow = !item.source.isLiveStream();
                    if(allow)
                    {
                        // Notification and alarm sounds can still be set without telephony; only
                        // the ringtone type needs it.
                        if(!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE)
                        {
                            // No telephony service available
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the list's folder and the sound type travel as extras. The
                            // service answers through the actions SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // We don't have a valid item for the position
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // We don't have a valid playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage isn't mounted
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            // Both toasts name the sound type through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        Playlist currentPlaylist = playlist;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // False when no service is connected, when no list is shown, or when the service's list is
        // not the same as the shown one.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(servicePlaylist);
    }

    /**
     * Hands a newly loaded or expanded list to the player. When the service holds another list
     * matching the new one, the new list's current index is moved to the service's current track,
     * first by item, then by URI. A service playing an unrelated list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list takes the new one directly, without any index transfer.
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // The receivers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    // The service plays some other list; leave it alone
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item there is the one now playing.
                    // Otherwise the playing item is looked up in the new list, first as an item,
                    // then by URI. If nothing matches, the index is -1 and the current track stays
                    // as it was.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes over the player's state so rows and buttons show it at once.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached only when the service had no list or the new list matches it; the early
            // return above skips this for unrelated lists.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    private void hideRefreshSpinner()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared so a menu rebuilt later does not start spinning again.
        refreshPending = false;
    }

    private void showRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            // No menu item yet, so the request is kept for onCreateOptionsMenu.
            refreshPending = true;
        }
    }

    private void setTrackTitle(final String text)
    {
        // The text is stored even when no view is found, so onSaveInstanceState and the receivers
        // can still compare against it.
        statusText = text;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTime(final String value)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(final String value)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void applyThemeColors(int toolbarColor)
    {
        // A valid toolbar color becomes the active tint. With -1, the toolbar theme's text color
        // is used, and without a toolbar theme the previous selectedColor stays.
        if(toolbarColor != -1)
        {
            // Use it only if it's valid; otherwise, use the default
            selectedColor = toolbarColor;
        }
        else
        {
            // Try and get the selected color from the Theme.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }

        // normalColor starts equal to selectedColor and is dimmed below only when a toolbar theme
        // exists.
        normalColor = selectedColor;

        // Try and get the normal color from the Theme.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0)
        {
            // The inactive color is derived from the theme and the selected color, giving the off
            // state of the shuffle and repeat icons.
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), selectedColor);
        }

        // Play, pause, previous, next and the track and time texts use the active color. Only the
        // two mode indicators use the inactive one.
        ImageView controlView = (ImageView)findViewById(R.id.play);
        if(controlView != null)
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.pause);
        if(controlView != null)
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        TextView currentTrackText = (TextView)findViewById(R.id.track_title);
        if(currentTrackText != null)
            currentTrackText.setTextColor(selectedColor);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null)
            currentTimeTextView.setTextColor(selectedColor);

        controlView = (ImageView)findViewById(R.id.prev);
        if(controlView != null)
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.next);
        if(controlView != null)
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(controlView != null)
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView)findViewById(R.id.indicator_repeat);
        if(controlView != null)
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null)
            totalTimeTextView.setTextColor(selectedColor);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved list is
     * usable, and PlaylistManagerReceiver acts on either.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Send the "load the playlist" service intent
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.LOAD", null, this, Audio243497_PlaylistManager.class);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243497_playlist.json");
        // The file name matches the one used by savePlaylist and expandPlaylist, so loads read
        // what saves wrote.
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistState()
    {
        // Nothing is saved before onCreate has set up the layout manager.
        if(layoutManager != null)
        {
            // Store away the current scroll position and selected track,
            // so that we can return to that location.
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example during a scroll over tall rows, row 0 is
            // stored.
            if(currentTrack == -1)
                currentTrack = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", currentTrack);

                    if(playlist != null)
                    {
                        // The player state and current track are written here, but only listIndex
                        // is read back in refreshPlaylistAdapter.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // stops.
                    editor.commit();
                }
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Read the saved mode; fall back to the playlist,
        // the service or the default.
        Playlist.ShuffleMode result = null;

        // Stored under PLAYLIST_MODE with SEQUENTIAL as the default name. An unrecognized stored
        // name makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        // getString with a default and valueOf never yield null, so the fallback chain runs only
        // when no preferences object is returned.
        if(result == null)
        {
            if(playlist != null)
                result = playlist.shuffleMode;
            else if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Read the saved mode; fall back to the playlist,
        // the service or the default.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Stored under REPEAT_MODE with OFF as default. The same non-null rule as for the
            // shuffle mode applies to the fallback below.
            result = Playlist.RepeatMode.valueOf(name);
        }

        if(result == null)
        {
            if(playlist != null)
                result = playlist.repeatMode;
            else if(audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * The list's index changes even when nothing can play. Playback starts only when the adapter
     * has an item at that position and a service is connected.
     */
    private void playTrackAt(final int position)
    {
        // Make the specified track the playlist's current one.
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a screen without an adapter plays nothing.
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
        if(item != null)
        {
            if(audioService != null)
            {
                // Now, update the service's playlist, and start playing
                // the current playlist's current track.
                audioService.setPlaylist(playlist);
                // Flags are reset and autoplay turned off before the play intent, so this explicit
                // request starts playback.
                audioService.playbackFlags = 0;
                audioService.setAutoPlay(false);

                // Now start playing!
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                // The chosen position travels as the track index.
                playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Look the title view up again.
                titleView = null;

                // Bind the service if we're not already bound, so we can get UI updates.
                if(!serviceBound)
                {
                    bindRequested = true;
                    // The play intent doubles as the bind intent. Once connected,
                    // onServiceConnected refreshes the seek bar.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void refreshPlaylistAdapter()
    {
        if(recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once with this activity in all three listener roles. Later
            // calls only swap its list.
            if(adapter == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243497);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter pa = (PlaylistAdapter)adapter;
                if(pa != null)
                    pa.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                // Scrolls back to the row saved by savePlaylistState, or to row 0 when nothing was
                // saved.
                int item = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(item);
            }

            if(startPending && playlist != null && audioService != null)
            {
                // Start the first track when the service is stopped, or
                // when it is paused on a different playlist.
                //
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsSame = playlist.isSameAs(servicePlaylist);
                boolean servicePlaylistIsStopped = audioService.isStopped();
                boolean servicePlaylistIsPaused = audioService.isPaused();
                // A pending start plays the first track when the service is stopped, or when it is
                // paused on another list. The flag is cleared either way.
                if( servicePlaylistIsStopped
                    || (servicePlaylistIsPaused && !servicePlaylistIsSame) )
                {
                    playTrackAt(0);
                }

                startPending = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // Ask the playlist manager to build and expand the playlist in the background.
        Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243497.PlaylistManager.action.EXPAND", null
            , getApplicationContext(), Audio243497_PlaylistManager.class);

        // The manager is given a freshly built list carrying this screen's id and saved modes. It
        // fills the tracks from the resource arrays passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio243497/playlist_722271_591227_243497";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio243497_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the data file resource IDs to be parsed in order to get the initial
        // track listing for this playlist, and the filename to write when saving
        // the expanded list.
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243497_track_files);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243497_track_titles);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243497_track_descriptions);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243497_track_types);
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243497_playlist.json");
        // Saving after the expand means the EXPANDED receiver branch does not need to request a
        // save itself.
        intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  // DO save the expanded playlist
        startService(intent);

        // Show the progress indicator until the manager reports back.
        showRefreshSpinner();
    }

    private void updateSeekBar()
    {
        // Set up the seek bar to show playback progress, and
        // update the current and total time views.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is looked up again on every call because onStop drops the reference.
        if(seekBar != null)
        {
            // The bar is enabled only while the service plays this list; for any other list it is
            // disabled and left as it was.
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The bar's maximum is the track duration in the same units as positions, so a
                    // position maps straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // dropped, as after playTrackAt or onStop.
                    if(titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means no position yet, shown as 0 progress and 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // If we are still playing, then start
                    // the seek bar's progress counter!
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Attached on every call. Only drags by the user act, and they seek only while the
                // service still plays this list; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sliderBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sliderBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sliderBar)
                    {
                    }
                });

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not playing ANY track, or not playing THIS playlist
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this list; in every other case play is shown,
        // so one of the two is visible at any time.
        boolean doPause = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(doPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(doPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            // The shuffle icon stays the same in each mode; SHUFFLE only changes its tint to the
            // active color.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon in
            // the active color, and OFF and unknown modes use it in the inactive color.
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Apply the mode to the playlist shown by this activity.
        if(playlist != null)
        {
            // Switching to SHUFFLE reshuffles the shown list each time; switching to SEQUENTIAL
            // only changes the mode field.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Apply it to the service's playlist too; shuffle that list only
        // if it doesn't hold the same items as ours.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // A shuffle turned on when the service's list has the same order as ours also reshuffles
        // the service's list.
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Write the selected mode to our preferences.
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Saved under PLAYLIST_MODE, the key getShuffleMode reads, so the mode survives
                // restarts and drives later list builds.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass a null message and get no toast; the indicator button passes text.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service receives the mode through its setter, while the shown list's field is set
     * directly. Both stay in step even when they are different list objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Apply the mode to the service and to the playlist shown by this activity.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Write the selected mode to our preferences.
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Saved under REPEAT_MODE, the key getRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A null URI is never new. Any non-null URI other than lastBadHtml is, including any URI while
     * lastBadHtml is still null.
     */
    private boolean isNewHtml(String html)
    {
        // True if the value differs from the last bad one
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With title "Song", artist "A" and year "1999", the label is "Song (A, 1999)", and a remote
     * item adds a space and its URI. With no title, the URI alone is used. The result is always
     * wrapped in the listening-to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            // First, get the title as a label
            String label = item.title;
            if(label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and the present ones are joined with ", ".
                if(hasArtist || hasAlbum || hasYear)
                {
                    label += " (";
                    if(hasArtist)
                    {
                        label += artist;
                        if(hasAlbum)
                            label += ", " + album;
                        if(hasYear)
                            label += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        label += album;
                        if(hasYear)
                            label += ", " + year;
                    }
                    else if(hasYear)
                    {
                        label += year;
                    }
                    label += ")";
                }

                // The URI is added only for remote items that have a title; the no-title branch
                // below uses the URI alone.
                if(item.isRemote())
                {
                    if(label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else    // we have no title, so use the URL
            {
                String tempStr = item.uri;
                if(tempStr != null && tempStr.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }

            result = label;
        }

        // A null item still returns the listening-to text with an empty label, not an empty
        // string.
        return getString(R.string.listening_to, result);
    }

}
