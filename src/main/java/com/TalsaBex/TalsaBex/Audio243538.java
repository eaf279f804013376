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

import java.io.File;
import java.io.IOException;

/** Class which displays the play list screen, an option menu with a share option,
 *  and a context menu with a share option.
 *  This version has a built-in playlist, a background music service, and a seek bar. */
public class Audio243538 extends AndromoActivity implements View.OnClickListener,
       PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * -1 means not resolved yet; onCreate replaces it with the app accent color, and it is later
     * passed to AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;

    /**
     * Context menu group ids. Each menu item's item id is the track position, so
     * onContextItemSelected picks the action from the group id alone, and every group value in
     * this block and the next two must stay distinct.
     */
    private static final int PLAYTRACK_MENU = 14;
    private static final int RESUME_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int TOP_MENU = 18;
    private static final int TRACK_INFO_MENU = 6;

    private static final int SET_AS_RINGTONE_MENU = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_MENU = 2;
    private static final int SET_AS_ALARM_SOUND_MENU = 3;
    private static final int SHARE_MENU = 4;

    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int DELETE_CACHE_FILE_MENU = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
     * namespace from the menu group ids, so sharing the value 2 with a menu group does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Remember which ringtone kind (request code) and which track position (extra) are waiting
     * while the write-settings screen or the storage permission prompt is open. -1 means nothing
     * is pending; every decline, cancel or finished result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Used as requestPermissions request codes and also as the key that picks the RingtoneManager
     * type once permission arrives.
     */
    private static final int SAVE_AUDIO_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int SAVE_AUDIO_PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it and
     * re-checks canWriteSettings, because the screen's result code does not report the choice.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static final int PLAYLIST_SOURCE = R.array.Audio243538_track_files;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the STREAM value only
     * stands until the first start.
     */
    private PlayerType cacheMode = PlayerType.STREAM;

    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Last text written to the track title view through setTrackTitle; saved in the instance state
     * and written back into the title view in onCreate.
     */
    private String statusText;
    private static boolean firstLaunch = true;

    /**
     * One Toast is reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Placeholder translucent white until applyThemeColors runs; primaryColor tints active
     * controls and accentColor tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Set only by cacheConnection's onServiceConnected and cleared in onStop or on disconnect;
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheListener;

    /**
     * serviceBindRequested is raised before bindService so onStart and playTrackAt do not bind
     * again while a connection is pending; serviceBound becomes true in onServiceConnected, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop, so it never outlives
     * the binding that feeds it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records a request to show refresh progress made before the options menu, and so
     * refreshMenuItem, existed; onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set true when the playlist is
     * expandable and saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The blinker's task flips this on every run, so the current-time text alternates between
     * hidden and shown; because it starts false, the first run hides the text.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background task callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True when the track list must be produced by the playlist manager instead of built in place;
     * it selects the load, save and restart paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * May hold the same instance as the service's playlist after playlistConnection adopts it, so
     * changes made here can also change what the service plays.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog; the trackInfo fields below keep the last values shown so the
     * info dialog can be rebuilt and scrolled back after recreation through the saved instance
     * state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo or the tag listener
     * clears it when the result is displayed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * The stream URL whose metadata fetch failed last, stored by the fetch listener's onFailure
     * and compared by hasNewTrackInfo.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next service connection or playlist refresh that finds a bound service starts
     * track 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean needsRefreshAction;
    /**
     * Set when the instance is retained across a configuration change and cleared in onPause. The
     * track info listeners return it from getRetainingInstance; TrackInfoTask does not ask for it.
     */
    private boolean retainingInstance;
    /**
     * Rotation read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds a refresh item; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views are found lazily and cached; onStop drops trackTitleView and seekBar so they are
     * looked up again after the next start.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the event name from the category in lower case, for example "Audio" gives
     * "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; callers pass only
     * the three constants below, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that tells them apart by button id; the cancel
        // listener covers back or an outside tap, which do not reach onClick.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stored before the dialog opens because the answer arrives later in onActivityResult,
        // which needs both values to continue the chain.
        pendingRequestCode  = requestCode;
        pendingRequestExtra = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the write-settings screen for this package; whatever the user picks,
                    // the return lands in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining drops the pending request so a later settings result cannot act on
                    // it.
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                    break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    /**
     * Three outcomes: permission already granted means act at once and clear the pending values; a
     * rationale is due means explain in a dialog first; otherwise ask the system directly. The
     * answer to a system request arrives in onRequestPermissionsResult, which reads the track
     * position from pendingRequestExtra, so it is stored before anything else.
     */
    private void requestSaveAudioPermission(int requestCode, int index) {
        pendingRequestCode  = requestCode;
        pendingRequestExtra = index;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(
                this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, storagePermission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes the stored pendingRequestCode, which still equals the
                            // requestCode argument unless another request replaced it while the
                            // dialog was open.
                            ActivityCompat.requestPermissions(
                                    Audio243538.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                            break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{storagePermission}, requestCode);
            }
        } else {
            // Maps the request code to a ringtone type, for example
            // SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND (2) becomes
            // RingtoneManager.TYPE_NOTIFICATION.
            switch (requestCode) {
            case SAVE_AUDIO_PERMISSIONS_REQUEST_RINGTONE:
                setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SAVE_AUDIO_PERMISSIONS_REQUEST_ALARM_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Nothing waits on a callback in the granted path, so the pending pair is cleared
            // right away.
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the caller's age
     * limit; the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent managerIntent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.LOAD", null,
                this, Audio243538_PlaylistManager.class);
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243538_playlist.json");
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * The intent carries only the file name, so the playlist object itself is handed to the
     * manager through its static setter before the service is started.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.SAVE", null,
                this, Audio243538_PlaylistManager.class);
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243538_playlist.json");
        Audio243538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Moves the playlist's current index first so the list highlight changes even when no service
     * is bound yet; playback itself needs both an adapter item at that position and a bound
     * service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", position);
            startService(playTrackIntent);
            // Clearing the cached title view makes updateSeekBar see null and refresh the title
            // from the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, binding with the play intent leads to onServiceConnected, which
            // calls updateSeekBar; when already bound it is called here directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playTrackIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, and only a valid position gets a menu
        // at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony: isPhoneAvailable is false on devices whose phone type is
            // PHONE_TYPE_NONE.
            if (allowRingtone && isPhoneAvailable()) {
                menu.add(SET_AS_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(SET_AS_NOTIFICATION_SOUND_MENU, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(SET_AS_ALARM_SOUND_MENU, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
            // The download and playback entries are added for every valid row;
            // onContextItemSelected filters later, for example downloads are skipped for live
            // streams.
            menu.add(DOWNLOAD_AND_PLAY_MENU, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(CANCEL_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(PLAYTRACK_MENU, position, 0, R.string.audio_context_menu_stream);
            menu.add(RESUME_MENU, position, 0, R.string.audio_context_menu_play);
            menu.add(PAUSE_MENU, position, 0, R.string.audio_context_menu_pause);
            menu.add(STOP_MENU, position, 0, R.string.audio_context_menu_stop);
            menu.add(TOP_MENU, position, 0, R.string.audio_context_menu_rewind);
            menu.add(DELETE_CACHE_FILE_MENU, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts at its current index, or 0
                // without a playlist; with no bound service the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the service moves tracks; otherwise
                // only the local index moves and the list is redrawn to show the new highlight.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE using the mode stored in
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the row position set in onCreateContextMenu; -1 means the item is not one
        // of this activity's rows, so it goes to the base class.
        int index = item.getItemId();
        AudioItem audioItem;
        String title;

        if (index != -1) {
            switch (item.getGroupId()) {
            case SET_AS_RINGTONE_MENU:
                // Ringtone, notification and alarm share one chain: first the special
                // write-settings permission, then the storage runtime permission, and only then
                // setAsRingtoneType.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestSaveAudioPermission(SAVE_AUDIO_PERMISSIONS_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                                SAVE_AUDIO_PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case SET_AS_NOTIFICATION_SOUND_MENU:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestSaveAudioPermission(
                                SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                                SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case SET_AS_ALARM_SOUND_MENU:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestSaveAudioPermission(SAVE_AUDIO_PERMISSIONS_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                                SAVE_AUDIO_PERMISSIONS_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case SHARE_MENU:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is "listening to" plus the title, details and, for
                            // remote items, the URI; an empty result falls back to the app name.
                            title = buildNowPlayingText(audioItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case TRACK_INFO_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingTrackInfoItem must be set before showDialog, because
                        // onPrepareDialog for the progress dialog reads it to start the fetch.
                        audioItem.source.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case DELETE_CACHE_FILE_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Uses the bound cache service when available; otherwise a DELETE intent
                        // starts the service so the deletion still happens before a connection
                        // exists.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent(
                                    "com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra(
                                    "com.TalsaBex.TalsaBex.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are queued; the third
                    // enqueueDownload argument is the value the intent path sends as AUTOPLAY,
                    // false here.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU:
                // Cancelling needs the bound service; there is no intent fallback, so before the
                // cache connection this does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same as DOWNLOAD_MENU but with autoplay true on both the direct and
                            // the intent path.
                            audioCacheService.enqueueDownload(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY",
                                    true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Streaming and resuming both go through playTrackAt for the chosen row.
            case PLAYTRACK_MENU:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case RESUME_MENU:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_MENU:
                // Pause, stop and rewind act only when the service holds this same playlist and
                // the chosen row is its current track; on any other row, pause and stop do
                // nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case STOP_MENU:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewind seeks the service to 0 for the current track and also resets the cache's
            // stored value for that URI to 0. For a row that is not current, only the stored value
            // is reset if the cache service is bound; with neither, nothing changes and the list
            // is not redrawn.
            case TOP_MENU:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(index), 0);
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
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if this was the result of the user pressing ok or cancel
        // on the request to modify system setting.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The permission is either granted or denied,
            // so check to see if access was granted or not.
            if (canWriteSettings()) {
                // Continues only if both pending values survived, that is, the explanation dialog
                // was accepted and not cancelled.
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestSaveAudioPermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        // Forwarded for every request code so the base class sees results it started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SAVE_AUDIO_PERMISSIONS_REQUEST_RINGTONE:
            // grantResults can be empty when the request is interrupted, hence the length check
            // before reading element 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SAVE_AUDIO_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SAVE_AUDIO_PERMISSIONS_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, granted or not, so a stale position cannot be reused by
        // a later request.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and a phone present when the type is TYPE_RINGTONE. Each failure shows its own
     * toast. On success SetRingtoneService does the work and reports back with RINGTONE_SET or
     * ERROR broadcasts. For example, an alarm sound on a device without telephony passes, because
     * only the ringtone type needs a phone.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        Intent intent;
        String externalStorageState;
        AudioItem audioItem;
        boolean phoneAvailable;

        externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        phoneAvailable = isPhoneAvailable();
                        if (phoneAvailable || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243538_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // finds the controls bar by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayControls swaps their visibility; the
        // other buttons are only wired to the click handler.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the view itself, so it
        // can skip a full layout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // gettingTrackInfo records whether an info dialog or fetch was active before recreation;
        // in that case the playlist load below passes an age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo         = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo         = showingTrackInfo;
            // Keys read here must match the keys written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml              = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle           = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum           = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist          = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear            = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast       = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription     = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY         = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText               = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view right away, before any
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady   = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction        = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is idle, decide here whether the playlist is expandable. An expandable
        // playlist is loaded through the manager and arrives later by broadcast; any other
        // playlist is built at once from the resource arrays. If the manager is busy, its pending
        // result arrives by broadcast, so only the flags and progress are restored here.
        needsRefreshAction = false;
        if (!Audio243538_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio243538_track_types,
                    R.array.Audio243538_track_files);

            if (playlistExpandable) {
                long maxAgeMilliseconds;
                needRefreshAction = true;

                if (gettingTrackInfo || showingTrackInfo) {
                    maxAgeMilliseconds = 0;
                } else {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                    maxAgeMilliseconds = 86400000L;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Uses the same playlist id, expand mode and stored shuffle and repeat modes as
                // expandPlaylist, so both paths produce playlists set up the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio243538/playlist_722271_591227_243538";
                expander = expander.fromResources(this,
                        PLAYLIST_SOURCE,
                        R.array.Audio243538_track_titles,
                        R.array.Audio243538_track_descriptions,
                        R.array.Audio243538_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio243538_track_types,
                        R.array.Audio243538_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio243538_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the colors from the toolbar theme.
        applyThemeColors(-1);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar color of -1 means none was found, so only the controls bar background is skipped;
     * colors are always reapplied, and applyThemeColors treats a custom color of -1 as "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int customThemeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(customThemeColor);
    }

    /**
     * Primary comes from the custom color or the toolbar theme's text color. Accent is the theme's
     * inactive variant of primary, or primary itself when the theme attribute does not resolve (id
     * 0). Play, pause, previous, next and both time texts get primary; shuffle and repeat start
     * with accent, and their update methods switch active modes to primary.
     */
    private void applyThemeColors(int customColor) {
        // Get the primary color from the theme attributes.
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = customColor;
        }

        // The accent color is derived from the toolbar theme and the primary color.
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is promoted to an always-visible action with its icon; the refresh item
        // is kept only for expandable playlists, and a progress request made before the menu
        // existed is applied now.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding already happened in onStop, so here the service reference is dropped and any
        // running fetch is cancelled, so no result arrives after destruction.
        super.onDestroy();

        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        String shareText;
        int id;
        AudioItem audioItem;

        // A result of false hands the item to the base class, so shuffle items, repeat items
        // without a playlist and unknown ids also reach super.
        id = item.getItemId();
        switch (id) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.share:
            shareText = "";
            // With a track in the service, the text is "listening to <title>" unless the title is
            // empty or the no-track placeholder, and a remote item's URI is appended after a
            // space. For example, title T on remote URI U gives the listening_to text for T, a
            // space, then U.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's current item is formatted instead; an
                // empty result falls back to the app name below.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        case R.id.refresh:
            // Saves the scroll row and player state before expanding, so refreshPlaylistView can
            // scroll back to them when the expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            result = false;
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        // The local playlist is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only when its order differs from the local one, so a
        // service that shares the local instance, or already has its order, is not shuffled a
        // second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode name is persisted under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes it before returning.
        settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        // Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference, so all four agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu is about to
        // show; an unknown repeat mode checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int selectedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (-1), for example with an empty
            // list, is stored as 0. refreshPlaylistView reads "listIndex" back to restore the
            // scroll.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // Player state and current track are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings;

        // The stored mode name, defaulting to OFF, is converted with valueOf; the playlist, the
        // service and then OFF are consulted only when no preferences object is returned.
        settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatMode = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings;

        // Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
        settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String shuffleMode = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing here resets the retain flag on every pause; a later
        // onRetainCustomNonConfigurationInstance during a configuration change raises it again.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-read on return: an EXPANDED manager status triggers a
        // fresh expansion, and a SAVED status reloads the file with a one-day age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio243538_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change, which the track info
        // listeners report through getRetainingInstance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is outstanding; onCreate treats its
        // presence as "track info was in progress".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the info dialog is showing, because
        // trackInfoView is otherwise unused.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so preference changes made elsewhere
        // take effect on return.
        cacheMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound together once per start; the audio service is bound with its
        // START action and player type 0.
        if (!serviceBound && !serviceBindRequested) {
            Intent startIntent;

            serviceBindRequested = true;
            startIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null, and onStop unregisters and nulls
        // them, so each start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date right away; a fuller update follows when the service
        // connects.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop only for expandable playlists and only when the
            // manager is not already saving or expanding.
            if (!Audio243538_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Receivers are removed before the activity stops so no broadcast reaches views that are
        // about to be looked up again.
        if (serviceBound) {
            unbindService(playlistConnection);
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

        // Stop any refresh progress that is still showing.
        hideRefreshProgress();
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Takes the service instance out of the binder's reference, asks it for this screen's
            // cache file, then runs CacheSyncTask to align cache entries with the playlist and
            // player state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio243538_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio243538.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are cleared on disconnect; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private final ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Takes the service from the binder, refreshes the seek bar and stops the blinking
            // time if playback is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this one with autoplay off so
                // nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's playlist, which also carries the playback state.
                    playlist = servicePlaylist;

                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending start request plays track 0 once the service exists, then is cleared.
                if (needsRefreshAction) {
                    playTrackAt(0);
                    needsRefreshAction = false;
                }
            }

            // Indicators are refreshed from preferences after the service connects, since the
            // service may have changed the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void updatePlayControls(boolean playing) {
        // The pause button shows only while playing this same playlist; for example, a service
        // playing another playlist leaves the play button visible here.
        boolean servicePlayingPlaylist = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (servicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (servicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPhoneAvailable() {
        // Defaults to true when no TelephonyManager is returned; otherwise any phone type except
        // PHONE_TYPE_NONE counts.
        boolean result = true;
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a different playlist that is not the same as the new one,
        // the method returns and the service keeps what it plays. Otherwise the current index is
        // taken from the service's list if it still points at the service's current item; if not,
        // the item is searched in the new list, first by item and then by URI. For example, a
        // track at index 3 in the service list that sits at 5 after a reload is found at 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            playlistIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copies the service's player state so the list shows the right playing or paused
                // marker.
                newPlaylist.playerState = audioService.getState();
            }

            // Handed over even when the service had no playlist, with playback flags reset.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the ringtone service's two result actions.
            String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback does not change these controls.
            boolean servicePlayingPlaylist = isServicePlayingPlaylist();
            RecyclerView.Adapter adapter;
            if (servicePlayingPlaylist) {
                if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the now-playing title, shows the pause button, starts
                    // blinking the time and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped may arrive after onStop dropped the seek bar, so the bar is
                        // looked up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and stops the blinker, leaving the time
                    // text as last shown.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                    }

                    // Each state change redraws the list so the row markers follow the player.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts update only an existing seek bar, from the SEEK_POSITION
                    // extra in milliseconds formatted by TimeFormatter.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; while stopped, non-empty text
                    // is blanked unless the title already shows the placeholder, matching the
                    // Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    // Error messages replace the track title; a missing message leaves it
                    // unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service follows this screen is decided before the playlist field is
                // replaced, because the check compares against the old playlist; a service with no
                // playlist also counts.
                boolean servicePlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's loaded playlist becomes the local one with the stored repeat and
                // shuffle modes applied over its own.
                Playlist newPlaylist = Audio243538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again right away.
                    savePlaylist();

                    if (servicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist must not blink, so the blinker started
                    // elsewhere is stopped.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or unreadable saved playlist falls back to a fresh expansion from the
                // resources.
                expandPlaylist();
            } else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist was expanded and saved (automatically).
                boolean servicePlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same adoption steps as PLAYLIST_LOADED without the save, because the
                    // expansion was requested with SAVE_AFTER_EXPANDING.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Playlist operation failed.
                String statusString = intent.getStringExtra(
                        "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error ends the refresh progress; other statuses are
                    // ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    private void updateSeekBar() {
        int duration;
        int position;

        // The bar is looked up every time, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress and seek values share the
                    // service's time unit, milliseconds as formatted by TimeFormatter.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    // -1 means the service has no position yet and shows as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is posted on the bar's view, so it runs
                        // on the main thread and keeps rescheduling itself every 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is not fed back to the
                        // service. A drag still updates the time text when the service is on
                        // another playlist.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    // Reads the position on each tick; -1 shows 0:00, and ticking stops once the
                    // service is not playing or the bar was dropped in onStop.
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isServicePlayingPlaylist() {
        // The guard used before most playback UI changes: the service and playlist exist and the
        // playlist is the same as the one the service holds.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE tints the indicator with primary; SEQUENTIAL and anything else restore the
            // shuffle icon tinted with the inactive accent color.
            switch (shuffleMode) {
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the repeat icon in accent, ONE_TRACK the repeat-one icon in primary,
            // ALL_TRACKS the repeat icon in primary.
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists yet, so it is saved with the instance
        // state and shown once the view is found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The same cached view is the one the blinker shows and hides.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same id, expand mode and stored modes as onCreate,
        // hands it to the manager, and asks it to expand the track resources and save the result.
        // Progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        Intent managerIntent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243538.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio243538_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio243538/playlist_722271_591227_243538";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio243538_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
                PLAYLIST_SOURCE);
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243538_track_titles);
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243538_track_descriptions);
        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243538_track_types);

        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243538_playlist.json");

        managerIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(managerIntent);

        showRefreshProgress();
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; the shared toast is created once with short duration
        // and then retargeted with setText.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu; with one, the action view is expanded and the request cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a request that was waiting for the menu.
        startProgressWhenReady = false;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String album;
        String artist;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String title;
        String titleText;
        String year;

        title = "";
        // Title with details becomes "Title (album, artist, year)", using only the parts that are
        // present; for example, title T with album A and year Y but no artist gives "T (A, Y)".
        // Remote items then get a space and their URI; without a title, the URI alone is used. The
        // result is always wrapped in the listening_to string, with an empty title for a null
        // item.
        if (audioItem != null) {
            titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                album    = audioItem.album;
                artist   = audioItem.artist;
                year     = audioItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }

                    titleText += ")";
                }

                title = titleText;

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                titleText = audioItem.uri;
                if (titleText != null && titleText.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog builds a fresh one.
                    if (getTrackInfoTask != null) {
                        getTrackInfoTask.cancel(true);
                        getTrackInfoTask = null;

                        pendingTrackInfoItem = null;
                        // removeDialog, not dismiss, drops the managed instance so onCreateDialog
                        // runs again next time.
                        removeDialog(Audio243538.TRACK_INFO_PROGRESS_DIALOG);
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
     * False for a null URL or one equal to the URL of the last failed fetch (lastBadHtml).
     */
    private boolean hasNewTrackInfo(String uri) {
        boolean result = uri != null && !uri.equals(lastBadHtml);
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before every display of a managed dialog, including the redisplay after
        // recreation, so both cases go through the filling and fetching below.
        super.onPrepareDialog(id, dialog);

        TextView valueView;
        final AudioItem audioItem = pendingTrackInfoItem;
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each section (artist, album, year, stream status, description) hides its heading,
            // underline and value when its text is empty, and shows all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        valueView.setText(trackInfoTitle);
                    } else {
                        valueView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text is laid out;
                        // before that the offset could not be reached.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
            // With no pending item, for example after recreation once the item was already
            // cleared, the progress dialog is removed instead of left spinning.
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A stream is fetched again only when its URL differs from the one whose fetch
                    // failed last (onFailure below). Otherwise the info dialog opens at once with
                    // empty metadata.
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        // Callbacks can come from a background thread, so showTrackInfo and
                        // runOnUiThread both route through mainHandler.
                        TrackInfoTask.FailureListener shoutcastTaskCompleted =
                                new TrackInfoTask.FailureListener() {
                            public boolean getRetainingInstance() {
                                return retainingInstance;
                            }

                            public boolean isCancelled() {
                                return getTrackInfoTask.isCancelled();
                            }

                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            public void runOnUiThread(Runnable runable) {
                                mainHandler.post(runable);
                            }

                            @Override
                            public void onFailure(String html, Exception error) {
                                lastBadHtml = html;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };

                        // The task is stored before it runs, so cancelling the dialog or
                        // destroying the activity can stop it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(shoutcastTaskCompleted);
                        getTrackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem,
                                TrackMetadata.empty());
                    }
                } else {
                    // Tagged files read title, album, artist and year; the song title from the
                    // tags wins over the item title when it is non-empty.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener trackTaskCompleted =
                            new TrackInfoTask.Listener() {
                        public boolean getRetainingInstance() {
                            return retainingInstance;
                        }

                        public boolean isCancelled() {
                            return getTrackInfoTask.isCancelled();
                        }

                        @Override
                        public void onTrackInfo(final TrackMetadata tagInfo) {
                            // Task state is cleared on the calling thread; the dialog swap is
                            // posted to the main thread.
                            getTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    if (tagInfo != null && tagInfo.getSongTitle() != null && tagInfo.getSongTitle().length() > 0) {
                                        trackInfoTitle = tagInfo.getSongTitle();
                                    } else {
                                        trackInfoTitle = audioItem.title;
                                    }
                                    // A null tagInfo leaves album, artist and year empty instead
                                    // of null.
                                    trackInfoAlbum = tagInfo != null ? tagInfo.getAlbum() : "";
                                    trackInfoArtist = tagInfo != null ? tagInfo.getArtist() : "";
                                    trackInfoYear = tagInfo != null ? tagInfo.getYear() : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }

                        public void runOnUiThread(Runnable runable) {
                            mainHandler.post(runable);
                        }
                    };

                    // Assets are opened from the playlist folder when it is set, for example
                    // folder "music" and URI "a.mp3" give "music/a.mp3"; otherwise from the URI
                    // alone.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetLoadTask = new AssetMetadataTask(trackTaskCompleted);
                        getTrackInfoTask = assetLoadTask;

                        try {
                            String url = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the request and closes the
                            // progress dialog without an info dialog.
                            e.printStackTrace();
                            getTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read by URI through
                        // FileTrackInfoTask.
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(trackTaskCompleted);
                        getTrackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata shoutcastInfo) {
        // Clears the running task and pending item on the caller's thread, then closes the
        // progress dialog and opens the info dialog on the main thread.
        getTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // Metadata counts as present when it is non-null and not the
                    // TrackMetadata.empty() object by reference; a non-empty song title is then
                    // added below the item title after two line separators.
                    if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero onlineStatus shows online, any other value offline, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                (shoutcastInfo.onlineStatus != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline +
                               getString(R.string.metadata_current_listeners,
                                       shoutcastInfo.currentListeners,
                                       shoutcastInfo.uniqueListeners) + newline +
                               getString(R.string.metadata_peak_listeners,
                                       shoutcastInfo.peakListeners) + newline +
                               getString(R.string.metadata_max_listeners,
                                       shoutcastInfo.maxListeners) + newline +
                               getString(R.string.metadata_bitrate,
                                       shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and the dialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    private void refreshPlaylistView() {
        boolean servicePlayingPlaylist;

        int scrollIndex;
        SharedPreferences sharedPrefs;

        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context, row listener and
            // context menu creator; later calls only swap the playlist in.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio243538));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // Scrolls back to the row saved by savePlaylistPosition, or row 0 when none was
                // saved.
                scrollIndex = sharedPrefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist, so a paused track of this same playlist is left alone.
            if (needsRefreshAction && playlist != null && audioService != null) {
                servicePlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlayingPlaylist)) {
                    playTrackAt(0);
                }
                needsRefreshAction = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the activity title string as the analytics title.
        return getString(R.string.Audio243538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared navigation checker says so for this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that aligns the cache service's entries with files on disk and with the
     * player's state. The activity field must be set before execute, as cacheConnection does;
     * onPostExecute redraws the list on the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio243538 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean deleteOnExit;
            boolean changed;
            boolean downloadsEnabled;
            changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache-enabled setting is part of the file test, so with caching off every
                // cached entry has its flag cleared.
                deleteOnExit = CacheSettings.isCacheEnabled();
                downloadsEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() in place of the service's current item.
                    AudioItem serviceCurrentItem = servicePlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    int i;

                    for (i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel stops the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(serviceCurrentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only when caching is on and the file
                                    // at the service's path still exists; otherwise the flag is
                                    // cleared and the list marked changed.
                                    boolean hasFile = deleteOnExit &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.
                                                    getFilePath(uri)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable, non-stream items are
                                // queued again without autoplay; PLAYING or STREAMING entries that
                                // are not the service's current item are set to STOPPED.
                                if (downloadsEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!servicePlayingPlaylist || !sameItem)) {
                                    // The item is no longer the one being played.
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the player.
                            if (servicePlayingPlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-file check runs.
                    int count = activity.playlist.size();
                    int i;
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).cached) {
                                boolean hasFile = deleteOnExit &&
                                        activity.audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0 &&
                                        new File(activity.audioCacheService.
                                                getFilePath(uri)).exists();

                                if (!hasFile) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean update = result.booleanValue();

            // The list is redrawn only when a change was made and the task was not cancelled
            // meanwhile.
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
