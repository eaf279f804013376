/*
 * Runs a music player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the player in play/pause buttons, a
 * seek bar and a blinking time label. The playlist is either built at once from string-array
 * resources or, when those resources are expandable, loaded, expanded and saved in the background
 * by Audio243533_PlaylistManager, whose results arrive through PlaylistManagerReceiver and replace
 * the playlist field. Player updates come both from the bound service and from
 * AudioServiceReceiver broadcasts, which are ignored unless the service is playing this activity's
 * playlist. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * and the service playlist. Setting a track as ringtone, notification or alarm sound walks a chain
 * of write-settings and storage permissions, with the pending request held in pendingType and
 * pendingPosition until it completes or is dropped.
 */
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item
 * listener and context-menu creator, so row taps come back to onTrackSelected and long-presses to
 * onCreateContextMenu in this class.
 */
public class Audio243533 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAccentColor only while it still
     * holds -1, and it is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    private static final String AUDIO_INDEX = "Audio";

    /**
     * Derives the event name from AUDIO_INDEX: "Audio".toLowerCase() + "_event" gives
     * "audio_event".
     */
    private static String getEventName()
    {
        return AUDIO_INDEX.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_INDEX;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        final int activityTitle = R.string.Audio243533_activity_title;

        return getString(activityTitle);
    }

    /**
     * File name the playlist manager reads and writes; loadPlaylist, savePlaylist and
     * expandPlaylist all send it as the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio243533_playlist.json";
    /**
     * Used as the playlistId of both PlaylistExpanders built here, the synchronous resource build
     * in onCreate and the one handed to the manager by expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio243533/playlist_722271_591227_243533";

    /**
     * Name of the shared-preferences file that holds the repeat and shuffle modes; getRepeatMode,
     * getShuffleMode, setRepeatMode and setShuffleMode all open it with MODE_PRIVATE.
     */
    private static final String AUDIO_SETTINGS_TAG = "com.TalsaBex.TalsaBex.AudioActivity";
    private static final String REPEAT_MODE_TAG = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_TAG = "PLAYLIST_MODE";
    /**
     * Keys written by savePlaybackPosition into the activity's own preferences obtained through
     * getPreferences, which is a different file from the AUDIO_SETTINGS_TAG one.
     */
    private static final String PLAYLIST_STATE_TAG = "playerState";
    private static final String CURRENT_TRACK_TAG = "currentTrack";

    /**
     * Request code and playlist row of a set-as-sound action that is waiting on a permission; -1
     * in both means nothing is pending. They must outlive the trip through the system permission
     * prompt or the settings screen, because those callbacks only hand back a request code, never
     * the row.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private static boolean firstRun = true;

    /**
     * Static, so one reachability checker is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the activities allowed to act as this screen's parent, read from the
        // activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Overridden with an empty body, so the superclass version is not run when the user leaves
     * through the home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Created in onCreate; many methods below call recyclerView.getAdapter() without checking the
     * view itself, so they need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager delivers a
     * loaded or expanded list, and onServiceConnected may swap in the service's own instance when
     * the two are isSameAs each other.
     */
    private Playlist playlist;
    private CacheSession cacheStatus;
    /**
     * Background pass that reconciles cache records with the playlist; started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheCleanupTask cacheTask;
    protected LinearLayoutManager layoutManager;

    /**
     * Storage-permission step of the set-as-sound chain. It stores the request first so the
     * asynchronous paths can find it later. If WRITE_EXTERNAL_STORAGE is already granted it
     * applies the sound at once and clears the pending state; otherwise it either explains first,
     * when the platform says a rationale should be shown, or asks straight away. The request type
     * itself is used as the permission request code, which lets onRequestPermissionsResult tell
     * the three sound kinds apart.
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The positive button goes on to the system prompt; the negative button, any other
                // button and cancelling all drop the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingType, set at the top of the method, because
                                        // this listener runs after requestStoragePermission has
                                        // already returned.
                                        ActivityCompat.requestPermissions(
                                                Audio243533.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // type is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else
        {
            // Maps request codes to sound types: 1 to SOUND_TYPE_RINGTONE (1), 2 to
            // SOUND_TYPE_NOTIFICATION_SOUND (2) and 3 to SOUND_TYPE_ALARM_SOUND (4). The two sets
            // part ways at the alarm, so a request code cannot be passed on unchanged as a sound
            // type.
            switch (type)
            {
                case REQUEST_PLAYLIST_ITEM_RINGTONE:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_PLAYLIST_ITEM_ALARM_SOUND:
                    setAsSound(position, SOUND_TYPE_ALARM_SOUND);
                    break;
            }

            // Nothing is waiting any more once the sound has been handed to setAsSound.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Answer to the prompt started in requestStoragePermission. The request code picks the sound
     * type and the row comes from pendingPosition. A denial or an empty results array simply drops
     * the request; codes other than the three sound codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PLAYLIST_ITEM_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, SOUND_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_PLAYLIST_ITEM_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, SOUND_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including ones forwarded to the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    // CONSTANTS
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes, also used as context menu group ids
    private static final int REQUEST_PLAYLIST_ITEM_RINGTONE = 1;
    /**
     * With code 1 above, these serve both as permission request codes and as context-menu group
     * ids, so onContextItemSelected and onRequestPermissionsResult switch on the same value for
     * each sound kind.
     */
    private static final int REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PLAYLIST_ITEM_ALARM_SOUND = 3;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION_SOUND = 2;
    /**
     * 4 is the value sent as the RINGTONE_TYPE extra for alarms and accepted by getSoundTypeName;
     * it is not the alarm request code 3.
     */
    private static final int SOUND_TYPE_ALARM_SOUND = 4;

    // UI COLORS
    private int toolbarColor;

    /**
     * Tints for enabled and disabled controls; these starting values are replaced by
     * applyColorTheme, which runs at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // MUSIC SERVICE
    private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested is set as soon
     * as bindService is called, so onStart does not start a second bind while a connection is
     * still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to the playback service. On connect it refreshes the seek bar, starts blinking
     * the time label if the player is paused, reconciles the local and service playlists and
     * redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder makes the cast throw ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it compares against whatever list
            // the service held at connection time.
            updateSeekBar();

            // Start blinking the play/pause button if the player service is paused.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // Reconciliation: if the service holds a non-empty list that isSameAs ours, the
            // activity adopts the service's instance and gives it to the adapter so both share
            // selection and state; if the service's list is null or empty, ours is handed to the
            // service. A non-empty service list that is not the same as ours is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist playerList = audioService.getPlaylist();
                if (playerList != null && playerList.size() != 0)
                {
                    if (playlist.isSameAs(playerList))
                    {
                        // Service has a playlist, so use it.
                        playlist = playerList;
                        // Zeroes playbackFlags and turns autoplay off, as playTrackAt also does
                        // before it hands a list to the service.
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
                            adapter2.setPlaylist(playerList);
                        }
                    }
                }
                else
                {
                    // Service does not have a playlist, so set it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once the service is reachable;
                // refreshPlaylistView checks the same flag for the case where the list arrives
                // after the connection.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the persisted modes rather than from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private Toast toast = null;

    /**
     * Keeps a single Toast and replaces its text, so quick repeated shuffle or repeat taps update
     * the visible toast instead of queueing new ones. Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A Handler created with no Looper argument is tied to the thread that constructs the
     * activity, the main thread, so runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    //AUDIO CACHE SERVICE
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Connection to the cache service. On connect it asks for the cache file named after this
     * screen and starts a CacheCleanupTask; on disconnect it clears the flag and cacheStatus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio243533_cache.dat");
            // The activity reference must be set before execute, because doInBackground reads the
            // activity's fields directly.
            cacheTask = new CacheCleanupTask();
            cacheTask.activity = Audio243533.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Blinks the current time while the player is paused.
    private boolean blinkOn = false;
    /**
     * Each BlinkTimer tick flips the current-time label between VISIBLE and INVISIBLE. Stopping
     * the timer can leave the label hidden, which is why every stop site below also sets it back
     * to VISIBLE.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // UI OBJECTS
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Track-info dialog state. These strings, the scroll offset and showingTrackInfo are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog comes back with the same content
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means the progress dialog's fetch is running or
     * about to start. It is parcelled across recreation and cleared when the info arrives, when
     * the fetch is cancelled or when an asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose URI equals this value skips the metadata fetch
     * and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private String statusText;
    /**
     * Set in onCreate from the resource arrays; onStop saves the playlist only when it is true,
     * and onRestart re-syncs with the manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu shows the spinner once it finds the refresh item and showRefreshProgress
     * clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed; it decides whether onCreateOptionsMenu keeps or
     * removes the refresh item.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * statusText keeps the last title so it can be saved across recreation and compared with the
     * no-track string. The view is looked up lazily because onStop and playTrackAt null the cached
     * reference.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * the time label. It reposts itself only while isPlaying holds, so it stops on its own after a
     * pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTimeForView(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // If player is still playing then run again in 1000 ms.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private static String formatTimeForView(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Cancels any running track-info fetch with interruption allowed, clears pendingTrackItem,
     * drops the service reference and stops the blinker; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (progressBlinker != null)
            progressBlinker.stop();
    }

    /**
     * Set while the instance is being retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the track-info dialogs and the refresh UI. The scroll offset
     * is read live from the dialog's scroll view only while the info dialog is showing; otherwise
     * TrackInfoScrollY is not written and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // Parcelled only while a fetch is outstanding, so onCreate can tell from its presence that
        // one was in progress.
        if (pendingTrackItem != null)
            saveState.putParcelable("GettingTrackInfo", pendingTrackItem);

        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the screen: inflates the control strip into its ViewStub, wires each transport button
     * to onClick, sets up the RecyclerView, restores saved state and then obtains the playlist,
     * either synchronously from resources or asynchronously through the playlist manager. It ends
     * by attaching ads, recording the display rotation and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243533_activity_title);

        // Inflate the layout for the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub; if inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is resolved only once per instance.
        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // True when the previous instance had a fetch outstanding or the info dialog open; it is
        // used below to pick a max age of 0 instead of a day when loading the playlist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied straight away so the status text survives recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation; no pending refresh carries over from a previous instance.
        refreshPending = false;

        // Don't load the playlist if its state is loading, expanding or saving.
        if (!Audio243533_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Asks Playlist whether the track-type and file arrays must be expanded; the answer
            // chooses between an immediate build and the asynchronous load path.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243533_track_types, R.array.Audio243533_track_files);

            if (!playlistExpandable)
            {
                // Non-expandable path: the list is built on the spot from the four resource arrays
                // with the persisted shuffle and repeat modes, and the view is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio243533_track_files,
                        R.array.Audio243533_track_titles,
                        R.array.Audio243533_track_descriptions,
                        R.array.Audio243533_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
            else
            {
                // Playlist is expandable, so load it, letting it expire unless track info is being shown.
                needRefreshAction = true;
                // Loads the saved playlist through the manager with FILE_LIFETIME_MILLIS as
                // maximum age, or 0 when the info dialog was open or being fetched before
                // recreation. The result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED makes
                // the receiver call expandPlaylist.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? FILE_LIFETIME_MILLIS : 0L);
            }
        }
        else
        {
            // Restore progress action if expanding or loading

            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243533_track_types, R.array.Audio243533_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner is shown now or deferred until the menu
            // exists.
            if (Audio243533_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load one or more ads into the Ad Layout
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Called with -1 so colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyColorTheme(-1);
    }

    private boolean shareVisible = true;

    /**
     * Pins the share action to the toolbar when enabled. The refresh item exists only when the
     * playlist can be refreshed, and its reference is kept so showRefreshProgress and
     * hideRefreshProgress can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null)
            {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi2 != null)
                {
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int iconId = R.drawable.ic_share_black_24dp;
                    mi2.setIcon(iconId); // action bar icon
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu has not been created
     * yet, the request is remembered in startProgressWhenReady and carried out by
     * onCreateOptionsMenu; the flag is also saved across recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request, so a menu
     * created later does not show it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown. Any shuffle mode other than SEQUENTIAL checks the on entry, and any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                MenuItem shuffleModeItem;
                shuffleModeItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                MenuItem repeatModeItem;
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toolbar actions. Cases that leave result false fall through to the superclass, which
     * includes both shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = false;

        switch (id)
        {
            case R.id.share:
            {
                // Share text comes from the first source that yields something: the service's
                // now-playing text (unless it is the no-track string) followed by the URI of a
                // remote item, then the selected playlist item through getListeningText, then the
                // app name. A remote stream titled "Radio" gives the listening_to text for
                // "Radio", a space, then its URI.
                String playingText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();  // this may contain a stream URL
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        playingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (playingText.length() > 0)
                            playingText += " ";
                        playingText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    playingText = getListeningText(item2);
                }

                if (playingText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    playingText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);

                result = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through startService with the service's own stop action rather
                    // than a direct method call.
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh:
            {
                // Expand the remote or local playlist file in a background service.
                savePlaybackPosition();
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // once the expanded list arrives.
                expandPlaylist(); // will save the expanded playlist on completion through our broadcast receiver handler
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Only reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default:
            {
                break;
            }
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Formats an item for sharing: the title, then in parentheses whichever of artist, album and
     * year are non-empty, joined by ", ", then the URI for remote items. Title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)". Without a title the URI alone is
     * used, or "" when that is empty too; the result is wrapped in the listening_to string in
     * every case.
     */
    private String getListeningText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Completion path of every track-info fetch. The task and pending item are cleared at once,
     * and the dialog swap is posted to the handler so it runs on the main thread whatever thread
     * called this: close the progress dialog, fill the fields, reset the scroll to the top and
     * open the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so onCreateDialog builds the progress
                    // dialog afresh the next time it is requested.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With real metadata (non-null and not the TrackMetadata.empty()
     * instance, compared by reference) the title gets the stream's song title after a blank line,
     * and the stream block lists online status, listeners, peak, maximum and bitrate, one per
     * line. Otherwise only the item title is used. Artist, album and year are always set to "", so
     * onPrepareDialog hides those sections; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // getSongTitle() is dereferenced here, so real metadata must return a non-null song
            // title.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Lines are joined with the platform line separator; the listener counts and bitrate
            // are formatted through string resources.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialog ids: showing the progress dialog (3) starts the fetch in onPrepareDialog, and
     * it is replaced by the info dialog (2) when the result arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once. The info dialog keeps its inflated view in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent; the dialog hosts the view and trackInfoView keeps a
                // reference for later lookups.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, since the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs every time a managed dialog is shown, so it refreshes the info fields for the info
     * dialog and starts a new fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dv)
    {
        super.onPrepareDialog(id, dv);

        // Each optional section (artist, album, year, stream, description) is shown only when its
        // text is non-empty; otherwise its heading, divider and text are hidden together.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, applying trackInfoScrollY,
                        // which is 0 for a fresh dialog and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks a fetcher by item kind: live streams use MetadataFetchTask on the URI, assets
            // use AssetMetadataTask on a file descriptor, and anything else uses FileTrackInfoTask
            // on the URI. Each task is stored in trackInfoTask so cancelling the dialog or
            // destroying the activity can stop it.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.source.isLiveStream())
                {
                    // Get stream metadata unless this stream already failed to return it.
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // The task receives the stream URI as its single parameter.
                        task.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(trackItem, metadata);
                        }
                    };

                    // Check for audio asset here.
                    if (trackItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths sit under the playlist's folder when one is set: folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            String path = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the fetch is abandoned and the
                            // dialog flow finishes with empty metadata, so the title and
                            // description are still shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read by
                        // FileTrackInfoTask from their URI.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismiss the dialog.
                        Audio243533.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Switches for the optional context-menu entries; they are checked again when an entry is
     * chosen.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Builds the long-press menu for a playlist row. Every entry uses the row position as its item
     * id and an action code as its group id: 6 track info, 1 to 3 set as sound, 4 share, and 11 to
     * 19 download and play, queue, dequeue, stream, play, pause, stop, rewind and delete from
     * cache. Track info appears only when the row has an item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // group id, item id, order, text
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(REQUEST_PLAYLIST_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); // group id, item id, order, text
        if (notificationMenuEnabled)
            menu.add(REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); // group id, item id, order, text
        if (alarmMenuEnabled)
            menu.add(REQUEST_PLAYLIST_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); // group id, item id, order, text
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share); // group id, item id, order, text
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

    /**
     * Dispatches on the group id set in onCreateContextMenu and reads the row from the item id; an
     * item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        final int index = item.getItemId();
        if (index != -1) // item index
        {
            switch (item.getGroupId())
            {
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            item2.source.isLiveStream();
                            pendingTrackItem = item2;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingTrackItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case REQUEST_PLAYLIST_ITEM_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // The chain needs system write-settings access first, then storage
                        // permission, and only after both does setAsSound run.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_PLAYLIST_ITEM_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_ITEM_RINGTONE, index);
                        }
                    }
                    break;
                case REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_ITEM_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case REQUEST_PLAYLIST_ITEM_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_PLAYLIST_ITEM_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PLAYLIST_ITEM_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares the chosen row's text; unlike the toolbar share it never consults the
                // service.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null)
                            {
                                String playingText = getListeningText(playlistItem);
                                if (playingText.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    playingText = getString(R.string.listening_to, appName);
                                }

                                // Share the text
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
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

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Downloads and plays a downloadable, non-live item. With the cache service bound
                // the request is queued directly; otherwise a DOWNLOAD intent with the URI and
                // AUTOPLAY true starts the service.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(playlistItem.uri, false, true);
                            }
                            else
                            {
                                Intent msgIntent = new Intent(
                                        "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                msgIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", playlistItem.uri);
                                msgIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);

                                startService(msgIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as 11 without playing: enqueueDownload gets false as its last argument and
                // the fallback intent sets AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(playlistItem.uri, false, false);
                                }
                                else
                                {
                                    Intent msgIntent = new Intent(
                                            "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    msgIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", playlistItem.uri);
                                    msgIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                                    startService(msgIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                }
                // Stream and play both start the row through playTrackAt; nothing here chooses
                // between streaming and cached playback.
                case 14:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current index; for any other row they do nothing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isItemSelected = isPlaylistRunning && playlist.isCurrentIndex(index);
                        if (isItemSelected)
                        {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isItemSelected = isPlaylistRunning && playlist.isCurrentIndex(index);
                        if (isItemSelected)
                        {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind: for the current row of the running list it seeks the player to 0; for
                // any row it sets the cache service's stored value for that URI to 0 when the
                // cache service is bound, then redraws the list. When neither applies, nothing is
                // redrawn.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isTrackListRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isItemSelected = isTrackListRunning && playlist.isCurrentIndex(index);
                        boolean updateList;
                        if (isItemSelected)
                        {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setValue(playlist.getUri(index), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setValue(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        else
                        {
                            updateList = false;
                        }
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(playlistItem.uri);
                            }
                            else
                            {
                                Intent msgIntent = new Intent(
                                        "com.TalsaBex.TalsaBex.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                msgIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", playlistItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Below API 23 there is no runtime write-settings check and the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request and, on OK, opens the system write-settings screen for this
     * package with request code REQUEST_WRITE_SETTINGS (50); onActivityResult continues the chain.
     * Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Return from the write-settings screen. The result code is ignored and canWrite is checked
     * again; if access is now granted and a request is still pending, the storage step follows,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingPosition != -1)
                        requestStoragePermission(pendingType, pendingPosition);
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                // Result is unhandled in this application.
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pause button is visible only when the service is playing this playlist; the play button
     * is shown in every other case, so of the two buttons found only one is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return result;
    }

    /**
     * Final step of the set-as-sound chain. It needs mounted external storage, a playlist and a
     * valid row; live streams are refused, and so are ringtones on devices without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type (1, 2
     * or 4), and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // There is external storage to write to.
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.source.isLiveStream()) // is live stream?
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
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
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable sound name for the toast texts. A type other than the three sound constants throws
     * IllegalArgumentException; the callers in this class pass one of those constants in each
     * case.
     */
    private String getSoundTypeName(int type)
    {
        String result;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION_SOUND:
                result = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM_SOUND:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Only user drags act: the player seeks only when it is playing this playlist, but the time
     * label follows the thumb in both cases.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser && audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(formatTimeForView(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * Re-finds the seek bar on every call because onStop clears it. When the service is playing
     * this playlist it sets the maximum to the track duration, shows position and total ("0:00"
     * for -1), restores the title if the view was reset and starts progressRunnable while playing;
     * in every other case the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null)
                {
                    // trackTitleView is nulled by playTrackAt and onStop, which makes this branch
                    // take the title from the service again.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTimeForView(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(formatTimeForView(total));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(seekBarListener);

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Row tap; a negative index means the tap hit no track.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index < 0)
        {
            // There is no track at the position clicked.
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the local list and, if the adapter has an item there and the service is
     * known, hands the whole list to the service and sends a play intent carrying the index.
     * Without a bound connection it binds using that same intent; otherwise it refreshes the seek
     * bar at once. With no service reference only the selection changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter adapter2 = null;
        AudioItem item = null;
        if (adapter != null)
        {
            adapter2 = (PlaylistAdapter) adapter;
            item = (AudioItem) adapter2.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this,
                audioService.getClass()
            );
            intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes updateSeekBar read the now-playing text again
            // for the new track.
            trackTitleView = null;

            // Connect to the service.
            // This will start progress when a connection is made.
            if (!serviceBound)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent; onServiceConnected refreshes the
                // seek bar when the connection completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Transport controls. Play sends the current index to the service; pause and stop just forward
     * the action. Prev and next go to the service when it plays this list; otherwise they move the
     * local selection and redraw, so the next play starts from the new row.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            default:
            {
                break;
            }
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass()
                    );
                    // Resumes from the list's current index, or 0 when there is no list.
                    intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // audioService is non-null in this branch because isPlayingThisPlaylist checks it.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moves the selection in the local list only; nothing is sent to the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Chooses the control-strip tints. The parameter hides the accentColor field; -1 means no
     * colour was supplied, and then the toolbar theme's text colour is used if that theme
     * resolves, otherwise the previous activeColor stays. The inactive tint is derived from the
     * active one through ThemeUtils.getInactiveColor and goes to the shuffle and repeat
     * indicators; the other controls get the active tint.
     */
    private void applyColorTheme(final int accentColor)
    {
        int actionBarThemeId;

        if (accentColor == -1) // no dominant color was found?
        {
            actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (actionBarThemeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionBarThemeId));
            }
        }
        else
            activeColor = accentColor;

        inactiveColor = activeColor;
        // The theme is resolved again because the first branch may not have run.
        actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (actionBarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, actionBarThemeId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for an active mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Starts the service side each time the screen becomes visible: binds the player with a START
     * intent and binds the cache service, registers the three receivers, then syncs the seek bar.
     * Binding and registration are guarded, so a second onStart without an onStop in between does
     * not repeat them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the service which will play the audio content.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                "com.TalsaBex.TalsaBex.audio.action.START",
                null, this,
                AudioService.class
            );
            intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);   // pass audio type
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player.
            bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while absent; onStop unregisters and nulls
        // them, so each visible period has one registration of each.
        if (audioReceiver == null)
        {
            // Add intent filters that we want to receive.
            IntentFilter intentFilter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Add intent filters that we want to receive.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Listens for all five manager broadcasts about this screen's playlist.
        if (playlistReceiver == null)
        {
            // Add intent filters that we want to receive.
            IntentFilter intentFilter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expandPlaylist asks the
        // manager to save after expanding.
        if (playlistExpandable && !Audio243533_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio streaming service.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are reset only when the connection had completed; a requested but
            // unconnected bind leaves bindRequested true.
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Prevent memory leaks by nullifying the views that would have been destroyed here.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays in the background and save
     * the result. A PlaylistExpander carrying the current id, modes and owner is placed in the
     * manager's current-playlist slot first, then the resource ids and file name go out as extras.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio243533_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static slot, so it has to be set before startService.
        Audio243533_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243533_track_files);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243533_track_titles);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243533_track_descriptions);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243533_track_types);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        showRefreshProgress();
    }

    /**
     * Hands the current list to the manager through its static current-playlist slot and asks it
     * to write PLAYLIST_FILENAME; completion comes back as PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.SAVE",
                null, this,
                Audio243533_PlaylistManager.class);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio243533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Updates the controls from player broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action))
            {
                String currentState = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                int playerType = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlayerState constant; Enum.valueOf
                // throws otherwise, including for a missing extra.
                switch (AudioService.PlayerState.valueOf(currentState))
                {
                    // Preparing shows the pause button, the new title and a zeroed position, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear displayed progress values.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    // Stopped resets the progress and shows play; the title is cleared unless it
                    // already shows the no-track text.
                    case Stopped:
                        // Reset progress values to start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking when stopped
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinking when playing
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the position in place and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking if service is paused.
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's play state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(formatTimeForView(newPosition));
                }
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no-track string; a non-empty text is blanked
                // while the player is stopped and a title other than the no-track text is
                // displayed.
                String nowPlayingText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action))
            {
                // Error messages from the player are shown in the title line; a missing message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both actions are registered, and neither has any
     * handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // BROADCAST RECEIVERS
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces the field,
     * keeps the persisted repeat and shuffle modes, is synced with the service and drawn; a loaded
     * list is also saved back. A missing saved list (PLAYLIST_NOT_LOADED) leads to an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service has no list or holds the one
                // being replaced, and in that case the new list is given to the service below.
                boolean oldIsPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist temp = Audio243533_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    // The persisted modes override whatever modes the delivered list carries.
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the list back through the manager under
                    // the same file name.
                    savePlaylist();

                    if (oldIsPlayingThisList)
                    {
                        audioService.setPlaylist(playlist);		// replace service playlist with our new one
                        audioService.playbackFlags = 0;
                    }

                    // With the new list in place, the seek bar and blinking are brought in line
                    // with the service.
                    updateSeekBar();

                    // Start blinking the play/pause button if the player service is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean oldIsPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist temp = Audio243533_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (oldIsPlayingThisList)
                    {
                        audioService.setPlaylist(playlist);		// replace service playlist with our new one
                        audioService.playbackFlags = 0;
                    }
                }

                // The spinner stops whether or not a list was delivered.
                hideRefreshProgress();
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist has been saved. No need to do anything.
                ;
            }
            else if ("com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Points the service at a newly delivered list while keeping its current track selected. With
     * no service list the new list is handed over as is; if the service's list is equal to the
     * playlist field, only the player state is copied before handing over. If it differs and is
     * not the same list as the new one, nothing changes. Otherwise the old index is kept when it
     * still points at the playing item, or the item is looked up in the new list by item and then
     * by URI; if the playing item sits at 5 in the new list, index 5 is selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist listInUse = audioService.getPlaylist();
            if (listInUse != null)
            {
                Playlist.prepare();
                if (!listInUse.isEqualTo(playlist))
                {
                    if (!listInUse.isSameAs(newPlaylist))
                        return;

                    // Keep the selected track if it is the one the service is playing.
                    int listIndex = listInUse.getCurrentIndex();
                    // NO_TRACK or an index whose item is not the one the service is playing means
                    // the selection must be searched for.
                    if (listIndex == NO_TRACK || !AudioItem.areSame(listInUse.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            listIndex = newPlaylist.indexOf(current);
                            if (listIndex == NO_TRACK)
                            {
                                // Item was not found by reference. Then try to find
                                // another item with the same file name instead.
                                listIndex = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            listIndex = NO_TRACK;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex))
                    {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Copies the service's current player state into the new list before the
                // hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Applies a repeat mode to the service and to the local list, redraws the indicator, persists
     * the mode name, then shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // commit writes the preference to disk before returning.
        SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS_TAG, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_TAG, mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored. The in-memory
     * fallbacks below are used only when getSharedPreferences returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // First try to get the data from shared preferences (persistent storage).
        SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS_TAG, Context.MODE_PRIVATE);
        if (settings != null)
        {
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_TAG, Playlist.RepeatMode.OFF.name()));
        }

        // If that didn't work, try to get the data from our in-memory playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                // If all else fails, use this default value.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; a stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // First try to get the data from shared preferences (persistent storage).
        SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS_TAG, Context.MODE_PRIVATE);
        if (settings != null)
        {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_TAG, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If that didn't work, try to get the data from our in-memory playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                // If all else fails, use this default value.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) under "listIndex" for
     * refreshPlaylistView to scroll back to, plus the player state name and current track index
     * when a playlist exists. Called from onPause and before a refresh.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null)
                    {
                        // playerState is dereferenced, so the playlist must carry a non-null
                        // state.
                        editor.putString(PLAYLIST_STATE_TAG, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_TAG, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires a service and a local list that isSameAs the service's; several UI updates and the
     * player broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the row saved by savePlaybackPosition.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio243533));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
                    adapter2.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItemIndex);
            }

            // With a refresh pending, the first track starts if the service is stopped, or paused
            // on a different list; the flag is then cleared either way.
            if (refreshPending && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreEqual = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whichever drawable is set; every other mode resets
     * the shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list, reshuffling it when shuffle is turned on, and on the
     * service's list, which is reshuffled only when its order differs from the local one. Turning
     * shuffle off does not reorder either list here. The mode is then drawn, persisted and
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // Don't reshuffle the service playlist if it already has the same order as ours.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the new value to persistent storage.
        SharedPreferences settings = getSharedPreferences(AUDIO_SETTINGS_TAG, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE_TAG, mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Saves the list position each time the screen loses focus and clears the retain mark.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Coming back from the stopped state with an expandable list refreshes the ads and re-syncs
     * with the manager: a list last left EXPANDED is expanded again and a SAVED one is reloaded
     * with the one-day maximum age. Other statuses do nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio243533_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist(); // will save the expanded playlist on completion through our broadcast receiver handler
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(FILE_LIFETIME_MILLIS);
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long FILE_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L; // a day

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing expireTimeMillis as MAX_AGE_MILLISECS;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expireTimeMillis)
    {
        Intent msgIntent = new Intent(
            "com.TalsaBex.TalsaBex.Audio243533.PlaylistManager.action.LOAD",
            null, this,
            Audio243533_PlaylistManager.class);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMillis);
        startService(msgIntent);
    }

    /**
     * Compared against the index results of Playlist in syncServicePlaylist.
     */
    private static final int NO_TRACK = -1;

    /**
     * Receives dominant dark and light colours, -1 meaning none. The dark colour becomes the
     * control strip's background, and the light colour, even -1, goes to applyColorTheme, which
     * falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(final int dominantDarkColor, final int dominantLightColor)
    {
        if (dominantDarkColor != -1)
        {
            toolbarColor = dominantDarkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(dominantLightColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Raw AsyncTask, started on each cache-service connection, that reconciles cache records with
     * the playlist off the UI thread and reports whether anything changed.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; doInBackground dereferences it without a check.
         */
        Audio243533 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass changed data and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                // Ask the adapter to redraw all the list items.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each playlist item with a cache record: the cached flag is cleared unless caching is
         * enabled and the file exists; with auto-download on, QUEUED downloadable non-live items
         * are enqueued; PLAYING or STREAMING records other than the service's current item become
         * STOPPED. The current item's record is then set from the player: STREAMING or PLAYING
         * while playing, PAUSED while paused. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, playlistsMatch is false and currentItem
                    // is AudioItem.empty(), so the player-state block below is skipped for every
                    // row.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count2 = activity.playlist.size();
                    // This loop fixes cache status and removes cache items whose files are no longer valid.
                    for (int i = 0; i < count2 && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uniqueId = item.uri;
                            boolean isItemCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uniqueId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uniqueId);
                                if (cacheItem.cached)
                                {
                                    // A record counts as complete only when the URI is non-empty
                                    // and the file at the cache service's path for it exists.
                                    boolean isComplete = activity.cacheService != null &&
                                            uniqueId != null &&
                                            uniqueId.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uniqueId)).exists();
                                    if (!(keepCached && isComplete))
                                    {
                                        activity.cacheService.setFlag(uniqueId, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Auto-download applies only to QUEUED records; the
                                // PLAYING/STREAMING check is an else branch, so a QUEUED record is
                                // never reset to STOPPED here.
                                if (autoDownload && itemCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri, false, false); // download queued items automatically if enabled
                                }
                                else if (itemCacheState == CacheItem.CacheState.PLAYING ||
                                        itemCacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!(playlistsMatch && isItemCurrent))
                                    {
                                        activity.cacheService.setState(uniqueId, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // Set the cache status of the current track from the player state.
                            if (playlistsMatch && isItemCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uniqueId, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uniqueId, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uniqueId, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached-flag check runs; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uniqueId = item.uri;

                            if (activity.cacheService.hasItem(uniqueId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uniqueId);
                                if (cacheItem.cached)
                                {
                                    boolean isComplete = activity.cacheService != null &&
                                            uniqueId != null &&
                                            uniqueId.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uniqueId)).exists();
                                    if (!(keepCached && isComplete))
                                    {
                                        activity.cacheService.setFlag(uniqueId, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(dataChanged);
        }
    }
}
