/*
 * Runs a screen that lists the audio tracks named in its array resources and drives playback
 * through a bound AudioService, with an AudioCacheService bound alongside it for downloads and
 * per-track cache state. The track list is built in one of two ways. It can come straight from the
 * resources, or, when those resources need expanding, from Audio243513_PlaylistManager: the
 * activity starts that service with an action intent, the finished Playlist is passed through the
 * manager's static loaded-playlist slot, and a broadcast tells PlaylistManagerReceiver to pick it
 * up. Player state reaches the screen through AudioServiceReceiver broadcasts and through direct
 * polling in updateSeekBar and progressUpdater, which drive the seek bar, time labels, play/pause
 * buttons and row markers. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the UI playlist and the service whenever they change. Service bindings and receivers are
 * made in onStart and released in onStop.
 */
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player controls wired in onCreate, and as the
 * PlaylistAdapter's row-tap and context-menu callback, so list rows and buttons both lead into
 * playTrackAt and the service intents built in this class.
 */
public class Audio243513 extends
        AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static NavigationChecker parentReachability = new NavigationChecker();
    /**
     * Handles the five audio-service actions registered in onStart. A state change updates the
     * title, buttons, blink, seek bar and row markers. A position change moves the seek bar, a
     * now-playing change sets the title, an error replaces the title with its message, and a track
     * change does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction may be null; every test below calls equals on the string literal, so a
            // null action simply matches no branch.
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played.
            if (! isPlayingPlaylist()) {
                return;
            }

            //
            // Change in the player state?
            //
            if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                intent.getIntExtra(
                        "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws for any other string, including a missing extra.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    // Preparing is treated like playing for the buttons, so the pause button shows
                    // while the track loads, and the clock restarts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // Stopping the blinker can leave the time label hidden halfway through a
                        // blink, so it is forced visible again here and in the Stopped and Playing
                        // cases.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it may need to be found again before it can be
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // Set playback button states.
                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it is the "no track"
                        // message.
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            // Trace: after an error the title holds that message, and the stop
                            // clears it to an empty string; if the title already reads the
                            // no_track string it is left as is.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads the duration and position from the service,
                        // re-enables dragging and posts progressUpdater, which keeps the clock
                        // running while playback lasts.
                        updateSeekBar();

                        // Set playback button states.
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Set playback button states.
                        updatePlayButtons(false);

                        // While paused, the blinker flashes the current time; it is stopped again
                        // by the next Preparing, Stopped or Playing broadcast.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Mark the row when playing or loading.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // The whole list is redrawn so every row marker is checked against the new state;
                // trackList is set in onCreate, so only the adapter can be missing here.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            //
            // Change in the play position?
            //
            else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is synced to the player, but only if it's
                // already set up.
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum that updateSeekBar
                    // takes from getDuration; a missing extra yields 0, which also resets the
                    // clock to its formatted zero.
                    int currentPosition = intent.getIntExtra(
                            "com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }

            else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the "now playing" text.
                String nowPlaying =
                        intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Trace: null or empty text becomes the no_track string. "Song A" becomes an
                    // empty string when the service is Stopped and the title shows anything other
                    // than no_track, and stays "Song A" otherwise.
                    if (audioService != null &&
                            audioService.getState() ==
                                AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {

                        // Keep the player service from replacing a
                        // meaningful status text.
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                // setTrackTitle also stores the text in statusText, so it survives a rotation
                // through onSaveInstanceState.
                setTrackTitle(nowPlaying);
            }

            else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            }

            else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                // A missing message leaves the current title, and with it statusText, unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action for any intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
     * branches are empty, so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio243513_PlaylistManager. The loaded and expanded broadcasts carry no list; the list is
     * read from the manager's static slot. PLAYLIST_NOT_LOADED falls back to expandPlaylist, which
     * shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Is the service playing this playlist (or nothing at all)?
                boolean playingThisPlaylist =
                        (audioService != null &&
                            (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Both checks run before playlist is replaced. playingThisPlaylist compares
                // against the old list, and the modes come from preferences first, so the user's
                // shuffle and repeat choices override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist.
                Playlist newPlaylist = Audio243513_PlaylistManager.getLoadedPlaylist();
                // A null slot means there is nothing to adopt; the screen keeps its old list and
                // saves nothing.
                if (newPlaylist != null) {
                    // Inject the UI's repeat and shuffle modes into the new
                    // playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before setupTrackList, so the current index it
                    // carries over from the service is already set when the adapter is given the
                    // list.
                    syncServicePlaylist(playlist);

                    // Update track list.
                    setupTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list, with the current modes, back through the manager to
                    // Audio243513_playlist.json; the PLAYLIST_SAVED reply takes no action.
                    savePlaylist();

                    // Tell the service the new playlist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        // playingThisPlaylist is only true with a non-null audioService, so this
                        // access is covered. Each place in this class that hands the service a
                        // playlist also resets playbackFlags to 0.
                        audioService.playbackFlags = 0;
                    }

                    // Update the seek bar.
                    updateSeekBar();

                    // If this list is paused in the service, the clock blinks again to match what
                    // the Paused broadcast would have started.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // This playlist isn't saved.
                // Expand it here.
                expandPlaylist();
            }
            else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Is the service playing this playlist (or nothing at all)?
                boolean playingThisPlaylist =
                        (audioService != null &&
                            (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The expanded list is handled like a loaded one, but without savePlaylist (the
                // expand request already asked for SAVE_AFTER_EXPANDING) and without a seek bar
                // update. The progress indicator is hidden even when the slot is empty.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist.
                Playlist newPlaylist = Audio243513_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Inject the UI's repeat and shuffle modes into the new
                    // playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update track list.
                    setupTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Tell the service the new playlist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }

                // Remove the progress indicator.
                hideRefreshAction();
            }
            else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here.
            }
            else if ("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local shadows the statusText field, so the title status is not touched by
                // an error here.
                String statusText = intent.getStringExtra(
                        "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only a failed expansion clears the refresh progress; every other error
                        // status leaves the indicator as it is.
                        case ERROR_EXPANDING: {
                            // Remove the progress indicator.
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
       }
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; most player actions
     * check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks, and reset by onStop after
     * unbinding.
     */
    private boolean cacheBound;
    /**
     * Bound alongside the audio service in onStart. Most of its calls are guarded by a null check,
     * with service intents as the fallback for downloads and deletes.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last toolbar colour other than -1 from onToolbarSwatchReady, painted behind the player
     * controls.
     */
    private int toolbarColor;
    /**
     * A new task is created each time the cache service connects, and it is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Round-tripped through the bundle as TrackInfoScrollY and applied by onPrepareDialog, so the
     * info dialog reopens at the same offset.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog and round-tripped
     * through the bundle under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * starts the fetch from it and onSaveInstanceState stores it as GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewHtml and carried through the bundle as LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Last text passed to setTrackTitle; it is compared against the no_track string by the
     * receiver and saved as StatusText.
     */
    private String statusText;
    /**
     * True when the array resources need expansion by the playlist manager; it gates the save in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupTrackList or the service connection plays track 0 once both the list and the
     * service are ready, then clears it; onCreate resets it to false.
     */
    private boolean pendingSync;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor; the same value is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int defaultSource = -1;
    /**
     * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none;
     * the type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position waiting alongside pendingPermissionType, or -1; the two are set and reset
     * together.
     */
    private int pendingPermissionItem = -1;
    /**
     * Next visibility the blinker will apply; it is flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, the main thread, so task callbacks post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service once bindService in onStart or playTrackAt connects, then
     * reconciles the screen's playlist with the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The cast to ServiceBinder only works for a service in this process, where the binder
            // object itself is handed over.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // With serviceBound set, later playTrackAt calls refresh the seek bar instead of
            // binding again.
            serviceBound = true;
            updateSeekBar();

            // Blink the current time while the player is paused.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // Resumes the paused-clock blink that the Paused broadcast would otherwise have
                // started.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Do we have a playlist to hand to the audio player service?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Trace: if the service already plays this list, its object is adopted and the
                // adapter switched to it, so both share index and state. If it plays a different
                // non-empty list, nothing is handed over and that list is left alone. If it has no
                // list or an empty one, it gets this list with autoplay off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request made before the service was bound is carried out now, from the
                // first track.
                if (pendingSync) {
                    playTrackAt(0);
                    pendingSync = false;
                }
            }

            // Set up the repeat and shuffle icons.
            updateShuffleIcon(getShuffleMode());
            // The icons follow the stored modes, falling back to the list or the service only when
            // no mode was read.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, asks it for the Audio243513_cache.dat data, then starts a
     * CacheSyncTask that queries hasItem and getItem for each row.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio243513_cache.dat");
            // A fresh task is needed on each connection because an AsyncTask can be executed only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio243513.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRef is dropped together with the binding; cacheService itself keeps its
            // reference.
            cacheRef = null;
        }
    };

    // Toggles the current time's visibility while the player is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Trace from the start value false: the first tick hides the clock and sets the flag
            // to true, the next tick shows it again, and so on; blinker.stop leaves the flag where
            // it was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends once the service stops playing or onStop nulls seekBar; updateSeekBar
            // starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position; the bar is still given -1, and the clock reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio243513.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set in onCreate from R.id.recycler and used without null checks elsewhere, so the layout
     * must provide it.
     */
    protected RecyclerView trackList;

    /**
     * Its first fully visible row is saved as listIndex in saveListPosition and scrolled to again
     * in setupTrackList.
     */
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Null until onCreateOptionsMenu finds it, and kept null when no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is set when the list is expandable.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is up; it decides whether the dialog's scroll offset is
     * saved and which max age onCreate uses when loading.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheRef;
    /**
     * A single toast reused by showMessage.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for the controls and for the active shuffle and repeat icons; applyColors replaces it
     * with a colour from the toolbar theme or swatch.
     */
    private int primaryColor = -536870913;  // color text & icons
    /**
     * Tint for the inactive shuffle and repeat icons, derived from primaryColor in applyColors.
     */
    private int iconColor = -536870913;
    /**
     * True while bound to the audio service; cleared in onStop and on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not bind twice; cleared in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * These menu flags decide which rows the context menu offers and whether share sits in the
     * action bar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable with the inactive tint; SHUFFLE only
     * retints with primaryColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, with SEQUENTIAL when the key
     * is absent; a stored string that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get it from the app preferences.
        SharedPreferences appPrefs =
                getSharedPreferences(
                        "com.TalsaBex.TalsaBex.AudioActivity",
                        Context.MODE_PRIVATE);
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                appPrefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fallback order when no mode was read: the UI list, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            // Get it from the playlist model owned by the UI.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }

            // No UI-owned playlist model. Get it from the player.
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the UI list, then to the service's list, then to the icon and
     * preferences, and shows message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Tell the UI's playlist model owner.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If we have a reference to the player service, tell it.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // Trace: when the service list is the same object as the UI list (adopted on connect),
            // the UI shuffle has already reordered it, hasSameOrder is true, and it is not
            // shuffled twice. A separate list, or a service list with no UI list, is shuffled on
            // its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? ! svcPlaylist.hasSameOrder(playlist) : true)) {

                svcPlaylist.shuffle();
            }
        }

        // Update the icon.
        updateShuffleIcon(shuffleMode);

        // Save it to the app preferences.
        SharedPreferences appPrefs =
            getSharedPreferences(
                    "com.TalsaBex.TalsaBex.AudioActivity",
                    Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the value before returning; getShuffleMode reads this key back on
                // its next call.
                editor.commit();
            }
        }

        // Post a message.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with the inactive tint. ONE_TRACK shows
     * the repeat-one drawable and ALL_TRACKS the plain one, both tinted primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the icon ends up tinted
                    // primaryColor in SRC_IN mode.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get it from the app preferences.
        SharedPreferences appPrefs =
                getSharedPreferences(
                        "com.TalsaBex.TalsaBex.AudioActivity",
                        Context.MODE_PRIVATE);
        if (appPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    appPrefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // Get it from the playlist model owned by the UI.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }

            // No UI-owned playlist model. Get it from the player.
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }

            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by editing its
     * playlist; the UI list, icon and preferences follow.
     */
    private void setRepeatModeWithMessage(Playlist.RepeatMode repeatMode, String message) {
        // Tell the player service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Tell the UI's playlist model owner.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon.
        updateRepeatIcon(repeatMode);

        // Save it to the app preferences.
        SharedPreferences appPrefs =
                getSharedPreferences(
                        "com.TalsaBex.TalsaBex.AudioActivity",
                        Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Post a message.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * One Toast is made on first use and its text replaced afterwards, so quick repeated taps
     * update a single toast.
     */
    private void showMessage(String message) {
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

    private void applyColors(int color) {
        // -1 means take the text color from the toolbar theme.
        if (color == -1) {
            // A color of -1 asks for the toolbar theme's text colour; any other value is used as
            // is. When the theme attribute does not resolve, primaryColor keeps its previous
            // value.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }

        // iconColor starts equal to primaryColor and becomes its inactive variant when the toolbar
        // theme resolves.
        iconColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Caches the label on first lookup; a missing view makes this a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);

            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);

            }
            default: {
                String message = "Invalid type: " + type;
                throw new IllegalArgumentException(message);
            }
        }
    }

    /**
     * True only when the service is bound, the screen has a list, and the service's list isSameAs
     * it; the service's list may still be a different object.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Null URLs and the one stored in lastBad7Html give false; onPrepareDialog fetches stream
     * metadata only when this is true.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBad7Html);
    }

    /**
     * Checks the file at the cache service's path for the URI; a null or empty URI or a missing
     * service gives false. Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null &&
                url != null &&
                url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Builds the "listening to" text for a track. Trace: title Song, artist A, no album, year 1999
     * and remote URI U give "Song (A, 1999) U". An empty title gives just the URI, with no
     * details. A null item gives the template filled with an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText == null || trackText.length() <= 0) {
                trackText = item.uri == null || item.uri.length() <= 0 ?
                        "" : item.uri;
            } else {
                String detailText = item.artist;
                String otherDetailText = item.album;
                String otherOtherDetailText = item.year;
                boolean hasDetail = (
                        detailText != null && detailText.length() > 0);
                boolean hasOtherDetail = (
                        otherDetailText != null && otherDetailText.length() > 0);
                boolean hasOtherOtherDetail = (
                        otherOtherDetailText != null && otherOtherDetailText.length() > 0);
                // Details are joined with ", " in artist, album, year order, skipping empty ones,
                // inside one pair of parentheses.
                if (hasDetail || hasOtherDetail || hasOtherOtherDetail) {
                    trackText += " (";
                    if (hasDetail) {
                        trackText += detailText;

                        if (hasOtherDetail) {
                            trackText += ", " + otherDetailText;
                        }
                        if (hasOtherOtherDetail) {
                            trackText += ", " + otherOtherDetailText;
                        }
                    }
                    else if (hasOtherDetail) {
                        trackText += otherDetailText;

                        if (hasOtherOtherDetail) {
                            trackText += ", " + otherOtherDetailText;
                        }
                    }
                    else if (hasOtherOtherDetail) {
                        trackText += otherOtherDetailText;
                    }
                    trackText += ")";
                }

                // Remote tracks get their URI appended after a space.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
        }

        trackText = getString(
                R.string.listening_to,
                trackText);
        return trackText;
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Identity test: only the shared TrackMetadata.empty() instance counts as no metadata, so
        // any other non-null object fills the stream status lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // When a song title is present, it follows the track title after a blank line.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // An onlineStatus of 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those sections after
        // a fetch; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks. The dialog swap is posted to the handler so it runs on the main
     * thread after the current callback returns. The pending fields are cleared first, so
     * onSaveInstanceState no longer stores the item as still being fetched.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Replace the progress dialog with the track info.
                    removeDialog(3);
                    // The fields and showingTrackInfo must be set before showDialog, because
                    // onPrepareDialog(2) fills the view only when showingTrackInfo is true and
                    // reads the fields at that moment.
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243513_activity_title);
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
     * Parent screens are taken from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is compared with the no_track string by AudioServiceReceiver and saved in the
     * bundle.
     */
    private void setTrackTitle(String titleText) {
        // Save the status text in case something interesting (such as an
        // error) is happening.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Positions the UI list at the track, hands it to the service and starts the play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or the service is
     * not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) trackList.getAdapter();
        // The item comes from the adapter, which holds the same list after setupTrackList.
        AudioItem item = playlistAdapter != null ?
                (AudioItem) playlistAdapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra(
                    "com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
                    position);
            // Starting the service, not only binding it, lets playback continue after onStop
            // unbinds. With trackTitleView cleared, the next updateSeekBar takes the title from
            // the service. An unbound screen binds with the play intent; a bound one refreshes the
            // seek bar now.
            startService(playIntent);

            // Forget the cached track title view.
            trackTitleView = null;

            // Bind to the service to get position updates.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds an empty shell list with this playlist id, the current modes and this class as owner,
     * and places it in the manager's static slot before startService is called. The EXPAND intent
     * then carries the resource ids, the file name and SAVE_AFTER_EXPANDING. Progress stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio243513_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio243513/playlist_722271_591227_243513";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Post the playlist to the side channel.
        Audio243513_PlaylistManager.setLoadedPlaylist(expander.build());

        // Expand the list from resources.
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio243513_track_files);
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio243513_track_titles);
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio243513_track_descriptions);
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio243513_track_types);
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
            "Audio243513_playlist.json");
        intent.putExtra(
            "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        // Expand the playlist in a background service.
        startService(intent);

        // Start a progress indicator associated with the refresh action.
        showRefreshAction();
    }

    /**
     * Asks the manager to load Audio243513_playlist.json within maxAgeInMillis; 86400000 is 24 ×
     * 60 × 60 × 1000, one day. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis) {
        Intent intent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.LOAD",
                null,
                this,
                Audio243513_PlaylistManager.class);

        intent.putExtra(
                "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243513_playlist.json");
        intent.putExtra(
                "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * The adapter is created once, with this activity as listener and menu creator; later calls
     * only swap its list. The scroll position saved as listIndex is restored each time.
     */
    private void setupTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio243513);

                trackList.setAdapter(adapter);
            } else {
                // Update the adapter's playlist.
                PlaylistAdapter adapter =
                        (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int topIndex = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(topIndex);
                }
            }

            // Start playback if a sync was pending.
            if (pendingSync && playlist != null && audioService != null) {
                // A pending play starts track 0 only when the service is stopped, or paused on a
                // different list; either way pendingSync is then cleared.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! sameList)) {
                    playTrackAt(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service and carries over the playing track. Callers assign playlist
     * = newPlaylist first, so the equality test compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // When the lists differ and are not the same playlist, the method returns without
                // handing anything over, so playback of another list is untouched.
                if (! serviceList.isEqualTo((Object) playlist)) {
                    if (! serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the playing track over to the new playlist.
                    int playingIndex = serviceList.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first by item
                    // and then by URI. Trace: index -1 with current item B at position 4 of the
                    // new list gives 4.
                    if (playingIndex == -1 ||
                            ! AudioItem.areSame(
                                serviceList.getItem(playingIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copies the service's player state into the list; saveListPosition later stores
                // it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Stores the first fully visible row in this activity's preferences, with -1 (no row fully
     * visible) stored as 0. When a list exists, its player state and current index are stored too.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int topIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * Publishes the current list in the manager's static slot and asks for it to be written to
     * Audio243513_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.action.SAVE",
                null,
                this,
                Audio243513_PlaylistManager.class);

        intent.putExtra(
                "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
                "Audio243513_playlist.json");
        Audio243513_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(
                        Context.TELEPHONY_SERVICE);

        // Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
        // treated as having it.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view, which shows the progress; before the menu exists,
     * the request is remembered in progressPending.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Show it once the menu has been created.
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a remembered request is dropped too.
        progressPending = false;
    }

    private void updateSeekBar() {
        // seekBar is looked up afresh on each call because onStop nulls it; dragging is enabled
        // only while the service plays this list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values from the service
                    // and from the user are both in the service's position units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // trackTitleView is null after playTrackAt or onStop, which is the cue to
                        // refresh the title from the service.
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

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. User drags seek the service only while
                // it plays this list; otherwise only the clock moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                // Passing isPlaying lets updatePlayButtons show pause only when this list is the
                // one playing.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, list present, valid position, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast naming the problem.
     * Only after all pass is SetRingtoneService started with the item, the list's folder and the
     * type.
     */
    private void setAsSound(int position, int type) {
        boolean isSDPresent = Environment.MEDIA_MOUNTED
                        .equals(Environment.getExternalStorageState());

        if (isSDPresent) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // Get the selected list item.
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // ERROR: Unable to set [ringtone/notification sound/alarm
                        // sound]. It's a live stream.
                        Toast.makeText(
                                Audio243513.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // ERROR: You can't set the ringtone on a device without
                        // a telephony radio.
                        Toast.makeText(
                                Audio243513.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneService = new Intent(
                                Audio243513.this,
                                SetRingtoneService.class);

                        ringtoneService.putExtra(
                                "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneService.putExtra(
                                "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneService.putExtra(
                                "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(ringtoneService);

                    }
                }
                else {
                    // ERROR: Could not get the selected item.
                    Toast.makeText(
                            Audio243513.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                // ERROR: No playlist.
                Toast.makeText(
                        Audio243513.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // ERROR: Unable to set [ringtone/notification sound/alarm
            // sound]. External storage is inaccessible.
            Toast.makeText(
                    Audio243513.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * 23 onward, the user's Settings.System.canWrite grant decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. With the grant
     * already in place, the sound is set at once. Otherwise the system prompt is shown, after the
     * rationale dialog when Android asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermission(int soundType, int position) {
        pendingPermissionType = soundType;
        pendingPermissionItem = position;

        int permissionCheckWrite = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission isn't granted to write to external storage, request
        // it.
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both buttons share this listener. OK requests the permission
                                // with the pending type as request code; any other button clears
                                // the pending request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio243513.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The switch maps 1, 2 and 3 to the ringtone, notification and alarm types used
            // throughout; pendingPermissionItem was set from position above.
            switch (soundType) {
                case 1:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request was handled at once, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Records the request and offers the system screen for the write-settings permission;
     * onActivityResult with request code 50 picks up from there.
     */
    private void requestSettingsPermission(int soundType, int position) {
        pendingPermissionType = soundType;
        pendingPermissionItem = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application's
                                // package.
                                intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each row item uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Use the position to know which row was clicked.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Set the context menu title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are always added, whatever the track's type or cache state.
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

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Use the position to know which row was clicked.
        if (position >= 0) {
            // Play the track.
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing the dialog with back goes to onCancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Trace: true while the service plays a different
     * list becomes false, so play shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Playing or about to play? We could be here when either starting or
        // stopping the service.
        isPlaying = (isPlaying && isPlayingPlaylist());

        // Get the button the user clicks to play.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Hide it while the player is playing.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the button the user clicks to pause.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Show it while the player is playing.
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // 50 is the request code used by requestSettingsPermission.
        if (requestCode == 50) {
            // The result code isn't checked; the settings permission is
            // queried directly.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionItem != -1) {

                    // With write-settings now granted, the flow continues to the storage
                    // permission step for the same sound and row.
                    requestSoundPermission(
                            pendingPermissionType,
                            pendingPermissionItem);
                }
            } else {
                // Still without write-settings, the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls wired in onCreate, plus a stop button. Play hands this list to the
     * service and plays its current index, or 0 when there is no list. Pause and stop send the
     * service's actions. Prev and next step the service when it plays this list, and otherwise
     * step the UI list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Get which button was clicked.
            int buttonId = v.getId();

            switch (buttonId) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        int position = playlist != null ?
                                playlist.getCurrentIndex() :
                                0;

                        playIntent.putExtra(
                                "com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    // Pause button?
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous button?
                    if (isPlayingPlaylist()) {
                        // The player is playing this list. So, let the
                        // service step to the previous track.
                        Intent prevIntent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Step the playlist.
                        if (playlist != null) {
                            // With another list playing, the UI list steps on its own and only the
                            // row markers change.
                            playlist.previous();

                            // Bring the list into sync.
                            RecyclerView.Adapter rvAdapter = trackList.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Next button?
                    if (isPlayingPlaylist()) {
                        // The player is playing this list. So, let the
                        // service step to the next track.
                        Intent nextIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else {
                        // Step the playlist.
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            // Bring the list into sync.
                            RecyclerView.Adapter rvAdapter = trackList.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatModeWithMessage(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatModeWithMessage(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatModeWithMessage(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateContextMenu, and the group id carries
     * the action. An id of -1 or an unknown group goes to the superclass. Every known group counts
     * as handled, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handledContextMenuItem;

        // Get the position. We passed the item index in the original menu.
        int itemPosition = menuItem.getItemId();
        if (itemPosition != -1) {
            // Process the context menu items we own.
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Ringtone.
                    if (ringtoneMenuEnabled) {
                        // Write-settings is checked first; without it, the settings screen flow
                        // runs and returns through onActivityResult to the storage permission
                        // step.
                        if (canWriteSettings()) {
                            requestSoundPermission(
                                    1,
                                    itemPosition);
                        } else {
                            requestSettingsPermission(
                                    1,
                                    itemPosition);
                        }
                    }
                    break;
                }

                case 2: {
                    // Notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(
                                    2,
                                    itemPosition);
                        } else {
                            requestSettingsPermission(
                                    2,
                                    itemPosition);
                        }
                    }
                    break;
                }

                case 3: {
                    // Alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(
                                    3,
                                    itemPosition);
                        } else {
                            requestSettingsPermission(
                                    3,
                                    itemPosition);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share.
                    if (shareMenuEnabled) {
                        Playlist playlist = this.playlist;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // Get the selected list item.
                            AudioItem item = playlist.getItem(itemPosition);

                            if (item != null) {
                                String trackText = buildTrackLabel(item);
                                // An empty label falls back to the app-name text.
                                String url = trackText.length() == 0 ?
                                        getString(
                                                R.string.listening_to,
                                                AppInfo.getAppName(this, defaultSource)) :
                                        trackText;

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            }
                            else {
                                // ERROR: Could not get the selected item.
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // ERROR: No playlist.
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    // Get info for the track.
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(itemPosition);

                        if (item != null) {
                            item.source.isLiveStream();

                            // Show a progress dialog while the info is
                            // fetched.
                            pendingTrackItem = item;
                            // pendingTrackItem is set before showDialog because
                            // onPrepareDialog(3), run as the dialog is shown, starts the fetch
                            // from it.
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download option.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null && item.isDownloadable() && ! item.source.isLiveStream()) {
                            if (cacheService != null) {
                                // Group 11 passes true as the last argument and group 12 passes
                                // false, matching the AUTOPLAY extra each sends when the cache
                                // service is not bound. Live streams are never downloaded.
                                cacheService.enqueueDownload(item.uri, false, true);
                            }
                            else {
                                // The cache service isn't running; ask it to
                                // start the download.
                                Intent downloadIntent = new Intent(
                                        "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.TalsaBex.TalsaBex.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra(
                                        "com.TalsaBex.TalsaBex.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    // Download option.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null && item.isDownloadable()) {
                            if (! item.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.uri, false, false);
                                }
                                else {
                                    // The cache service isn't running; ask it
                                    // to start the download.
                                    Intent downloadIntent = new Intent(
                                            "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra(
                                            "com.TalsaBex.TalsaBex.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra(
                                            "com.TalsaBex.TalsaBex.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; without one, nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both just play the row.
                case 14: {
                    // Play option.
                    playTrackAt(itemPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    // Play option.
                    playTrackAt(itemPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                case 16: {
                    // Check if it's the current item. If so, pause it.
                    boolean itemIsCurrent =
                            audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemPosition);
                    if (itemIsCurrent) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    // Check if it's the current item. If so, stop it.
                    boolean itemIsCurrent =
                            audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemPosition);
                    if (itemIsCurrent) {
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                }

                case 18: {
                    // Rewind the track to the start.
                    if (audioService != null && playlist != null) {
                        boolean adapterNeedsRefresh = false;
                        // For the current track, the service seeks to 0 and the cache service's
                        // stored value for the URI is set to 0. For other rows, only the stored
                        // value is reset, and only with a bound cache service. The list is redrawn
                        // when anything changed.
                        boolean itemIsCurrent =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemPosition);
                        if (itemIsCurrent) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setValue(
                                        playlist.getUri(itemPosition),
                                        0);
                            }
                            adapterNeedsRefresh = true;
                        }

                        // Not current.
                        else {
                            if (cacheService != null) {
                                cacheService.setValue(
                                        playlist.getUri(itemPosition),
                                        0);
                                adapterNeedsRefresh = true;
                            }
                        }

                        if (adapterNeedsRefresh) {
                            // Bring the list into sync.
                            RecyclerView.Adapter rvAdapter = trackList.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete option.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // With the cache service bound, the file is deleted directly;
                            // otherwise a DELETE intent starts the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                // The cache service isn't running; ask it to
                                // delete the file.
                                Intent cacheIntent = new Intent(
                                        "com.TalsaBex.TalsaBex.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.TalsaBex.TalsaBex.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handledContextMenuItem = true;
        } else {
            handledContextMenuItem = super.onContextItemSelected(menuItem);
        }

        return handledContextMenuItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub is inflated before the buttons are looked up, and
        // the recycler and layout manager exist before setupTrackList may run below. Restored
        // state comes next, then the choice of playlist source, with colours last.
        super.onCreate(savedInstanceState);

        // Set up the layout.
        setToolbarTitle(R.string.Audio243513_activity_title);

        // Inflate the player controls.
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; if inflation yields
            // nothing, the stub is hidden.
            toolbarStub.setInflatedId(View.NO_ID);
            View inflatedView = toolbarStub.inflate();
            if (inflatedView == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        // Play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle mode icon.
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat mode icon.
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the list of tracks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; trackList is used below and elsewhere without a
        // null check.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultSource == -1) {
            defaultSource = AppInfo.getAccentColor(this);
        }

        // Restore the saved state.
        boolean trackInfoWanted;
        // Restores what onSaveInstanceState wrote; on a fresh start none of it applies and no
        // track info is wanted.
        if (savedInstanceState != null) {
            // Get the track info, if we were displaying it last.
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastBad7Html = savedInstanceState.getString(
                    "LastBad7Html");

            pendingTrackItem = (AudioItem)
                    savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A fetch in progress or an open info dialog both count as wanting track info.
            trackInfoWanted = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            // Get the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            trackInfoWanted = false;
        }

        pendingSync = false;
        // When the manager is idle, the list is loaded or built now; when it is busy, no new
        // request is sent and the screen waits for its broadcasts.
        if (! Audio243513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio243513_track_types,
                    R.array.Audio243513_track_files);

            if (playlistExpandable) {
                // The list needs expansion. Display the refresh indicator
                // to show something's going on.
                needsRefresh = true;

                // Load a saved playlist younger than a day, or any saved
                // playlist when track info is involved.
                loadPlaylistWithMaxAge(
                        ! showingTrackInfo && ! trackInfoWanted ?
                                86400000L :
                                0L);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable resources are turned into the list synchronously here, with the
                // stored modes, and shown straight away.
                expander.playlistId = "Audio243513/playlist_722271_591227_243513";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio243513_track_files,
                        R.array.Audio243513_track_titles,
                        R.array.Audio243513_track_descriptions,
                        R.array.Audio243513_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            // The playlist manager is already at work.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio243513_track_types,
                        R.array.Audio243513_track_files);
                needsRefresh = playlistExpandable;
            }

            // Only an expansion in progress shows the indicator; a load in progress does not.
            if (Audio243513_PlaylistManager.isExpanding(this)) {
                // Display the progress indicator while we're waiting.
                showRefreshAction();
            }
        }

        // Allow UI elements to adjust the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad banner.
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        // Get the current screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the progress shown while info is fetched.
     * Each is created once and reused until removeDialog; onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog's
                                // scroll offset stops being saved.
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

            case 3:
                // Progress while getting the track info.
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                // Cancelling with no task pending only dismisses the dialog. With
                                // a task pending, the task is cancelled, the pending fields are
                                // cleared, and the dialog is removed so the next show creates it
                                // afresh.
                                if (pendingTask != null) {
                                    // Cancel the task.
                                    pendingTask.cancel(true);

                                    // Dismiss the progress dialog.
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = null;
        }

        // Unknown ids go to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is disabled, the share item is removed from the menu.
        if (shareActionEnabled) {
            // Show the share action in the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needsRefresh is set; a progress request made earlier
        // is replayed now that refreshItem exists.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any metadata fetch, drops the service reference and stops the blinker.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Share text priority: first the service's now-playing text (unless it is the no_track string)
     * plus a remote track's URI; else the label of the list's current track; else the app-name
     * fallback. The shuffle items leave handledOptionsItem false, so the superclass still sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handledOptionsItem = false;
        switch (menuItem.getItemId()) {
            // Offer what's playing to share.
            case R.id.share: {
                String shareText = "";

                // Try to get the currently playing track.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the track URL if it should be shared.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += track.uri;
                    }
                }
                // Otherwise use the playlist's current selection.
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel(currentItem);
                    }
                }

                // Still have nothing to send; fall back to the default title.
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, defaultSource));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                handledOptionsItem = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                handledOptionsItem = true;
                break;
            }

            case R.id.refresh: {
                // Save the current top list index.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handledOptionsItem = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
                    handledOptionsItem = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOptionsItem = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOptionsItem = true;
                }
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handledOptionsItem = true;
                break;
            }
        }

        return handledOptionsItem || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the screen leaves the foreground.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the artist, album, year, stream and description sections, headings and
        // dividers included, are each shown only when their text is non-empty, and the title falls
        // back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        // Set up the track info dialog.
        if (id == 2) {
            // Locate each component within the inflated layout.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Track info progress.
            final AudioItem item = pendingTrackItem;
            // Live streams fetch stream metadata only when isNewHtml is true, and otherwise show
            // the empty metadata at once. Assets and files each use their own task with the same
            // callback.
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Stream: fetch the stream metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(
                                    TrackMetadata metadata) {

                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(
                                TrackMetadata metadata) {

                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;

                        try {
                            String path = item.uri;
                            String dir = (playlist != null) ? playlist.folder : null;
                            // Assets sit under the list's folder when that folder is non-empty.
                            // Trace: folder music and URI a.mp3 give music/a.mp3.
                            if (dir != null && ! "".equals(dir)) {
                                path = dir + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ioe) {
                            // A failed open clears the pending fetch and removes the progress
                            // dialog through the handler, so no info dialog follows.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            final Handler handler1 = handler;
                            if (handler1 != null) {
                                handler1.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Clear the progress dialog.
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no item to fetch for, the progress dialog is removed.
                final Handler handler1 = handler;
                if (handler1 != null) {
                    handler1.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Clear the progress dialog.
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu is prepared, checks the submenu entries that match the stored shuffle and
     * repeat modes; unknown repeat modes mark OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle options. Mirror the current shuffle mode in the menu.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        SubMenu repeatModeSubmenu = null;
        if (submenu != null) {
            repeatModeSubmenu = submenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int resId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem repeatMenuItem = repeatModeSubmenu.findItem(resId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        // Repeat options. Mirror the current repeat mode in the menu.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        submenu = menu.findItem(R.id.repeat_mode);
        repeatModeSubmenu = null;
        if (submenu != null) {
            repeatModeSubmenu = submenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int resId;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatMenuItem = repeatModeSubmenu.findItem(resId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // Request codes 1 to 3 are the sound types used by requestSoundPermission. A denial does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {

                    // Set the item as the ringtone.
                    setAsSound(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {

                    // Set the item as the notification sound.
                    setAsSound(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {

                    // Set the item as the alarm sound.
                    setAsSound(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        // On return to the screen, an expandable list is checked against the manager's status.
        // EXPANDED reruns the expansion, SAVED reloads a file no older than a day, and any other
        // status leaves the list as is.
        super.onRestart();

        // Check for a playlist update.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio243513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load it if it's younger than a day.
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here mirror the reads in onCreate. The scroll offset is stored only while the
        // info dialog shows and its view exists; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // If we're fetching track info, continue fetching it.
        if (pendingTrackItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        // Populate the track info state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(
                            "TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(
                "StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean(
                "NeedRefreshAction",
                needsRefresh);

        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        // Save any status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to both services once, guarded by serviceBound and serviceBinding, registers each
        // missing receiver, and refreshes the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! serviceBinding) {
            // Bind to the audio service.
            serviceBinding = true;

            Intent playIntent = new Intent(
                    "com.TalsaBex.TalsaBex.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            playIntent.putExtra(
                    "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE",
                    0);
            bindService(
                    playIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is not bound again while the
            // audio binding is up or pending.
            bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations and unregistrations pair up.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts sent with that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds both services, unregisters the receivers, and drops the cached
        // views.
        super.onStop();

        if (playlistExpandable) {
            if (! Audio243513_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the background loop stop at its next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the player service.
        if (serviceBound) {
            // Unbinding also resets serviceBinding so the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart; a null
        // trackTitleView also makes updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Remove any refresh action still around.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        // A colour of -1 leaves the controls' background alone; the swatch always goes to
        // applyColors, where -1 means theme colours.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout toolbar =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on a background thread and reads the activity's fields directly to bring the cache
     * service's per-track entries in line with the list, the cache settings and the player. It
     * returns whether any entry changed, and onPostExecute redraws the list only then. The loop
     * checks isCancelled on each row, so onStop's cancel stops it between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task keeps this reference while it runs.
         */
        Audio243513 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedContent;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaying = (activity.playlist.isSameAs(
                                                            activity.audioService.getPlaylist()));
                    // svcItem is the service's current item only when the service plays this list;
                    // otherwise AudioItem.empty() is compared against each row.
                    AudioItem svcItem = servicePlaying ?
                                                    activity.audioService.getCurrentItem() :
                                                    AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    changedContent = false;
                    for (int i = 0;
                         i < itemCount &&
                         ! isCancelled();
                         i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemSelected = (item.isSameAs(svcItem));

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(itemUri);

                                // Unmark downloads whose file is gone or
                                // that shouldn't be kept.
                                if (cacheItem.cached &&
                                    ! (cacheEnabled &&
                                        activity.isCachedFilePresent(itemUri))) {

                                    // The cached flag is cleared when caching is disabled or the
                                    // file is no longer on disk.
                                    activity.cacheService.setFlag(itemUri, false);
                                    changedContent = true;
                                }

                                // A QUEUED entry is enqueued without autoplay when auto-download
                                // is on and the track is downloadable and not live. A PLAYING or
                                // STREAMING entry that is no longer the service's current track is
                                // set to STOPPED.
                                CacheItem.CacheState cacheStateTyped = cacheItem.state;

                                // Check if we should download this track.
                                if (downloadQueued &&
                                    cacheStateTyped == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && ! item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri,
                                                                false,
                                                                false);
                                    }
                                }

                                else if ((cacheStateTyped ==
                                            CacheItem.CacheState.PLAYING ||
                                        cacheStateTyped ==
                                            CacheItem.CacheState.STREAMING) &&
                                        (! servicePlaying ||
                                        ! itemSelected)) {

                                    // No longer playing this track.
                                    activity.cacheService.setState(
                                            itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    changedContent = true;
                                }
                            }

                            // Mirror the player state on the selected item.
                            if (servicePlaying && itemSelected) {
                                // The selected row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused; a stopped player leaves the entry
                                // as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUri,
                                                                CacheItem.CacheState.STREAMING);
                                        changedContent = true;
                                    } else {
                                        activity.cacheService.setState(itemUri,
                                                                CacheItem.CacheState.PLAYING);
                                        changedContent = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUri,
                                                            CacheItem.CacheState.PAUSED);
                                    changedContent = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-flag cleanup runs.
                    int itemCount = activity.playlist.size();
                    changedContent = false;
                    for (int i = 0;
                         i < itemCount &&
                         ! isCancelled();
                         i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            // Unmark downloads whose file is gone or that
                            // shouldn't be kept.
                            if (activity.cacheService.hasItem(itemUri) &&
                                activity.cacheService.getItem(itemUri).cached &&
                                ! (cacheEnabled &&
                                    activity.isCachedFilePresent(itemUri))) {

                                activity.cacheService.setFlag(itemUri, false);
                                changedContent = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
                changedContent = false;
            }

            // Boxed so the raw AsyncTask's Object result can carry it to onPostExecute.
            return new Boolean(changedContent);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the task finished uncancelled and something changed.
            Boolean changedContent = (Boolean) result;

            // Bring the adapter into sync.
            if (! isCancelled() && changedContent) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
