/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and hands playback to a bound AudioService, mirroring that service's state in the seek bar, time
 * labels, play/pause buttons and shuffle/repeat icons. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves, cancels, unbinds and
 * unregisters, so service fields can be null or stale outside that window. Expandable playlists go
 * through the Audio243522_PlaylistManager service, which returns its result in a static
 * current-playlist slot announced by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and
 * repeat modes live in shared preferences and override the modes carried by any playlist the
 * screen adopts.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import com.TalsaBex.TalsaBex.Playlist.AdvanceReason;
import com.TalsaBex.TalsaBex.Playlist.ExpandMode;
import com.TalsaBex.TalsaBex.Playlist.RepeatMode;
import com.TalsaBex.TalsaBex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio243522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabledFlag;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.NavigationChecker navigationHelper;
    /**
     * -1 means unset. onCreate fills it from AppInfo.getAccentColor, and it is passed to
     * AppInfo.getAppName for share text.
     */
    int fallbackColor = -1;
    /**
     * Background colour taken from onToolbarSwatchReady and painted onto the music controls; stays
     * 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Context-menu request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm
     * sound, or -1 when nothing waits. It is set and reset together with pendingRingtoneType, and
     * it doubles as the runtime-permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track for the pending request, because handleRingtoneRequest
     * and requestWriteSettingsPermission store their track index here; the ringtone type itself is
     * derived later from pendingRequestCode or the permission request code.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, with only its text swapped before each show.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for the title and time text. applyToolbarColors replaces it
     * with the colour it is given or the toolbar theme's text colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyToolbarColors derives it
     * from accentColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so
     * almost every use is guarded by a null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set before bindService so onStart does not issue a second bind while one is still pending;
     * onStop clears it together with audioServiceBound after unbinding.
     */
    private boolean audioServiceRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Runs when AudioService binds. It takes the service object from the binder's weak reference,
     * refreshes the seek bar, restarts the blinker for a paused player, reconciles the activity's
     * playlist with the service's, starts a deferred first track if one was requested, and redraws
     * the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio243522.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio243522.this.audioServiceBound = true;
            Audio243522.this.updateSeekBar();
            // A paused player is shown by blinking the current-time label; other states stop the
            // blinker in AudioServiceReceiver.
            if (Audio243522.this.audioService.getState() == PlayerState.Paused) {
                if (Audio243522.this.progressBlinker != null) {
                    Audio243522.this.progressBlinker.start();
                }
            }

            // If the service already holds a non-empty list with the same identity, the activity
            // adopts the service's object so both share one current index and player state, and
            // the adapter is pointed at it. If the service has no list or an empty one, it is
            // given the activity's list instead.
            if (Audio243522.this.playlist != null && Audio243522.this.audioService != null) {
                Playlist servicePlaylist = Audio243522.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio243522.this.playlist.isSameAs(servicePlaylist)) {
                        Audio243522.this.playlist = servicePlaylist;
                        // This pair of resets, playbackFlags to 0 and setAutoPlay(false),
                        // accompanies each playlist hand-over to the service in this class.
                        Audio243522.this.audioService.playbackFlags = 0;
                        Audio243522.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio243522.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio243522.this.audioService.setPlaylist(Audio243522.this.playlist);
                    Audio243522.this.audioService.playbackFlags = 0;
                    Audio243522.this.audioService.setAutoPlay(false);
                }

                // A first track is started only once the service exists, and the flag is cleared
                // so this happens a single time.
                if (Audio243522.this.refreshPending) {
                    Audio243522.this.playTrackAt(0);
                    Audio243522.this.refreshPending = false;
                }
            }

            // The mode getters read preferences first, so the icons show the saved modes even when
            // the service's playlist carried different ones.
            Audio243522.this.updateShuffleIcon(Audio243522.this.getShuffleMode());
            Audio243522.this.updateRepeatIcon(Audio243522.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // clears it.
            Audio243522.this.audioServiceBound = false;
        }
    };
    /**
     * Runs when AudioCacheService binds: it loads this screen's cache index file and starts a
     * CacheSyncTask that brings the cache records in line with the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio243522.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio243522.this.cacheServiceBound = true;
            Audio243522.this.cacheService.requestCache("Audio243522_cache.dat");
            // A fresh task is made on each bind because an AsyncTask runs only once. The activity
            // field must be set before execute, since doInBackground reads everything through it;
            // onStop cancels the task.
            Audio243522.this.cacheCleanupTask = new CacheSyncTask();
            Audio243522.this.cacheCleanupTask.activity = Audio243522.this;
            Audio243522.this.cacheCleanupTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio243522.this.cacheServiceBound = false;
            Audio243522.this.cacheSession = null;
        }
    };
    /**
     * True when the track resource arrays hold entries that Playlist.isExpandable accepts. Such
     * playlists are requested from the playlist manager service, saved in onStop and reloaded or
     * re-expanded in onRestart; the others are built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. onServiceConnected and
     * refreshPlaylistView each consume it, and onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records that the refresh action view should be expanded while the menu item does not exist
     * yet; onCreateOptionsMenu replays the request. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it from
     * playlistExpandable, and it survives recreation.
     */
    private boolean needRefresh;
    /**
     * These menu flags all start true in the constructor and are not changed elsewhere in this
     * class; they gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible;
    /**
     * Started when the service reports Paused and stopped on Preparing, Playing, Stopped and in
     * onDestroy; each stop is followed by making the time label visible again.
     */
    private BlinkTimer progressBlinker;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it can touch views and dialogs.
     */
    private final Handler handler;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows. It can be replaced by the service's object in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, and it is null until one of the build
     * or load paths completes.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Cache-reconciling task started on cache-service bind and cancelled in onStop.
     */
    private CacheSyncTask cacheCleanupTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private int displayRotation;
    /**
     * True while the track info dialog is meant to be open. It survives recreation so
     * onPrepareDialog can refill the dialog, and it makes onCreate request the saved playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Each info-dialog string fills one section; a null or empty value hides that section's
     * heading, separator line and text in onPrepareDialog. They are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. The context menu sets it before showing dialog 3,
     * showTrackInfo and the cancel path clear it, and it is parcelled into the saved state so a
     * recreated screen can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI by isNewHtml; restored from the bundle key "LastBad7Html" and
     * saved under the same key.
     */
    volatile String lastBadHtml;
    /**
     * Polling loop that keeps the seek bar and time label in step with the service while it plays.
     */
    private Runnable progressUpdater;

    static {
        enabledFlag = true;
        navigationHelper = new NavigationChecker();
    }

    /**
     * Only plain field setup runs here, because no views exist before onCreate; both runnables
     * built here therefore look views up lazily or null-check them.
     */
    public Audio243522() {
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        // Each tick makes the time label visible if blinkVisible is true and invisible otherwise,
        // then flips the flag, so consecutive ticks alternate. Nothing happens while the label
        // reference is null.
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio243522.this.currentTimeView != null) {
                    if (Audio243522.this.blinkVisible) {
                        Audio243522.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio243522.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio243522.this.blinkVisible = !Audio243522.this.blinkVisible ? true : false;
                }

            }
        });
        handler = new Handler();
        // -1 marks the rotation as not yet read; onCreate fills it from the default display.
        displayRotation = -1;
        // Copies the service position into the seek bar and time label, then reposts itself one
        // second later only while the service is still playing, so the loop ends by itself on
        // pause or stop. Posting through the seek bar ties each callback to that view.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio243522.this.audioService != null) {
                    if (Audio243522.this.seekBar != null) {
                        int seekPosition = Audio243522.this.audioService.getPosition();
                        // A position of -1 means the service has none; the label then falls back
                        // to 0:00.
                        if (seekPosition != -1) {
                            Audio243522.this.seekBar.setProgress(seekPosition);
                            Audio243522.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Audio243522.this.seekBar.setProgress(seekPosition);
                            Audio243522.this.setCurrentTimeText("0:00");
                        }

                        if (Audio243522.this.audioService.isPlaying()) {
                            Audio243522.this.seekBar.postDelayed(Audio243522.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the share text for one track. Without a title it uses the URI alone; with one it
     * appends, in parentheses, whichever of artist, album and year are non-empty, separated by ",
     * ", and for remote items the URI after a space. Example: title "Song", artist "A", no album,
     * year "1999", remote URI "u" gives "Song (A, 1999) u", which is then placed into the
     * listening_to string. A null item still formats that string with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    listeningText = item.uri;
                }
            } else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                listeningText = trackTitle;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = trackTitle + " (";
                    if (hasArtist) {
                        listeningText = listeningText + trackArtist;
                        if (hasAlbum) {
                            listeningText = listeningText + ", " + trackAlbum;
                        }

                        if (hasYear) {
                            listeningText = listeningText + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        listeningText = listeningText + trackAlbum;
                        if (hasYear)
                            listeningText = listeningText + ", " + trackYear;
                    } else if (hasYear) {
                        listeningText = listeningText + trackYear;
                    }

                    listeningText = listeningText + ")";
                }

                // Remote items also carry their URI so a recipient of the shared text can reach
                // the stream.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }

                    listeningText = listeningText + item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, new Object[]{listeningText});
        return message;
    }

    /**
     * Before API 23 the system has no runtime WRITE_SETTINGS check, so true is reported; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second stage of the ringtone flow, entered once WRITE_SETTINGS is available. It checks the
     * external storage write permission: when missing, it asks for it, through an explanation
     * dialog if the system says a rationale is due, and leaves the stored request for
     * onRequestPermissionsResult to finish. When held, it maps request code 1, 2 or 3 to ringtone
     * type 1, 2 or 4, calls setRingtone and clears the pending pair.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is not
        // yet held.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one. Only the positive
                            // button continues to the system prompt, using the stored request code
                            // so the result callback can route it back to the right ringtone type.
                            case -2:
                                Audio243522.this.pendingRequestCode = -1;
                                Audio243522.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio243522.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio243522.this.pendingRequestCode);
                                break;
                            default:
                                Audio243522.this.pendingRequestCode = -1;
                                Audio243522.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio243522.this.pendingRequestCode = -1;
                        Audio243522.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // The request code doubles as the permission request code, which is why
                // onRequestPermissionsResult's cases 1 to 3 line up with the context-menu groups.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Example: the alarm entry arrives as request code 3 and becomes ringtone type 4, the
            // value getRingtoneTypeName names as the alarm sound.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * True for a non-null string that differs from lastBadHtml. For live streams, onPrepareDialog
     * starts a metadata fetch only when this holds; otherwise it shows the info at once with empty
     * metadata.
     */
    private boolean isNewHtml(String badHtml) {
        boolean result = false;
        if (badHtml != null && !badHtml.equals(this.lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Asks the cache service where the URI's file would live and checks that the file exists;
     * false when the service is not bound or the URI is null or empty.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * requestMaxAge as the max-age extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long requestMaxAge) {
        Intent prmgrIntent = new Intent("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.LOAD", (Uri) null, this, Audio243522_PlaylistManager.class);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243522_playlist.json");
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", requestMaxAge);
        this.startService(prmgrIntent);
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one, unlike
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * The same listener receives both OK and Cancel clicks, so callers switch on the button id;
     * dismissing by back key or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // 0 is Toast.LENGTH_SHORT; the empty text is replaced before every show.
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Receives a fetch result and posts the display work to handler so the dialog changes run on
     * the main thread. The task and pending item are cleared first, so a later cancel of the
     * progress dialog finds nothing to abort. The posted code removes progress dialog 3, fills the
     * info fields from the track and the metadata, and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio243522.this.removeDialog(3);
                    String lineSep;
                    // TrackMetadata.empty() marks "no data" and is compared by identity; with it,
                    // or with null, only the track title is shown and the stream-status section
                    // stays hidden.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        lineSep = System.getProperty("line.separator");
                        // Example: track title "Show" and song title "News" give "Show", two line
                        // separators, then "News".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio243522.this.trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            Audio243522.this.trackInfoTitle = trackItem.title;
                        }

                        // A onlineStatus other than 0 reads as online.
                        String metaStatus = metadata.onlineStatus != 0 ? Audio243522.this.getString(R.string.metadata_status_online) : Audio243522.this.getString(R.string.metadata_status_offline);
                        metaStatus = metaStatus + lineSep;
                        metaStatus = metaStatus + Audio243522.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
                        metaStatus = metaStatus + lineSep;
                        metaStatus = metaStatus + Audio243522.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
                        metaStatus = metaStatus + lineSep;
                        metaStatus = metaStatus + Audio243522.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners});
                        metaStatus = metaStatus + lineSep;
                        metaStatus = metaStatus + Audio243522.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                        Audio243522.this.trackInfoShoutcast = metaStatus;
                    } else {
                        Audio243522.this.trackInfoTitle = trackItem.title;
                        Audio243522.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so their sections
                    // are hidden in the dialog.
                    Audio243522.this.trackInfoArtist = "";
                    Audio243522.this.trackInfoAlbum = "";
                    Audio243522.this.trackInfoYear = "";
                    Audio243522.this.trackInfoDescription = trackItem.description;
                    // A new result opens the description at its top rather than at a scroll offset
                    // left from an earlier track.
                    Audio243522.this.trackInfoScrollY = 0;
                    Audio243522.this.showingTrackInfo = true;
                    Audio243522.this.showDialog(2);
                    Audio243522.this.isNewHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Always returns "audio_event": the fixed label lower-cased plus the "_event" suffix.
     */
    private static String buildEventName() {
        String activityTitle = "Audio";
        String eventLabel = activityTitle.toLowerCase();
        eventLabel = eventLabel + "_event";
        return eventLabel;
    }

    /**
     * Tints the player controls. A colour of -1 means none was supplied, so accentColor comes from
     * the text colour of the toolbar theme and is left unchanged if the theme attribute is
     * missing; any other value is used directly. inactiveColor starts equal to accentColor and is
     * derived from it with ThemeUtils.getInactiveColor when the theme exists. Shuffle and repeat
     * get the inactive tint here, and updateShuffleIcon and updateRepeatIcon later retint them per
     * mode.
     */
    private void applyToolbarColors(int statusBarColor) {
        Context workingColor;
        int toolbarTheme;
        ImageView indicator;
        if (statusBarColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                workingColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.accentColor = ThemeUtils.getTextColor(workingColor);
            }
        } else {
            this.accentColor = statusBarColor;
        }

        this.inactiveColor = this.accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            workingColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(workingColor, this.accentColor);
        }

        indicator = (ImageView) this.findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textIndicator = (TextView) this.findViewById(R.id.track_title);
        if (textIndicator != null) {
            textIndicator.setTextColor(this.accentColor);
        }

        textIndicator = (TextView) this.findViewById(R.id.time_current);
        if (textIndicator != null) {
            textIndicator.setTextColor(this.accentColor);
        }

        indicator = (ImageView) this.findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textIndicator = (TextView) this.findViewById(R.id.time_total);
        if (textIndicator != null) {
            textIndicator.setTextColor(this.accentColor);
        }

    }

    /**
     * Accepts only 1, 2 and 4, the ringtone types setRingtone receives; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Preferences win: when the store is available it yields the saved name or OFF.
     * RepeatMode.valueOf never returns null and throws IllegalArgumentException for a name
     * matching no constant, so the playlist and service fallbacks below run only if
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode, using key PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True when the device reports any phone type other than 0 (PHONE_TYPE_NONE), and also when no
     * TelephonyManager is returned. It hides the ringtone menu entry and blocks setting a phone
     * ringtone on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        boolean result = manager == null || manager.getPhoneType() != 0;
        return result;
    }

    /**
     * Describes this screen's playlist in an expander (id, modes from preferences, owner class),
     * hands the built object to the manager's static slot, then asks the manager service to expand
     * it from the four track resource arrays and save the result. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast; until then the refresh action shows progress.
     */
    private void expandPlaylist() {
        Intent prmgrIntent = new Intent("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio243522_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio243522/playlist_722271_591227_243522";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        String playlistTag = this.getClass().getName();
        expander.ownerClassName = playlistTag;
        // The manager service reads this static slot, so it must be filled before startService is
        // called.
        Audio243522_PlaylistManager.setCurrentPlaylist(expander.build());
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243522_track_files);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243522_track_titles);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243522_track_descriptions);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243522_track_types);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243522_playlist.json");
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(prmgrIntent);
        this.expandRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows that work is in progress. If the menu has not
     * been created yet, startProgressPending records the request so onCreateOptionsMenu can replay
     * it.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }

    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not show
     * progress again.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    /**
     * Compares playlist identity only; a paused or stopped service holding this screen's list
     * still counts, so callers check play state separately when it matters.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean inService = false;
        if (this.audioService != null && this.playlist != null) {
            inService = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return inService;
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that position and
     * the service is reachable, hands the playlist to the service and sends its play action with
     * the track index. The start intent doubles as the bind intent when not yet bound; otherwise
     * the seek bar is refreshed at once. Clearing titleView makes updateSeekBar reload the
     * now-playing text.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // playlistView is set in onCreate, so it is assumed present whenever this runs.
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        } else {
            trackItem = null;
        }

        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playbackFlags = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            this.titleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceRequested = true;
                // 1 is Context.BIND_AUTO_CREATE; the new connection's onServiceConnected finishes
                // the refresh.
                this.bindService(serviceIntent, this.audioServiceConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * First stage when WRITE_SETTINGS is missing: the request is stored, the user is asked, and on
     * OK the system settings screen for this package opens with request code 50. onActivityResult
     * rechecks the permission and resumes through handleRingtoneRequest; Cancel or dismissal
     * clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent permissionsIntent;
                switch (which) {
                    case -2:
                        Audio243522.this.pendingRequestCode = -1;
                        Audio243522.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        permissionsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionsIntent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                        Audio243522.this.startActivityForResult(permissionsIntent, 50);
                        break;
                    default:
                        Audio243522.this.pendingRequestCode = -1;
                        Audio243522.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio243522.this.pendingRequestCode = -1;
                Audio243522.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the position that is actually
     * playing. When the service list has the same identity but different content, the service's
     * current item is located in the new list, first by item and then by URI, and the new list's
     * index moves there; the player state is copied as well. A service list with a different
     * identity returns early and changes nothing. Without a service list, the new one is simply
     * handed over.
     */
    private void syncServicePlaylist(Playlist activityPlaylist) {
        if (this.audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(activityPlaylist)) {
                        return;
                    }

                    int audioIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the search runs from that item.
                    if (audioIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioIndex = activityPlaylist.indexOf(audioItem);
                            if (audioIndex == -1) {
                                audioIndex = activityPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }

                    // A result of -1 or one outside the new list leaves that list's own current
                    // index in place.
                    if (activityPlaylist.isValidIndex(audioIndex)) {
                        activityPlaylist.setCurrentIndex(audioIndex);
                    }
                }

                activityPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(activityPlaylist);
            this.audioService.playbackFlags = 0;
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot before the save request,
     * because the manager service reads the list from there and writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent prmgrIntent = new Intent("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.action.SAVE", (Uri) null, this, Audio243522_PlaylistManager.class);
        prmgrIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243522_playlist.json");
        Audio243522_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(prmgrIntent);
    }

    /**
     * Creates the adapter on first use, otherwise points the existing adapter at the current
     * playlist. It then scrolls to the row saved by savePlaylistState, 0 by default, and consumes
     * a pending refresh.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio243522);
                this.playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a running or same-list paused player is
                // left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }

        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
     * which is stored as 0. commit writes synchronously, so the values are on disk before onPause
     * or the refresh continues.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Applies the mode to the activity list and to the service list. SHUFFLE reshuffles the
     * activity list, and reshuffles the service list only when its order differs from the activity
     * list's; when the service holds the same object, the first shuffle already makes the orders
     * match, so it is not shuffled twice. The icon is updated, the mode saved under PLAYLIST_MODE,
     * and a non-empty message toasted.
     */
    private void setShuffleMode(ShuffleMode mode, String messageText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean samePlaylist = this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeText = mode.name();
                editor.putString("PLAYLIST_MODE", modeText);
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }

    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode while the activity list's
     * field is set directly; the mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeText = mode.name();
                editor.putString("REPEAT_MODE", modeText);
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }

    }

    /**
     * Final step after both permissions. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and so is type 1, the phone ringtone, when hasTelephony is
     * false; otherwise SetRingtoneService receives the item, the playlist folder and the type.
     * Each failure shows a long toast, naming the sound type where the message takes one.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    String errorText;
                    if (trackItem.source.isLiveStream()) {
                        errorText = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)});
                        // 1 is Toast.LENGTH_LONG, used for every error toast in this method.
                        Toast.makeText(this, errorText, 1).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", trackItem);
                        srIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        srIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(srIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            String errorText = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText(this, errorText, 1).show();
        }

    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(newTitle);
        }

    }

    /**
     * Pause replaces play only when the service is playing this screen's list; playing another
     * list still shows the play button. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = false;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            hidePlay = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (hidePlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (hidePlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other mode
     * restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and are told apart by tint, inactive for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView viewIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (viewIndicator != null) {
            switch (mode) {
                case OFF:
                    viewIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    viewIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    viewIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    viewIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    viewIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    viewIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Re-finds the seek bar on every call. The bar is enabled only while the service holds this
     * screen's list; then its maximum becomes the track duration, the position and both time
     * labels come from the service with -1 shown as 0:00, and the one-second progress loop starts
     * if the player is playing. Otherwise the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        // The title is reloaded only when titleView is null, which happens on
                        // first use, after playTrackAt and after onStop.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // The variable is reused for the duration so the total-time label follows the
                    // same -1 rule as the position.
                    seekPosition = this.audioService.getDuration();
                    if (seekPosition != -1) {
                        this.setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; the time label
                // follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio243522.this.audioService != null) {
                            if (Audio243522.this.isPlayingCurrentPlaylist()) {
                                Audio243522.this.audioService.seekTo(progress);
                            }

                            Audio243522.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Adapter callback for a tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int item) {
        if (item >= 0) {
            this.playTrackAt(item);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track index, which is how the handler gets both back from one MenuItem. Nothing is added
     * for an invalid index. The track-info entry (group 6) needs an item at that index, the
     * ringtone entry needs telephony, and the cache and playback entries 11 to 19 are always
     * added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int item) {
        AudioItem selectedItem;
        if (this.playlist != null && this.playlist.isValidIndex(item)) {
            selectedItem = this.playlist.getItem(item);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, item, 0, R.string.audio_context_menu_share);
            }
            menu.add(11, item, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, item, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, item, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(14, item, 0, R.string.audio_context_menu_stream);
            menu.add(15, item, 0, R.string.audio_context_menu_play);
            menu.add(16, item, 0, R.string.audio_context_menu_pause);
            menu.add(17, item, 0, R.string.audio_context_menu_stop);
            menu.add(18, item, 0, R.string.audio_context_menu_rewind);
            menu.add(19, item, 0, R.string.audio_context_menu_delete_from_cache);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio243522_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationChecker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is rechecked instead of trusting resultCode;
     * when granted, the stored request continues with the storage check, and when still missing it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
                }
            } else {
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
     * Play pushes the activity playlist to the service and starts its current index, or 0 without
     * a playlist, with player type 0. Prev and next go through the service when it holds this
     * list; otherwise they only move the local index and redraw the rows, without playback.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent prmgrIntent;
            String message;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playbackFlags = 0;
                    prmgrIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    this.startService(prmgrIntent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    prmgrIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prmgrIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    prmgrIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prmgrIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null service, so the service
                // calls below are guarded by it.
                if (this.isPlayingCurrentPlaylist()) {
                    prmgrIntent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prmgrIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    prmgrIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prmgrIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(ShuffleMode.SHUFFLE, message);
                } else {
                    message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode theRepeatMode = this.getRepeatMode();
                switch (theRepeatMode) {
                    case OFF:
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(RepeatMode.OFF, message);
                        break;
                    default:
                }
            }

        }
    }

    /**
     * getItemId is the track index and getGroupId the action set by onCreateContextMenu. Groups 1
     * to 3 check WRITE_SETTINGS and either go on to handleRingtoneRequest or ask for it, with the
     * group number as the request code. Item id -1 and unknown groups go to the superclass;
     * handled groups report true even when their guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent prmgrIntent;
        boolean result;
        int track = item.getItemId();
        AudioItem trackItem;
        if (track != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(1, track);
                        } else {
                            this.requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(2, track);
                        } else {
                            this.requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(3, track);
                        } else {
                            this.requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        prmgrIntent = null;
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(track);
                            if (trackItem != null) {
                                String message = buildListeningText(trackItem);
                                // If the listening text is empty, the app name stands in so the
                                // shared message is never blank.
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.fallbackColor)});
                                }

                                // A plain-text ACTION_SEND lets the user choose any app that
                                // accepts shared text.
                                prmgrIntent = new Intent("android.intent.action.SEND");
                                prmgrIntent.setType("text/plain");
                                prmgrIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if (prmgrIntent != null) {
                            this.startActivity(prmgrIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(track);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // choose and start the metadata fetch.
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(track);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service queues the URI directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the service. Group 12 below is identical except
                        // that AUTOPLAY and the last enqueue argument are false.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(trackItem.uri, false, true);
                            } else {
                                prmgrIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", trackItem.uri);
                                prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                                this.startService(prmgrIntent);
                            }

                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(track);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(trackItem.uri, false, false);
                            } else {
                                prmgrIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", trackItem.uri);
                                prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                                this.startService(prmgrIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here,
                    // unlike download and delete.
                    if (this.playlist != null && this.cacheService != null) {
                        trackItem = this.playlist.getItem(track);
                        if (trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 take the same path and simply play the chosen track.
                    this.playTrackAt(track);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(track);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                        this.audioService.playbackFlags = 0;
                        this.audioService.setAutoPlay(false);
                        prmgrIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(prmgrIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                        this.audioService.playbackFlags = 0;
                        this.audioService.setAutoPlay(false);
                        prmgrIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(prmgrIntent);
                    }
                    break;
                // For the current track the player seeks to 0 and the cache service's stored value
                // for that URI is reset to 0; for other tracks only the stored value is reset,
                // which needs the cache service. Either change redraws the rows so they show the
                // new state.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            this.audioService.playbackFlags = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setValue(this.playlist.getUri(track), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setValue(this.playlist.getUri(track), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(track);
                        if (trackItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service to do it.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(trackItem.uri);
                            } else {
                                prmgrIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                prmgrIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", trackItem.uri);
                                this.startService(prmgrIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the music controls, wires the buttons to onClick, sets up the list, restores dialog
     * and refresh state, then obtains the playlist: expandable lists are requested from the
     * manager service unless a load or expansion is already running, and other lists are built
     * directly from the resource arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio243522_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // file.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so it can skip relayout of itself
        // when the adapter content changes.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Filled once from the app's accent colour; AppInfo.getAppName receives it when share text
        // falls back to the app name.
        if (this.fallbackColor == -1) {
            this.fallbackColor = AppInfo.getAccentColor(this);
        }

        boolean haveTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a non-null parcelled item means an info fetch
        // was in progress and must be resumed.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        Playlist.PlaylistExpander expander;
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made here.
        if (!Audio243522_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243522_track_types, R.array.Audio243522_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours. With the info dialog open or a fetch pending, the max
                // age drops to 0.
                long requestMaxAge = 86400000L;
                if (this.showingTrackInfo || haveTrackInfo) {
                    requestMaxAge = 0L;
                }

                this.loadPlaylistFile(requestMaxAge);
            } else {
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio243522/playlist_722271_591227_243522";
                expander = expander.fromResources(this, R.array.Audio243522_track_files, R.array.Audio243522_track_titles, R.array.Audio243522_track_descriptions, R.array.Audio243522_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                String playlistTag = this.getClass().getName();
                expander.ownerClassName = playlistTag;
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were read from
            // the bundle above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243522_track_types, R.array.Audio243522_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion still running keeps the refresh progress visible on the new screen.
            if (Audio243522_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The ad helper fills the contentAdLayout container found above.
        AdHelper.attach(this, adLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme's text colour until onToolbarSwatchReady supplies real colours.
        this.applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the info dialog around a freshly inflated audio_track_info view, kept in
     * trackInfoView so onPrepareDialog can fill it; OK or cancel clears showingTrackInfo. Id 3
     * builds the indeterminate progress dialog; cancelling it aborts a running fetch, clears the
     * pending item and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog = null;
        ProgressDialog progress;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio243522.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio243522.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                newDialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio243522.this.trackInfoTask != null) {
                            Audio243522.this.trackInfoTask.cancel(true);
                            Audio243522.this.trackInfoTask = null;
                            Audio243522.this.pendingTrackItem = null;
                            Audio243522.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                newDialog = super.onCreateDialog(id);
        }

        return newDialog;
    }

    /**
     * The share item is either forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with the share
     * icon, or removed. The refresh item is kept only when needRefresh holds, and a progress
     * request made before the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes menu setup with the already inflated
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops background work tied to this screen: the info task is cancelled, the service reference
     * dropped and the blinker stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
    }

    /**
     * goto_current_track only shows the no-current-track toast. Repeat items need a playlist; the
     * shuffle items apply without one and do not set result, so super.onOptionsItemSelected also
     * runs for them. Refresh saves the scroll state and reruns expansion. Stop sends the service's
     * stop action when bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String screenName;
        String message;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String) null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String) null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String) null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }

                result = true;
                break;
            case R.id.share:
                screenName = "";
                // Share text prefers the service: its now-playing text, unless empty or equal to
                // no_track, plus the URI of a remote current item. Without a loaded track it uses
                // the playlist's current item, and finally the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    message = this.audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(this.getString(R.string.no_track))) {
                        screenName = this.getString(R.string.listening_to, new Object[]{message});
                    }

                    String streamUrl = "";
                    AudioItem stream = this.audioService.getCurrentItem();
                    if (stream != null && stream.isRemote()) {
                        streamUrl = stream.uri;
                        if (screenName.length() > 0) {
                            screenName = screenName + " ";
                        }

                        screenName = screenName + streamUrl;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = this.playlist.getCurrentItem();
                    screenName = this.buildListeningText(item1);
                }

                if (screenName.length() == 0) {
                    screenName = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.fallbackColor)});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", screenName);
                this.startActivity(sendIntent);
                result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Scroll position, player state and current track are stored on every pause, so a later
     * refreshPlaylistView scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, copies the stored strings into the info view. The title always shows, with a
     * placeholder when empty. Artist, album, year, stream status and description each have a
     * heading, a separator line and a text view that are shown together or hidden together
     * depending on whether the string is empty. For dialog 3, starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View container = this.trackInfoView.findViewById(R.id.title_text);
                TextView textView;
                if (container != null) {
                    textView = (TextView) container;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                container = this.trackInfoView.findViewById(R.id.artist_heading);
                View sep = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                container = this.trackInfoView.findViewById(R.id.album_heading);
                sep = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                container = this.trackInfoView.findViewById(R.id.year_heading);
                sep = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                container = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                container = this.trackInfoView.findViewById(R.id.description_heading);
                sep = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling a view that has
                        // not been measured yet would be lost.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio243522.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }

                    if (sep != null) {
                        sep.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a fetcher by source. Live streams use MetadataFetchTask on the URI, but only
            // if isNewHtml holds, otherwise the info shows at once with empty metadata. Assets are
            // opened as a file descriptor under the playlist folder, and other items use
            // FileTrackInfoTask on the URI. Every fetcher reports through showTrackInfo.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener postRunnable = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                Audio243522.this.showTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(postRunnable);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoTask.Listener showInfoContinuation = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            Audio243522.this.showTrackInfo(trackItem, metadata);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(showInfoContinuation);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = trackItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "audio" and URI "intro.mp3" give "audio/intro.mp3";
                            // a null or empty folder leaves just "intro.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String errorText = Audio243522.this.getString(R.string.error_bad_asset, new Object[]{trackItem.uri});
                                        Toast.makeText(Audio243522.this, errorText, 1).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(showInfoContinuation);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio243522.this, R.string.error_missing_track, 1).show();
                    }
                });
            }
        }

    }

    /**
     * Checks the radio entries that match the saved modes each time the menu opens; any repeat
     * mode other than the three known ones marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subMenuItem;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int theMode = 0;
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        theMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        theMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        theMode = R.id.repeat_mode_all;
                        break;
                    default:
                        theMode = R.id.repeat_mode_off;
                }

                subMenuItem = subMenu.findItem(theMode);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleRingtoneRequest and map to ringtone types 1, 2 and 4,
     * applied to the stored track index; grant result 0 means granted. The pending pair is cleared
     * whatever the outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, refreshes ads and re-reads the manager's status: an EXPANDED result is
     * expanded again, a SAVED one is reloaded with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio243522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read live from its scroll view
     * only while the info dialog is showing; otherwise the key is left out and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View container = this.trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                this.trackInfoScrollY = container.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is already pending, binds the cache
     * service on every start, registers the three receivers if absent, and updates the seek bar,
     * which stays disabled until onServiceConnected calls updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceRequested) {
            this.audioServiceRequested = true;
            Intent intent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; onStop unbinds it when
        // the bound flag is set.
        this.bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            // The DEFAULT category is added to each filter to match the category on the
            // broadcasts.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the service connects on a fresh bind, so this call mainly covers restarts
        // where audioService still holds a reference.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, since that service writes the file itself then. View references are dropped so
     * the next start re-finds them, and the refresh progress collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio243522_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }

        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }

    /**
     * -1 means no background colour was found, so the controls keep their background; the text
     * colour goes to applyToolbarColors, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int bodyTextColor) {
        if (toolbarBackColor != -1) {
            this.toolbarColor = toolbarBackColor;
            LinearLayout container = (LinearLayout) this.findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Ignores every broadcast while the service holds another list. STATE_CHANGED drives buttons,
     * seek bar, time label and blinker per PlayerState and then redraws the rows so they follow
     * the state; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows the error text as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio243522.this.isPlayingCurrentPlaylist()) {
                String message;
                RecyclerView.Adapter adapter;
                if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                    message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(message)) {
                        // Preparing shows the pause button early, reloads the title and resets the
                        // position to 0:00 before playback begins.
                        case Preparing:
                            if (Audio243522.this.audioService != null) {
                                Audio243522.this.setTrackTitle(Audio243522.this.audioService.getNowPlayingText());
                            }

                            Audio243522.this.updatePlayPauseButtons(true);
                            if (Audio243522.this.progressBlinker != null && Audio243522.this.currentTimeView != null) {
                                Audio243522.this.progressBlinker.stop();
                                Audio243522.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio243522.this.seekBar != null) {
                                Audio243522.this.seekBar.setProgress(0);
                            }

                            Audio243522.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio243522.this.updateSeekBar();
                            Audio243522.this.updatePlayPauseButtons(true);
                            if (Audio243522.this.progressBlinker != null && Audio243522.this.currentTimeView != null) {
                                Audio243522.this.progressBlinker.stop();
                                Audio243522.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets position and buttons, and blanks the title unless it
                        // already shows the no_track string.
                        case Stopped:
                            if (Audio243522.this.seekBar == null) {
                                Audio243522.this.seekBar = (SeekBar) Audio243522.this.findViewById(R.id.seekbar);
                            }

                            if (Audio243522.this.seekBar != null) {
                                Audio243522.this.seekBar.setProgress(0);
                            }

                            Audio243522.this.setCurrentTimeText("0:00");
                            Audio243522.this.updatePlayPauseButtons(false);
                            if (Audio243522.this.progressBlinker != null && Audio243522.this.currentTimeView != null) {
                                Audio243522.this.progressBlinker.stop();
                                Audio243522.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio243522.this.statusText != null && !Audio243522.this.statusText.equals(Audio243522.this.getString(R.string.no_track))) {
                                Audio243522.this.setTrackTitle("");
                            }
                            break;
                        // Paused shows play again and blinks the time label until another state
                        // arrives.
                        case Paused:
                            Audio243522.this.updatePlayPauseButtons(false);
                            if (Audio243522.this.progressBlinker != null) {
                                Audio243522.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    adapter = Audio243522.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio243522.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        Audio243522.this.seekBar.setProgress(seekPosition);
                        Audio243522.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. Non-empty text is blanked
                    // while the service is stopped and the title is not the no_track string,
                    // matching the Stopped case above.
                    if (message != null && message.length() != 0) {
                        if (Audio243522.this.audioService != null && Audio243522.this.audioService.getState() == PlayerState.Stopped && Audio243522.this.statusText != null && !Audio243522.this.statusText.equals(Audio243522.this.getString(R.string.no_track))) {
                            message = "";
                        }
                    } else {
                        message = Audio243522.this.getString(R.string.no_track);
                    }

                    Audio243522.this.setTrackTitle(message);
                } else if (!"com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                    message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio243522.this.setTrackTitle(message);
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * playlist, reapply the saved modes, sync it with the service, redraw the list and refresh the
     * icons; LOADED also saves the list and restarts the blinker for a paused service. NOT_LOADED
     * falls back to expanding. EXPANDED, and an ERROR carrying status ERROR_EXPANDING, collapse
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceHadSamePlaylist = true;
            String action = intent.getAction();
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist managerPlaylist;
            if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced. && binds tighter than ||, so the
                // flag turns false when there is no service or when the service holds a list of
                // another identity; a service with no list keeps it true.
                if (Audio243522.this.audioService == null
                        || Audio243522.this.audioService.getPlaylist() != null && !Audio243522.this.audioService.getPlaylist().isSameAs(Audio243522.this.playlist)) {
                    serviceHadSamePlaylist = false;
                }

                repeatMode = Audio243522.this.getRepeatMode();
                shuffleMode = Audio243522.this.getShuffleMode();
                managerPlaylist = Audio243522_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio243522.this.playlist = managerPlaylist;
                    Audio243522.this.playlist.repeatMode = repeatMode;
                    Audio243522.this.playlist.shuffleMode = shuffleMode;
                    Audio243522.this.syncServicePlaylist(Audio243522.this.playlist);
                    Audio243522.this.refreshPlaylistView();
                    Audio243522.this.updateShuffleIcon(Audio243522.this.getShuffleMode());
                    Audio243522.this.updateRepeatIcon(Audio243522.this.getRepeatMode());
                    Audio243522.this.savePlaylist();
                    // A true flag implies audioService was non-null at the check above, so the
                    // service call is reached only with a bound service.
                    if (serviceHadSamePlaylist) {
                        Audio243522.this.audioService.setPlaylist(Audio243522.this.playlist);
                        Audio243522.this.audioService.playbackFlags = 0;
                    }

                    Audio243522.this.updateSeekBar();
                    if (Audio243522.this.audioService != null && Audio243522.this.isPlayingCurrentPlaylist()
                            && Audio243522.this.audioService.getState() == PlayerState.Paused) {
                        if (Audio243522.this.progressBlinker != null) {
                            Audio243522.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio243522.this.expandPlaylist();
            } else if ("com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio243522.this.audioService == null
                        || Audio243522.this.audioService.getPlaylist() != null && !Audio243522.this.audioService.getPlaylist().isSameAs(Audio243522.this.playlist)) {
                    serviceHadSamePlaylist = false;
                }

                repeatMode = Audio243522.this.getRepeatMode();
                shuffleMode = Audio243522.this.getShuffleMode();
                managerPlaylist = Audio243522_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio243522.this.playlist = managerPlaylist;
                    Audio243522.this.playlist.repeatMode = repeatMode;
                    Audio243522.this.playlist.shuffleMode = shuffleMode;
                    Audio243522.this.syncServicePlaylist(Audio243522.this.playlist);
                    Audio243522.this.refreshPlaylistView();
                    Audio243522.this.updateShuffleIcon(Audio243522.this.getShuffleMode());
                    Audio243522.this.updateRepeatIcon(Audio243522.this.getRepeatMode());
                    if (serviceHadSamePlaylist) {
                        Audio243522.this.audioService.setPlaylist(Audio243522.this.playlist);
                        Audio243522.this.audioService.playbackFlags = 0;
                    }
                }

                Audio243522.this.collapseRefreshAction();
            } else if (!"com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TalsaBex.TalsaBex.Audio243522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio243522.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that makes the cache records agree with the playlist and player, returning
     * whether any record changed so onPostExecute knows to redraw. Records flagged as cached lose
     * the flag unless CacheSettings.isCacheEnabled() is true and the file exists. With a service:
     * queued records are re-enqueued when CacheSettings.isAutoDownloadEnabled() is true, PLAYING
     * or STREAMING records for other tracks become STOPPED, and the service's current track gets
     * STREAMING, PLAYING or PAUSED. Without a service only the cached-flag check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio243522 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean result = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheAutoplay = CacheSettings.isCacheEnabled();
                boolean cacheNoAutoplay = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Player states are written only when the service holds this list; otherwise
                    // the comparison item is AudioItem.empty().
                    boolean addSession = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem trackItem;
                    if (addSession) {
                        trackItem = this.activity.audioService.getCurrentItem();
                    } else {
                        trackItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    result = false;

                    // The loop also checks isCancelled, so onStop's cancel(true) ends the pass
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String theURI = item.uri;
                            boolean isSelectedTrack = item.isSameAs(trackItem);
                            if (this.activity.cacheService.hasItem(theURI)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(theURI);
                                if (cacheItem.cached) {
                                    boolean keep = false;
                                    if (cacheAutoplay) {
                                        keep = this.activity.isCachedFilePresent(theURI);
                                    }

                                    // The cached flag is cleared when caching is disabled as well
                                    // as when the file is missing.
                                    if (!keep) {
                                        this.activity.cacheService.setFlag(theURI, false);
                                        result = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // Example: with auto-download enabled, a QUEUED record for a
                                // downloadable, non-live item is queued again without autoplay;
                                // with it disabled, the record is instead checked for a stale
                                // PLAYING or STREAMING state.
                                if (cacheNoAutoplay && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // Only the track the service is playing from this list may
                                    // keep a PLAYING or STREAMING record; all others become
                                    // STOPPED.
                                    if (!addSession || !isSelectedTrack) {
                                        this.activity.cacheService.setState(theURI, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The selected track is written after the checks above, so its live
                            // state replaces any STOPPED just set for it.
                            if (addSession && isSelectedTrack) {
                                boolean changed = false;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(theURI, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setState(theURI, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(theURI, CacheState.PAUSED);
                                    changed = true;
                                }

                                if (changed) {
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    result = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String theURI = item.uri;
                            if (this.activity.cacheService.hasItem(theURI)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(theURI);
                                if (cacheItem.cached) {
                                    boolean keep = false;
                                    if (cacheAutoplay) {
                                        keep = this.activity.isCachedFilePresent(theURI);
                                    }

                                    if (!keep) {
                                        this.activity.cacheService.setFlag(theURI, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Object inResult) {
            Boolean result = (Boolean) inResult;
            if (!this.isCancelled() && result && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
