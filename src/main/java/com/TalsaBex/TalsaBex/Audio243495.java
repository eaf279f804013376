/*
 * Drives a music player screen that lists audio tracks in a RecyclerView, plays them through a
 * bound AudioService and downloads them through a bound AudioCacheService, reflecting player state
 * in a seek bar, play/pause buttons and shuffle/repeat indicators. The playlist is either built at
 * once from string-array resources or, when expandable, requested from
 * Audio243495_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the service fields may be null or stale outside that window. Shuffle and repeat
 * modes persist in shared preferences and are read back for every toggle and indicator, while
 * context-menu actions lead into permission flows, managed track-info dialogs and cache
 * operations.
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
 * Acts as the click listener for the player controls and as PlaylistAdapter's item listener and
 * context-menu creator, so row taps arrive in onTrackSelected and long-press menus are built in
 * onCreateContextMenu.
 */
public class Audio243495 extends AndromoActivity
  implements View.OnClickListener,
  	PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator
{

  private static boolean sDefaultFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be navigated
   * to.
   */
  private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

  /**
   * Background colour received in onToolbarSwatchReady and applied to the music controls
   * container.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * the instance state and compared with the no_track string to decide whether to blank the title
   * when playback stops.
   */
  private String statusText;

  /**
   * Taken from the binder in audioServiceConnection and cleared only in onDestroy, so it can still
   * be set after onStop has unbound the service.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
   * receiver is currently registered.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set by cacheServiceConnection and checked by onStop before unbinding, so the unbind is issued
   * only after the connection has reported.
   */
  private boolean cacheServiceBound;
  /**
   * Like audioService, this reference is not cleared on disconnect; code that tests it for null
   * can still reach it after onServiceDisconnected.
   */
  private AudioCacheService cacheService;

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  // Stash a reference to the trackInfoView and lastBad7Html item to support config change
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog, read from the live dialog in
   * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog after recreation.
   */
  int trackInfoScrollY;
  /**
   * Text for the track-info dialog sections; a null or empty value hides that section's heading,
   * rule and text in onPrepareDialog. showTrackInfo sets artist, album and year to empty, so those
   * sections show only when restored from saved state with content.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose metadata is being fetched while progress dialog 3 is up; onPrepareDialog reads it
   * to start the fetch, and it is cleared when results arrive, when the asset cannot be opened, or
   * when the progress dialog is cancelled.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with an item's uri by isDifferentFromLastHtml and carried across recreation in the
   * saved state; volatile, so a write on one thread is visible to reads on another.
   */
  volatile String lastBad7Html;

  /**
   * True when the track resources describe a playlist that goes through the playlist manager; it
   * gates the load in onCreate, the reload in onRestart and the save in onStop.
   */
  private boolean playlistIsExpandable;
  /**
   * When true, track 0 is started once playlist and service are both ready, in onServiceConnected
   * or setupAdapter, and the flag is then reset; onCreate starts it at false.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean leavingForConfigChange;

  /**
   * Found in onCreate; playTrack, the click handlers and the receivers read its adapter directly,
   * so they rely on onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item whose action view is expanded while the playlist is being expanded; null before
   * the menu is built or when needRefreshAction removed the item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the options menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem is found, and it survives recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
   * the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be visible; the dialog's OK and cancel handlers reset
   * it, and onCreate uses the restored value to pick the playlist load age.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It is replaced wholesale on PLAYLIST_LOADED or PLAYLIST_EXPANDED,
   * and onServiceConnected may swap in the service's instance so both share one object.
   */
  private Playlist playlist;
  private CacheSession cacheSession;

  /**
   * Cached view lookups; each setter finds its view again while the field is null, and onStop
   * nulls trackTitleView and seekBar so the next start looks them up afresh.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Starts at -1 so onCreate fills it once; its value is passed to AppInfo.getAppName to build the
   * fallback share text.
   */
  int brandNameId = -1;

  // Pending permission request code and the list index it applies to
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, remembers which sound type (1 ringtone, 2 notification, 3
   * alarm) and list position a permission flow is for, because the flow continues in callbacks
   * that no longer have the arguments; -1 in both means nothing is pending.
   */
  private int pendingItemIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType preferredStreamType = PlayerType.STREAM;
  /**
   * Created on the first showToast call and reused afterwards, so successive messages go through
   * one Toast object.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause, skip controls, text and active mode indicators; setAppColors
   * replaces it with a toolbar or theme colour.
   */
  private int activeColor = -536870913;
  /**
   * Tint for inactive mode indicators, derived from activeColor in setAppColors.
   */
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Set when a bind is issued and cleared in onStop, so onStart does not issue a second bind while
   * one is still in flight.
   */
  private boolean serviceBindRequested = false;

  /**
   * Feature switches read when building the context menu and again when handling a selection; a
   * false flag hides the entry and its selection is ignored.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blink: the timer's runnable shows the time when this is true, hides it when
   * false, then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the thread that constructs the activity, so posted runnables run on the UI
   * thread; task callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate.
   */
  private int displayRotation = -1;

  // Helper class - AudioService binder
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Takes the service from the binder and reconciles playlists: when the service already holds a
    // non-empty list that isSameAs ours, its instance is adopted so screen and service share
    // state; when it holds none, ours is handed over; a different non-empty list is left alone.
    // Auto-play is turned off in both handover cases so binding alone does not start playback.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a ServiceBinder; the service object is read through its serviceRef
      // reference.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      // Initial seekbar update won't happen if paused
      if (audioService.getState() == AudioService.PlayerState.Paused) {
        // Matches the Paused branch of AudioServiceReceiver, so a paused track's time does not
        // flash right after binding.
        stopBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // playbackFlags and auto-play are reset here as in every other place this screen hands
            // the service a playlist.
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);

            // Notify adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playbackFlags = 0;
          audioService.setAutoPlay(false);
        }

        // Starting track 0 here covers the case where the playlist was ready before the service
        // connected; setupAdapter covers the opposite order.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Update UI for shuffle and repeat modes
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  // Helper class - connection to cache service
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.requestCache("Audio243495_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio243495.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheService keeps its last reference here, unlike the session, which is dropped.
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  // Helper class - blinks the current time while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Each tick toggles the current-time view between visible and invisible; the BlinkTimer
    // decides when ticks run.
    @Override
    public final void run() {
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

  // Helper class - updates seekbar while playing music
  private Runnable progressUpdater = new Runnable() {
    // Polls the service about once a second: it copies the position to the seek bar and time
    // label, then reposts itself only while the service reports playing, so the loop ends on pause
    // or stop and updateSeekBar restarts it.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            // A position of -1 means none is available; the bar receives -1, which it clamps to
            // its minimum, and the label shows 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item: the title, then whichever of artist, album and year are
   * non-empty in parentheses joined by ", ", then the uri for remote items. Example: title "Song",
   * artist "A", no album, year "1999" gives "Song (A, 1999)". An item without a title falls back
   * to its uri, and a null item or one with neither gives an empty name, which is still passed
   * through the listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String trackName;
    if (item != null) {
      trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        // We have a track name, see if we have any other metadata
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // If we have any additional metadata, add it to the name
        if (hasArtist || hasAlbum || hasYear) {
          String text = trackName + " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          trackName = text + ")";
        }
        if (item.isRemote()) {
          // The title was non-empty in this branch, so the space separates the bracketed text from
          // the uri.
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }
      } else {
        // Empty track name, check for URL
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackName = item.uri;
        } else {
          trackName = "";
        }
      }
    } else {
      trackName = "";
    }
    return getString(R.string.listening_to, trackName);
  }

  // Checks the storage permission, then sets the item as ringtone, notification or alarm sound
  private void setRingtoneWithStoragePermission(int requestCode, int itemIndex) {
    // Save current request info for use if we get a positive response
    pendingRequestCode = requestCode;
    // Stored before anything else because the dialog callbacks, onActivityResult and
    // onRequestPermissionsResult read the pending fields rather than these arguments.
    pendingItemIndex = itemIndex;

    // Without the storage grant, either explains first (when the system says a rationale is due)
    // or requests directly; the answer arrives in onRequestPermissionsResult with the same code 1
    // to 3.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // Show a UI with explanation, then request the permissions
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case (DialogInterface.BUTTON_NEGATIVE): {
                  // Clear pending request
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
                }

                case (DialogInterface.BUTTON_POSITIVE): {
                  // Request permission
                  ActivityCompat.requestPermissions(Audio243495.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                  break;
                }

                default: {
                  // Clear pending request
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
                }
              }
            }
          },

          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Clear pending request
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        );
      } else {
        // Request the permissions
        ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // All permissions granted, move forward
      switch (requestCode) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
        // but still clears the pending state below.
        case 1: {
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }

        default:
          break;
      }
      // Done with request, clear it
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge under the
   * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
   * PLAYLIST_NOT_LOADED broadcasts, and the latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent startAction = new Intent("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.LOAD", null, this, Audio243495_PlaylistManager.class);
    startAction.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243495_playlist.json");
    startAction.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(startAction);
  }

  /**
   * Clears the fetch fields at once, then does all dialog work on the UI handler: it removes
   * progress dialog 3, fills the track-info fields from the item and metadata, and shows dialog 2,
   * whose views onPrepareDialog fills from those fields. It is reached from task listeners and
   * also directly from onPrepareDialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String lineSep = System.getProperty("line.separator");
          // Metadata that is the same object TrackMetadata.empty() returns is treated like none,
          // so only the item's title and description appear; otherwise a stream song title goes
          // below the item title after a blank line.
          if (info != null && info != TrackMetadata.empty()) {
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Builds the stream status block one item per line: online or offline, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = ((info.onlineStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
              lineSep +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
              getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
              getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A freshly shown dialog starts at the top; only a restore from saved state brings in a
          // non-zero offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button: SHUFFLE gets the active colour and keeps its current drawable, while
   * SEQUENTIAL and any other mode get the default shuffle icon and the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (newShuffleMode) {
        case SEQUENTIAL: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE: {
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a shuffle mode to our playlist and to the service's, updates the indicator, stores the
   * mode name under PLAYLIST_MODE and toasts the message if one is given. getShuffleMode reads
   * that preference back, so the stored value is what later toggles compare against.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
    // Change playlist mode setting in playlist
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      // Shuffle the playlist if needed
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // If the service has a playlist, set mode and maybe re-shuffle
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;

      // Don't re-shuffle a playlist that already has the same items as ours
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    // Update shuffle mode indicator
    updateShuffleIndicator(newShuffleMode);

    // Save the shuffle mode setting in preferences
    SharedPreferences settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK gets the repeat-one icon, the other modes the plain repeat icon; OFF and unknown
   * modes are tinted inactive, ONE_TRACK and ALL_TRACKS active.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (newRepeatMode) {
        case OFF: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(
            this,
            R.attr.colorPrimary
          ));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sends the repeat mode to the service through setRepeatMode, copies it into our playlist,
   * updates the indicator and stores it under REPEAT_MODE so getRepeatMode and the toggle in
   * onClick see it.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
    // Send the setting to the audio service
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }

    // Set the setting in our playlist
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    // Update the indicator
    updateRepeatIndicator(newRepeatMode);

    // Save the repeat mode setting in preferences
    SharedPreferences settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Standard confirm dialog - used in this file
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, so callers must switch on the which argument; the cancel
    // listener covers dismissal without a button.
    android.support.v7.app.AlertDialog.Builder builder;
    builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  // Update toggle play/pause buttons based on player state
  private void updatePlayPauseButtons(boolean isPlaying) {
    // If isPlaying is true AND isPlayingThisPlaylist() is true,
    // hide the play button and show the pause button
    boolean switchButtons = isPlaying && isPlayingThisPlaylist();

    // Hide the play button if we're playing
    if (playButton == null) {
      // Looks the buttons up lazily and caches them; pause shows only while playing and the
      // service holds this playlist, so playback started by another screen leaves play visible
      // here.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (switchButtons) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show the pause button if we're playing
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (switchButtons) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Whether the cached file for the given URL exists on storage
  private boolean cachedFileExists(String url) {
    // False when the cache service is not set or the url is null or empty; otherwise checks the
    // file at the path the cache service gives for the url.
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
  }

  private boolean isDifferentFromLastHtml(String url) {
    // A null url counts as not different.
    return (url != null && !url.equals(lastBad7Html));
  }

  /**
   * Opens the system write-settings screen for result code 50 after the user agrees;
   * onActivityResult then checks canWriteSettings again and, if granted, continues to the
   * storage-permission step with the saved pending values.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    // Save current request info for use if we get a positive response
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    // Prompt before launching settings to grant permission
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case (DialogInterface.BUTTON_NEGATIVE): {
              // Clear pending request
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
            }

            case (DialogInterface.BUTTON_POSITIVE): {
              // Launch settings to grant permission
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Points the settings screen at this app's own package entry.
              intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
              startActivityForResult(intent, 50);
              break;
            }

            default: {
              // Clear pending request
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
            }
          }
        }
      },

      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Clear pending request
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      }
    );
  }

  // Points the service at the given playlist, keeping the service's current track if it is in it
  private void syncServicePlaylist(Playlist localPlaylist) {
    // Hands localPlaylist to the service while carrying over the service's playing position. If
    // the service list is equal to the playlist field, nothing is copied; if it is neither equal
    // nor isSameAs localPlaylist, the method returns without touching the service.
    if (audioService != null && localPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(localPlaylist)) {
            return;
          }
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // If the service's index no longer points at its current item, that item is searched in
          // localPlaylist first by object, then by uri. Example: service index 2 holds a different
          // item than getCurrentItem; the current item found at position 5 makes 5 the new index.
          if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
            AudioItem currentServiceItem = audioService.getCurrentItem();
            if (currentServiceItem != null) {
              serviceIndex = localPlaylist.indexOf(currentServiceItem);
              if (serviceIndex == -1) {
                serviceIndex = localPlaylist.indexOf(currentServiceItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          // An index of -1 or out of range leaves localPlaylist's own current index unchanged.
          if (localPlaylist.isValidIndex(serviceIndex)) {
            // Set the existing playlist index to the one already playing
            localPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // The player state is copied even when the lists were equal, so the list the service
        // receives reports the service's real state.
        localPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no list, in which case localPlaylist is handed over as
      // it is.
      audioService.setPlaylist(localPlaylist);
      audioService.playbackFlags = 0;
    }
  }

  /**
   * Null or empty messages are ignored; the Toast is made once with empty text and only its text
   * changes afterwards.
   */
  private void showToast(String message) {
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

  /**
   * A foreground of -1 means no toolbar colour: the active tint then comes from the toolbar
   * theme's text colour when that theme attribute resolves, and otherwise keeps its previous
   * value. The inactive tint is derived from the active one through the same theme, or equals it
   * when no theme resolves.
   */
  private void setAppColors(int foreground) {
    if (foreground == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      activeColor = foreground;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Mode indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
    // re-tint them for the actual modes.
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist and a valid item exist, the
   * item is not a live stream, and, for a ringtone only, the device has a phone radio. Each
   * failure shows a long toast; success starts SetRingtoneService with the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setRingtoneFromItem(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem ringtoneTrack = null;
      if (playlist.isValidIndex(index)) {
        ringtoneTrack = playlist.getItem(index);
      }
      if (ringtoneTrack != null) {
        if (ringtoneTrack.source.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", ringtoneTrack);
          intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is found on first use; if the layout has no such view the call does nothing.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Marks index as current in our playlist, then, when the adapter has an item there and the
   * service is set, gives the service the playlist and sends its play action with TRACK_INDEX.
   * audioService can be set while unbound after onStop, which is why the bound check below can
   * still lead to a bind.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playbackFlags = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // updateSeekBar sets the title only while this is null, so clearing it makes the next
      // refresh pull the new track's text from the service.
      trackTitleView = null;
      if (!serviceBound) {
        // Binding here will get us notifications in our AudioServiceReceiver
        serviceBindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the three RingtoneManager types used here; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Builds a playlist carrying the id, saved shuffle and repeat modes and owner class, hands it to
   * the manager through its static setter, and starts an EXPAND request with the resource arrays
   * for files, titles, descriptions and track types plus the save file name. Refresh progress is
   * shown until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243495_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Audio243495/playlist_722271_591227_243495";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio243495_PlaylistManager.setPlaylist(builder.build());
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243495_track_files);
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243495_track_titles);
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243495_track_descriptions);
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243495_track_types);
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243495_playlist.json");
    expandIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
   * the listIndex stored by savePlaylistPosition (0 when absent). A pending refresh starts track 0
   * only when the player is stopped, or paused on a different playlist, so playback of this list
   * is not restarted.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      // Create an adapter
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243495));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Set the feed so list can update
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences settings = getPreferences(0);
      if (settings != null) {
        int buttonIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(buttonIndex);
        }
      }

      if (refreshPending && playlist != null && audioService != null) {
        // Start the first track if the player is stopped, or paused on another playlist
        boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  // Get playlist repeat mode from preferences
  private Playlist.RepeatMode getRepeatMode() {
    // Reads REPEAT_MODE, defaulting to OFF; Enum.valueOf throws on an unknown stored name rather
    // than returning null, so the fallbacks below apply only when the preferences object itself is
    // null.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  // Get playlist shuffle mode from preferences
  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
    if (settings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Stores the first fully visible row (0 when none is fully visible) as listIndex, plus the
   * playlist's player state name and current index, in this activity's private preferences;
   * setupAdapter reads listIndex back.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int buttonIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (buttonIndex == -1) {
        buttonIndex = 0;
      }
      SharedPreferences settings = getPreferences(0);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", buttonIndex);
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
   * True only when both exist and the service's list isSameAs ours; the play/pause buttons, seek
   * bar, skip buttons and all of AudioServiceReceiver depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M writing system settings needs no runtime grant, so this reports true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Does nothing until currentTimeView has been found by setCurrentTimeText; the view is made
   * visible as the timer starts.
   */
  private void startBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none,
   * which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request so
   * onCreateOptionsMenu can replay it.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Also drops any request recorded before the menu existed.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Used on Stopped so bar and label return to the start even though progressUpdater has stopped
   * posting.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  // Helper method - updates UI elements related to playback
  private void updateSeekBar() {
    // Get the seek bar and set listener
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    // Finds the seek bar again on every call. It is enabled only while the service plays this
    // playlist; then the bar takes the duration as its max, the labels show position and total
    // (0:00 for -1), and progressUpdater is scheduled if playing. Otherwise the bar is disabled
    // and the buttons are left as they were.
    if (seekBar != null) {
      // Set view state
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        // Set SeekBar initial position
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Get current position
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Set SeekBar listener for user interaction
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });

        // Set the initial value for the play/pause button
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist travels through the manager's static setter, so it must be set before the SAVE
   * intent is started.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.action.SAVE", null, this, Audio243495_PlaylistManager.class);
    saveIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243495_playlist.json");
    Audio243495_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  private void stopBlinking() {
    // Only stops the timer; the time view keeps whatever visibility the last tick gave it.
    if (blinker != null) {
      blinker.stop();
    }
  }

  // Helper method - sets UI for shuffle and repeat modes
  private void updateModeIndicators() {
    // Both indicators are drawn from the saved preferences rather than the playlist fields.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // PlaylistItemListener override - called by PlaylistAdapter
  @Override
  public final void onTrackSelected(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  // Context menu creator
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry uses the list position as its item id and the group id as the action code that
    // onContextItemSelected switches on: 6 track info, 1 to 3 sound types, 4 share, 11 to 19 cache
    // and playback actions. No entries are added for an invalid position.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio, matching the check in setRingtoneFromItem.
      if (ringtoneEnabled && hasPhoneRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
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
    return getString(R.string.Audio243495_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      // Returning from the write settings screen
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          setRingtoneWithStoragePermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
  	super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case (R.id.play): {
          // Start play
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
            intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }

        case (R.id.pause): {
          // Pause playback
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        case (R.id.stop): {
          // Stop playback
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        case (R.id.prev): {
          if (isPlayingThisPlaylist()) {
            // Go to previous track
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();

            // Notify adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case (R.id.next): {
          if (isPlayingThisPlaylist()) {
            // Go to next track
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            // Notify adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case (R.id.indicator_shuffle): {
          // Toggle shuffle mode
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            // Turn shuffle on
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            // Turn shuffle off
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }

        case (R.id.indicator_repeat): {
          // Each tap cycles from off to one track to all tracks and back to off, reading the saved
          // mode each time.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF: {
              // Go to Repeat one mode
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }

            case ONE_TRACK: {
              // Go to Repeat all mode
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }

            case ALL_TRACKS: {
              // Go to Repeat off mode
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }

            default:
              break;
          }
          break;
        }

        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the list position set in onCreateContextMenu; -1 passes the item to super.
    int index = item.getItemId();
    boolean handled;
    if (index != -1) {
      // Every known group ends with handled set to true, even when a disabled flag or missing
      // playlist skipped the action; unknown groups go to super.
      switch (item.getGroupId()) {
        case 1: {
          // Set ringtone
          if (ringtoneEnabled) {
            // The write-settings grant is checked first: when it already holds, the
            // storage-permission step runs at once; otherwise the prompt runs and onActivityResult
            // continues the flow.
            if (canWriteSettings()) {
              setRingtoneWithStoragePermission(1, index);
              break;
            }
            requestWriteSettingsPermission(1, index);
          }
          break;
        }

        case 2: {
          // Set notification sound
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithStoragePermission(2, index);
              break;
            }
            requestWriteSettingsPermission(2, index);
          }
          break;
        }

        case 3: {
          // Set alarm sound
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithStoragePermission(3, index);
              break;
            }
            requestWriteSettingsPermission(3, index);
          }
          break;
        }

        case 4: {
          // Share
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem clickedItem = playlist.getItem(index);
              if (clickedItem != null) {
                // Shares the item's text as plain text; if that text were empty, the app name
                // fills the listening_to string instead.
                String trackName = getNowPlayingText(clickedItem);
                if (trackName.length() == 0) {
                  trackName = getString(R.string.listening_to, AppInfo.getAppName(this, brandNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }

        case 6: {
          // Get track info
          if (playlist != null) {
            AudioItem clickedItem = playlist.getItem(index);
            if (clickedItem != null) {
              clickedItem.source.isLiveStream();
              gettingTrackInfoItem = clickedItem;
              // Showing dialog 3 calls onPrepareDialog, which starts the metadata fetch for
              // gettingTrackInfoItem.
              showDialog(3);
            }
          }
          break;
        }

        case 11: {
          // Download
          if (playlist != null) {
            AudioItem clickedItem = playlist.getItem(index);
            if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLiveStream()) {
              if (cacheService != null) {
                // Case 11 passes true as the last argument here and AUTOPLAY true in the unbound
                // fallback; case 12 passes false in both places.
                cacheService.enqueueDownload(clickedItem.uri, false, true);
              } else {
                // With no cache service, a DOWNLOAD intent carrying the uri starts the service
                // instead.
                Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", clickedItem.uri);
                cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }

        case 12: {
          // Add to cache
          if (playlist != null) {
            AudioItem clickedItem = playlist.getItem(index);
            if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.enqueueDownload(clickedItem.uri, false, false);
                break;
              }
              Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", clickedItem.uri);
              cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
          break;
        }

        case 13: {
          // Cancel
          if (playlist != null && cacheService != null) {
            AudioItem selection = playlist.getItem(index);
            if (selection != null) {
              cacheService.cancelDownload(selection.uri);
            }
          }
          break;
        }

        case 14: {
          // Play
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case 15: {
          // Play now
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case 16: {
          // Pause playback
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case 17: {
          // Stop playback
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playbackFlags = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case 18: {
          // Restart playback
          if (audioService != null && playlist != null) {
            boolean change;
            // For the current track of the playing list the player seeks to 0; in both branches
            // the bound cache service stores 0 for the row's uri, and the list is redrawn only if
            // one of these happened.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playbackFlags = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setValue(playlist.getUri(index), 0);
              }
              change = true;
            } else if (cacheService != null) {
              cacheService.setValue(playlist.getUri(index), 0);
              change = true;
            } else {
              change = false;
            }
            if (change) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case 19: {
          // Remove from cache
          if (playlist != null) {
            AudioItem selection = playlist.getItem(index);
            if (selection != null) {
              // Deletes through the bound service when available, otherwise starts the service
              // with a DELETE intent for the uri.
              if (cacheService != null) {
                cacheService.deleteCache(selection.uri);
                break;
              }
              Intent cacheIntent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", selection.uri);
              startService(cacheIntent);
            }
          }
          break;
        }

        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the controls and list, restores dialog and refresh state, then obtains the playlist.
    // When no load or expansion is running, an expandable playlist is requested from the manager
    // and arrives by broadcast, while a fixed one is built here from resources. When the manager
    // is busy, its result will still arrive by broadcast, so only the flags and refresh progress
    // are set.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio243495_activity_title);

    // The controls layout is inflated into the music_controls stub; the stub is hidden if
    // inflation yields nothing.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Set up play control
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Set up pause control
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Set up previous track control
    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up next track control
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up shuffle mode control
    ImageButton indicator;
    indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    // Set up repeat mode control
    indicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    // Set up the list
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // The list uses a vertical LinearLayoutManager kept in a field so savePlaylistPosition and
    // setupAdapter can read and set its position.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get app config info
    if (brandNameId == -1) {
      brandNameId = AppInfo.getAccentColor(this);
    }

    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending fetch or open dialog means the previous instance was in the middle of
      // track info, which decides the load age below.
      restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.refreshPending = false;

    if (!Audio243495_PlaylistManager.isLoadingOrExpanding(this)) {
      // Figure out if the playlist is expandable
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio243495_track_types, R.array.Audio243495_track_files);
      if (playlistIsExpandable) {
        // Handle an expandable playlist
        needRefreshAction = true;
        // When restoring track info, load from cache only (max age 0), otherwise accept a day-old file
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // Not expandable, load up the list from scratch
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio243495/playlist_722271_591227_243495";
        // Builds the playlist synchronously from the four parallel resource arrays, so the adapter
        // can be set up immediately.
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
          R.array.Audio243495_track_files,
          R.array.Audio243495_track_titles,
          R.array.Audio243495_track_descriptions,
          R.array.Audio243495_track_types
        );
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Without saved state the expandable flag is worked out again; with saved state the
        // restored flags stand.
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio243495_track_types, R.array.Audio243495_track_files);
      }
      if (Audio243495_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Initial tint from the toolbar theme; onToolbarSwatchReady may replace it later.
    setAppColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        // Track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }

      case 3: {
        // Progress dialog while getting track info
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        // Cancel the request if dialog cancelled
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cleans up only when a task is running: the task is cancelled with interruption and
            // the dialog removed so the next showDialog(3) creates it afresh.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      }

      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      // Add the share menu item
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

    // Set up the refresh button if needed
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running metadata task and drops the service reference and blink timer; the
    // services were already unbound in onStop.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.share: {
        String trackName = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            trackName = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (trackName.length() > 0) {
              trackName += " ";
            }
            trackName += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackName = getNowPlayingText(playlist.getCurrentItem());
        }
        if (trackName.length() == 0) {
          trackName = getString(R.string.listening_to, AppInfo.getAppName(this, brandNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackName);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }

      case R.id.refresh: {
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        // Set the shuffle mode to ON for this playlist
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Shuffle entries report false, so super.onOptionsItemSelected also receives them; repeat
        // entries report true unless there is no playlist.
        handled = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        // Set the shuffle mode to OFF for this playlist
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_off: {
        // Set the repeat mode to Off for this playlist
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }

      case R.id.repeat_mode_single: {
        // Set the repeat mode to Repeat current track in this playlist
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }

      case R.id.repeat_mode_all: {
        // Set the repeat mode to Repeat all tracks for this playlist
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Saves the list position whenever the screen leaves the foreground and clears
    // leavingForConfigChange.
    super.onPause();
    savePlaylistPosition();
    leavingForConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView field = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (field != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            field.setText(trackInfoTitle);
          } else {
            field.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistRule = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistRule != null) {
            artistRule.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistRule != null) {
            artistRule.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumRule = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumRule != null) {
            albumRule.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumRule != null) {
            albumRule.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearRule = trackInfoView.findViewById(R.id.year_line);
        TextView detailsText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearRule != null) {
            yearRule.setVisibility(View.VISIBLE);
          }
          if (detailsText != null) {
            detailsText.setText(trackInfoYear);
            detailsText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearRule != null) {
            yearRule.setVisibility(View.GONE);
          }
          if (detailsText != null) {
            detailsText.setVisibility(View.GONE);
          }
        }
        View statusHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View statusRule = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView statusTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (statusHeading != null) {
            statusHeading.setVisibility(View.VISIBLE);
          }
          if (statusRule != null) {
            statusRule.setVisibility(View.VISIBLE);
          }
          if (statusTextView != null) {
            statusTextView.setText(trackInfoShoutcast);
            statusTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (statusHeading != null) {
            statusHeading.setVisibility(View.GONE);
          }
          if (statusRule != null) {
            statusRule.setVisibility(View.GONE);
          }
          if (statusTextView != null) {
            statusTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionRule = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionRule != null) {
            descriptionRule.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out and the
              // scroll view knows its content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionRule != null) {
            descriptionRule.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Live streams fetch metadata by url unless isDifferentFromLastHtml reports the url equal to
      // lastBad7Html, in which case empty metadata is shown at once. Asset items are opened from
      // the app's assets; other items go to FileTrackInfoTask. Every task reports through
      // listener, which ends in showTrackInfo.
      final AudioItem trackInfoItem = gettingTrackInfoItem;
      if (trackInfoItem != null) {
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(TrackMetadata values) {
            // The task must pass a TrackMetadata.
            TrackMetadata info = values;
            gettingTrackInfoItem = null;
            showTrackInfo(trackInfoItem, info);
          }
        };
        if (trackInfoItem.source.isLiveStream()) {
          if (isDifferentFromLastHtml(trackInfoItem.uri)) {
            gettingTrackInfoItem = trackInfoItem;
            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] {trackInfoItem.uri});
          } else {
            showTrackInfo(trackInfoItem, TrackMetadata.empty());
          }
        } else {
          gettingTrackInfoItem = trackInfoItem;
          if (trackInfoItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            trackInfoTask = assetTask;
            try {
              String fileName = trackInfoItem.uri;
              String folderName = (playlist != null) ? playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
              // gives "a.mp3".
              String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and the handler
              // removes the progress dialog and toasts the uri.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio243495.this, getString(R.string.error_could_not_get_metadata, trackInfoItem.uri), Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] {trackInfoItem.uri});
          }
        }
      } else if (handler != null) {
        // With no item to fetch, the progress dialog is removed by a posted runnable, after this
        // preparation returns.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
    if (playlistModeItem != null) {
      SubMenu subMenu = playlistModeItem.getSubMenu();
      if (subMenu != null) {
        int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedItem = subMenu.findItem(itemId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        switch (repeatMode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }

          case OFF:
          default: {
            itemId = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem selectedItem = subMenu.findItem(itemId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Done with request, clear it
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    // For an expandable playlist, a manager status of EXPANDED starts a new expansion and SAVED
    // reloads the file with a 24-hour limit; other statuses do nothing.
    super.onRestart();
    if (playlistIsExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio243495_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // Set while the activity is being torn down for a configuration change and reset in onPause.
    leavingForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // On change orientation, save the activity state
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves everything onCreate restores. The scroll offset is read from the live dialog only
    // while it shows; otherwise no TrackInfoScrollY key is written and onCreate restores 0.
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBad7Html);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    preferredStreamType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the player service if needed
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class),
        cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Create the audio service receivers as needed
    if (audioServiceReceiver == null) {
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Create the playlist manager service receivers as needed
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistIsExpandable && !Audio243495_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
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

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(toolbarColor);
      }
    }
    setAppColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Service receiver for playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Track if we were playing the old playlist
        boolean playThisPlaylist = (audioService != null)
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // Modes are read from preferences before the swap and written onto the new list, so a
        // loaded file does not override the current shuffle and repeat choices.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio243495_PlaylistManager.getPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateModeIndicators();
          savePlaylistFile();

          // A service that held the old list, or no list, receives the new instance.
          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlayerState.Paused) {
            stopBlinking();
          }
        }
      } else if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Couldn't load the playlist, expand it instead
        expandPlaylist();
      } else if ("com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Track if we were playing the old playlist
        boolean playThisPlaylist = (audioService != null)
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio243495_PlaylistManager.getPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateModeIndicators();

          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
          }
        }

        hideRefreshAction();
      } else if (!"com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.TalsaBex.TalsaBex.Audio243495.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws if the STATUS extra is not a status name.
          PlaylistStatus type = PlaylistStatus.valueOf(status);
          switch (type) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Broadcast receiver for the player service
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only listen to the messages if we're playing this playlist
      if (isPlayingThisPlaylist()) {
        if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
          String stateExtra = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
          intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
          // valueOf throws when the STATE extra is absent or not a PlayerState name.
          switch (AudioService.PlayerState.valueOf(stateExtra)) {
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              startBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }

            case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              startBlinking();
              // Stopped blanks the title unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }

            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              startBlinking();
              break;
            }

            case Paused: {
              updatePlayPauseButtons(false);
              stopBlinking();
              break;
            }

            default:
              break;
          }
          // redraw recyclerview
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
          if (trackText != null && trackText.length() != 0) {
            // Clear the text if the player is stopped
            if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackText = "";
            }
          } else {
            trackText = getString(R.string.no_track);
          }
          setTrackTitle(trackText);
        } else if (!"com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)
          && "com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  // Brings the cache state of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Assigned by the caller before execute; the background work reads the activity's playlist and
     * service fields through it.
     */
    Audio243495 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              boolean isCurrent = trackItem.isSameAs(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // Example: an entry flagged cached whose file was deleted gets setFlag false and
                // marks the result as changed.
                if (cacheItem.cached && !(storageAvailable && activity.cachedFileExists(url))) {
                  activity.cacheService.setFlag(url, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                    // Re-queuing does not mark a change, since the entry's shown state stays
                    // QUEUED.
                    activity.cacheService.enqueueDownload(trackItem.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThisPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).cached
                && !(storageAvailable && activity.cachedFileExists(url))) {
                activity.cacheService.setFlag(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
