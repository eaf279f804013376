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

/**
 * The activity is its own click listener for the control bar and its own PlaylistAdapter listener,
 * so track taps arrive in onTrackSelected and long-press menus are built by onCreateContextMenu
 * with the row position.
 */
public class Audio243519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator
{
   private static boolean initialized = true;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen tagged
    * "material" can be reached from this activity.
    */
   private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

   /**
    * Context menu ids are used as menu group ids, while each menu item's own id carries the
    * playlist position; onContextItemSelected switches on the group and reads the position back
    * from getItemId.
    */
   private final static int CONTEXT_MENU_SET_RINGTONE = 1;
   private final static int CONTEXT_MENU_SET_NOTIFICATION = 2;
   private final static int CONTEXT_MENU_SET_ALARM = 3;
   private final static int CONTEXT_MENU_SHARE = 4;
   private final static int CONTEXT_MENU_TRACK_INFO = 6;
   private final static int CONTEXT_MENU_FILE_URL_CACHE_PLAY = 11;
   private final static int CONTEXT_MENU_FILE_URL_CACHE = 12;
   private final static int CONTEXT_MENU_FILE_URL_UNCACHE = 13;
   private final static int CONTEXT_MENU_PLAY = 14;
   private final static int CONTEXT_MENU_START = 15;
   private final static int CONTEXT_MENU_PAUSE = 16;
   private final static int CONTEXT_MENU_STOP = 17;
   private final static int CONTEXT_MENU_REWIND = 18;
   private final static int CONTEXT_MENU_DELETE = 19;

   /**
    * Request codes for the runtime storage permission; they come back unchanged in
    * onRequestPermissionsResult, which maps 1, 2 and 3 to ringtone, notification and alarm.
    * REQUEST_WRITE_SETTINGS tags the system settings screen started with startActivityForResult
    * and is matched in onActivityResult.
    */
   private final static int PERMISSION_REQUEST_RINGTONE = 1;
   private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
   private final static int PERMISSION_REQUEST_ALARM = 3;
   private final static int REQUEST_WRITE_SETTINGS = 50;
   /**
    * Last text given to setTrackTitle; it survives recreation through onSaveInstanceState and
    * decides, in the Stopped and now-playing handlers, whether a real title is showing.
    */
   private String statusText;
   private int swatchColor;
   /**
    * -1 means no accent color yet; onCreate replaces it with AppInfo.getAccentColor, and the share
    * fallbacks pass it to AppInfo.getAppName.
    */
   int appColor = -1;
   /**
    * Starting tints only; applyColors overwrites both, first from onCreate and again when the
    * toolbar swatch is ready.
    */
   private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
   /**
    * A pending ringtone-style request kept as a pair: the permission request code and the playlist
    * position it applies to. Both are -1 when nothing is pending, and every path that finishes or
    * abandons the request (dialog cancel, permission result, refused settings) resets them
    * together.
    */
   private int permissionRequest = -1, permissionItem = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Filled in onStart from PodcastPreferences.getDefaultPlayMode.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * audioService is the service object taken from the binder in playerConnection; onDestroy drops
    * it, while onServiceDisconnected only clears serviceBound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is issued, so onStart and playItem do not issue a second bind before
    * the connection callback sets serviceBound; onStop clears both after unbinding.
    */
   private boolean serviceBindRequested = false;
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private CacheSession cacheClient;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Started once the cache service connects and cancelled in onStop before that service is
    * unbound.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Track info dialog state. These fields are written before dialog 2 is shown, read by
    * onPrepareDialog, saved in onSaveInstanceState and read back in onCreate, so the dialog can be
    * rebuilt with the same text and scroll offset after recreation.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
	   trackInfoShoutcast, trackInfoDescription;
   /**
    * Item whose info is being fetched; set by the context menu choice until showTrackInfo or a
    * failure clears it, and saved as a parcelable so a recreated screen knows a fetch was under
    * way.
    */
   AudioItem trackInfoItem;
   TrackInfoTask infoTask;
   /**
    * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it so
    * that stream is not fetched again and its info is shown from the item alone.
    */
   volatile String lastBadHtml;

   /**
    * The list this screen shows. It may be the very object the audio service holds, since
    * onServiceConnected adopts the service's copy when both describe the same playlist.
    */
   private Playlist playlist;
   /**
    * playlistExpandable is true when tracks must be built by the playlist manager service rather
    * than straight from resource arrays; it then drives loading, refresh and saving. expandPending
    * asks for the first track to start once list and service are both ready, and setupList and
    * onServiceConnected clear it after acting.
    */
   private boolean playlistExpandable, expandPending;
   /**
    * Feature switches for the context menu entries; each is checked both when the menu is built
    * and again when an entry is chosen.
    */
   private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;

   /**
    * refreshItem is the toolbar refresh entry once the options menu exists. startProgressWhenReady
    * records a refresh animation asked for before that, which onCreateOptionsMenu then starts.
    * needRefresh decides whether the refresh entry is kept in the menu at all.
    */
   private MenuItem refreshItem;
   private Toast toast = null;
   private boolean startProgressWhenReady;
   private boolean needRefresh;

   /**
    * Views found lazily by their setters and cached; onStop and playItem null some of them so the
    * next call looks them up again.
    */
   private View trackInfoView;
   private TextView timeCurrentView, timeTotalView, trackTitleView;
   private SeekBar seekBar;

   private ImageButton playButton, pauseButton;

   /**
    * Whether the next blink tick shows the current time; the blink timer flips it after each tick.
    */
   private boolean blinkOn = false;
   /**
    * Created on the main thread, so runnables posted from task callbacks run there and may touch
    * views and dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Connection to the audio playback service. When it connects, the two sides' playlists are
    * reconciled so the list and the service refer to one playlist, and the controls are refreshed.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder exposes the service through serviceRef; the cast expects the bound service
         // to be an AudioService.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         // A service that is already paused makes the current time blink, matching the Paused
         // broadcast handler.
         if (audioService.getState() == AudioService.PlayerState.Paused)
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }
         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty list describing the same playlist, the
            // activity adopts the service's object and gives it to the adapter, so both share one
            // current index and player state. A non-empty but different service list is left
            // alone; an empty or missing one receives the activity's list.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Flags are cleared and auto play turned off on each hand-over of a playlist to
                  // the service, as in playItem and the play button handler.
                  audioService.playbackFlags = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playbackFlags = 0;
               audioService.setAutoPlay(false);
            }
            // A start that was asked for before the service connected happens now, at the first
            // track.
            if (expandPending)
            {
               playItem(0);
               expandPending = false;
            }
         }
         // The icons reflect the persisted modes rather than the service, because getShuffleMode
         // and getRepeatMode read shared preferences first.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to the audio cache service. On connect it asks the service for this screen's cache
    * file and starts a CacheSyncTask to bring cache entries in line with the playlist and the
    * player.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheServiceBound = true;
         cacheService.requestCache("Audio243519_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task reads the playlist, services and views through this reference.
         cacheSyncTask.activity = Audio243519.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // cacheService is left in place here; menu actions test cacheService and fall back to
         // intents when it is null.
         cacheClient = null;
      }
   };

   // Toggles the visibility of the current time while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Nothing happens before the current time view has been looked up by setTimeCurrent.
         if (timeCurrentView != null)
         {
            // The flag is applied before it flips, so with blinkOn starting false the first tick
            // hides the time, the next shows it, and so on.
            if (blinkOn)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Updates the seek bar and elapsed time once, then reposts itself to the seek bar every 1000 ms
    * only while the service reports playing, so the loop ends by itself on pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int pos = audioService.getPosition();
               // A position of -1 means the service has none; the time then reads 0:00.
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setTimeCurrent(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setTimeCurrent("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * First step that needs storage access on behalf of setItemAs. The request is stored in the
    * permission fields; when permission is already held the action runs at once and the fields are
    * reset, otherwise the system prompt, optionally preceded by a rationale dialog, leads to
    * onRequestPermissionsResult, which finishes the job.
    */
   private void requestStoragePermission(final int requestCode, int which)
   {
      permissionRequest = requestCode;
      permissionItem = which;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE: // OK button
                        // Uses the stored request code, so the prompt carries whatever request is
                        // still pending when OK is pressed.
                        ActivityCompat.requestPermissions(Audio243519.this, new String[]{
                           Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                     // Cancel and any other button drop the pending request; nothing further
                     // happens until the user chooses the menu entry again.
                     default:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequest = -1;
                  permissionItem = -1;
               }
            };
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message, dialogClickListener, cancelListener);
         }
         else
         {
            // No rationale is needed, so the system prompt is shown directly; its answer arrives
            // in onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[] {
               Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Permission already held, so the item is set straight away. For example, code
         // PERMISSION_REQUEST_ALARM with position 4 becomes setItemAs(4,
         // RingtoneManager.TYPE_ALARM). Unknown codes do nothing but still clear the pending
         // state.
         switch (requestCode)
         {
            case PERMISSION_REQUEST_RINGTONE:
               setItemAs(which, RingtoneManager.TYPE_RINGTONE);
               break;

            case PERMISSION_REQUEST_NOTIFICATION:
               setItemAs(which, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case PERMISSION_REQUEST_ALARM:
               setItemAs(which, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         permissionRequest = -1;
         permissionItem = -1;
      }
   }

   @Override
   protected boolean isParentReachable()
   {
      // Reachability of the parent screen is decided by the shared navigation checker for the
      // "material" parent.
      return navigationChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Candidate parent activity class names come from the activity_000_classes string array
      // resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Asks the playlist manager service to load the saved playlist file if it is not older than
    * maxAgeMillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver, and not loaded leads to a full expand. Callers pass 86400000 ms,
    * that is 24 × 60 × 60 × 1000 or one day, or 0 when a fresh list is wanted.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.LOAD", null, this,
                                 Audio243519_PlaylistManager.class);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243519_playlist.json");
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Completion callback of the track info tasks. The task and the pending item are cleared first,
    * then the rest is posted to the main thread because the dialogs and fields it touches belong
    * to the UI.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
   {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Closes the progress dialog (id 3) before opening the info dialog (id 2), so only
               // one of them is up.
               removeDialog(3);
               // Missing metadata, or the empty metadata that the failure paths pass, shows only
               // the item title with no stream section.
               if ((metadata == null) || (metadata == TrackMetadata.empty()))
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  // With a song title, the dialog title becomes the item title, two line breaks,
                  // then the song; for example "Radio One" and "Song A" give "Radio One", a blank
                  // line and "Song A". The stream section lists online status, current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  String eol = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                  else
                     trackInfoTitle = item.title;
                  trackInfoShoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
                                       + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                       + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                       + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                       + getString(R.string.metadata_bitrate, metadata.bitrate);
               }
               // Artist, album and year are always blank on this path, so onPrepareDialog hides
               // those sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Scroll resets to the top for new info; only a saved instance state brings back a
               // different offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Used when the app may not write system settings yet. A dialog explains the need; OK opens the
    * system screen for this package, and onActivityResult, under REQUEST_WRITE_SETTINGS, continues
    * with the storage step if the right was granted. Cancel or dismissal clears the pending
    * request.
    */
   private void requestWriteSettingsPermission(final int requestCode, int which)
   {
      permissionRequest = requestCode;
      permissionItem = which;
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE: // OK button
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE: // Cancel button
               default:
                  permissionRequest = -1;
                  permissionItem = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            permissionRequest = -1;
            permissionItem = -1;
         }
      };
      showPermissionDialog(message, dialogClickListener, cancelListener);
   }

   // Moves the service onto the new playlist, keeping its current track selected when possible.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Without a service or a new list nothing happens. When the service has no playlist at all,
      // the new one is handed over directly without index matching.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null)
         {
            Playlist.prepare();
            // Callers assign the new list to playlist before calling, so this compares the service
            // list with the new one. If they are equal no index search is done; if the service is
            // on an unrelated playlist, the method returns and the service keeps its own.
            if (!audioPlaylist.isEqualTo(playlist))
            {
               if (!audioPlaylist.isSameAs(newPlaylist))
                  return;
               // The service's current index is trusted only if it still points at the item the
               // service is actually playing; otherwise that item is looked up in the new list.
               int index = audioPlaylist.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem serviceTrack = audioService.getCurrentItem();
                  if (serviceTrack != null)
                  {
                     // Try to find track index by its object reference.
                     index = newPlaylist.indexOf(serviceTrack);
                     if (index == -1)
                     {
                        // Try to find the next matching track by its unique file URL.
                        index = newPlaylist.indexOf(serviceTrack.uri);
                     }
                  }
                  else
                     index = -1;
               }
               // For example, if the service plays the item found at position 3 of the new list,
               // the new list's current index becomes 3; when no match is found, the new list
               // keeps its own index.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's player state so the adapter can show the right
            // status for the current row.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playbackFlags = 0;
      }
   }

   /**
    * True only when the cache service is bound, the url is non-empty and a file exists at the path
    * the cache service gives for that url.
    */
   private boolean isCachedFilePresent(String url)
   {
      return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
   }

   private static String getEventName()
   {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Label for toasts about setting a sound; any type other than ringtone, notification or alarm
    * throws IllegalArgumentException.
    */
   private String getTypeLabel(int type)
   {
      String label;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return label;
   }

   /**
    * Builds the share text for one item. With a title, the non-empty artist, album and year follow
    * in parentheses, comma-separated, and remote items add their uri; for example title "Song",
    * artist "Ann", no album and year "1999" give "Song (Ann, 1999)". Without a title only the uri
    * is used. The text is always wrapped in the listening_to format string, even when it stays
    * empty for a null item.
    */
   private String describeItem(AudioItem item)
   {
      String typeText = "";
      if (item != null)
      {
         String name = item.title;
         if ((name != null) && (name.length() > 0))
         {
            typeText = name;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parentheses appear only if at least one of the three parts is present, so a bare
            // title gets none.
            if (hasArtist || hasAlbum || hasYear)
            {
               typeText += " (";
               if (hasArtist)
               {
                  typeText += artist;
                  if (hasAlbum)
                     typeText += ", " + album;
                  if (hasYear)
                     typeText += ", " + year;
               }
               else
               {
                  if (hasAlbum)
                  {
                     typeText += album;
                     if (hasYear)
                        typeText += ", " + year;
                  }
                  else
                  {
                     if (hasYear)
                        typeText += year;
                  }
               }
               typeText += ")";
            }

            // Remote items also carry their address in the shared text.
            if (item.isRemote())
            {
               if (typeText.length() > 0)
                  typeText += " ";
               typeText += item.uri;
            }
         }
         else
         {
            String url = item.uri;
            if ((url != null) && (url.length() > 0))
               typeText = item.uri;
         }
      }
      typeText = getString(R.string.listening_to, typeText);
      return typeText;
   }

   /**
    * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
    * other value reset the plain shuffle drawable with the inactive tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (mode)
         {
            case SHUFFLE:
               shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case SEQUENTIAL:
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity's list and to the service's list, refreshes the icon,
    * persists the mode under PLAYLIST_MODE in the shared AudioActivity preferences and optionally
    * shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
      if (audioPlaylist != null)
      {
         audioPlaylist.shuffleMode = mode;
         // The service list is reshuffled only when its order differs from the activity's freshly
         // shuffled list; when both are the same object or already share one order, a second
         // shuffle would leave the two in different orders.
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean newPlaylist = (playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true;
            if (newPlaylist)
               audioPlaylist.shuffle();
         }
      }
      updateShuffleIcon(mode);

      // commit writes synchronously, so getShuffleMode, which reads this key first, sees the new
      // mode straight after.
      SharedPreferences appPrefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
      if (appPrefs != null)
      {
         SharedPreferences.Editor editor = appPrefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   /**
    * OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
    * in the active tint, ALL_TRACKS the plain drawable in the active tint, and anything else falls
    * back to the OFF look.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Repeat counterpart of setShuffleMode: the service gets the mode through setRepeatMode, the
    * activity's list through its field, then the icon and the REPEAT_MODE preference are updated.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      updateRepeatIcon(mode);

      SharedPreferences appPrefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
      if (appPrefs != null)
      {
         SharedPreferences.Editor editor = appPrefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0))
         showToast(toastText);
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
    * the dialog goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder;
      builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Pause is shown only when the service is playing this screen's playlist; in every other case
    * the play button is shown, so exactly one of the pair is visible once both views exist.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      final boolean active = playing && isPlaylistActive();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setVisibility(active ? View.GONE : View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
   }

   /**
    * True for any non-null uri except the one whose metadata fetch last failed.
    */
   private boolean isNewHtml(String html)
   {
      return (html != null) && !html.equals(lastBadHtml);
   }

   /**
    * A device without a TelephonyManager is treated as able to take calls; otherwise any phone
    * type other than NONE counts. The result hides the ringtone menu entry and blocks setting a
    * ringtone.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
      if (tm == null)
      {
         return true;
      }
      else
      {
         return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }
   }

   /**
    * Settings.System.canWrite exists from API 23 (M); on older versions the right is treated as
    * granted.
    */
   private boolean canWriteSettings()
   {
      boolean grantedWriteSettings = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         grantedWriteSettings = Settings.System.canWrite(this);
      }
      else
      {
         grantedWriteSettings = true;
      }
      return grantedWriteSettings;
   }

   /**
    * One Toast object is reused, so a quick series of messages replaces the text instead of
    * queueing separate toasts. Empty or null text shows nothing.
    */
   private void showToast(String toastText)
   {
      if ((toastText != null) && (toastText.length() > 0))
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /**
    * Derives the control colors and tints the control bar. Color -1 means take the text color of
    * the toolbar theme, if that attribute resolves; any other value is used as is. The inactive
    * color starts equal to the active one and is then derived from it through the toolbar theme.
    */
   private void applyColors(int color)
   {
      if (color == -1)
      {
         int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
      else
         activeColor = color;
      inactiveColor = activeColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);

      // Set colors manually
      ImageView imageView;
      TextView textView;

      // The active color goes to play, pause, previous, next, the title and both time labels; the
      // shuffle and repeat indicators start inactive until their update methods retint them.
      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(activeColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(activeColor);

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(activeColor);
   }

   /**
    * Final step of the ringtone, notification and alarm chain, reached after the permission steps.
    * It checks, in order, mounted external storage, a playlist, a valid item at itemId, that the
    * item is not a live stream and, for ringtones, telephony; each failure shows its own toast. On
    * success SetRingtoneService receives the item, the playlist folder and the type, and reports
    * back by broadcast.
    */
   private void setItemAs(int itemId, int type)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem selected = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (selected != null)
            {
               if (selected.source.isLiveStream())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
               else
               {
                  // A ringtone on a device without telephony is refused; notification and alarm
                  // sounds are still allowed.
                  if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", selected);
                     intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
   }

   private void setTimeTotal(String time)
   {
      if (timeTotalView == null)
         timeTotalView = (TextView)findViewById(R.id.time_total);
      if (timeTotalView != null)
         timeTotalView.setText(time);
   }

   /**
    * Starts the track at index. The playlist cursor moves first, the item is checked through the
    * adapter, and the whole playlist is then handed to the service with a play intent carrying the
    * index. Nothing is sent until audioService has been set by the connection.
    */
   private void playItem(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
      if ((item != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playbackFlags = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); //AudioService
         intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
         startService(intent);

         // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text again
         // for the new track.
         trackTitleView = null;
         if (!serviceBound)
         {
            // Bind to the audio service if not yet connected.
            serviceBindRequested = true;
            // The same play intent is used to bind, so the connection callback refreshes the UI
            // later; when already bound the refresh happens at once.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
            updatePlaybackUi();
      }
   }

   private void setTimeCurrent(String time)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(time);
   }

   /**
    * Also records the title in statusText, which the Stopped and now-playing handlers and
    * onSaveInstanceState rely on.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
    * playlist carrying this screen's id, modes and owner class is placed in the manager's static
    * slot before the intent is sent, and the manager is told to save after expanding. The answer
    * arrives as PLAYLIST_EXPANDED, which swaps the list in and stops the refresh animation started
    * here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                 Audio243519_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio243519/playlist_722271_591227_243519";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio243519_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243519_track_files);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243519_track_titles);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243519_track_descriptions);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243519_track_types);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243519_playlist.json");
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Before the options menu exists refreshItem is null, so the request is remembered and
    * onCreateOptionsMenu starts it.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   /**
    * Connects playlist to the list view. The adapter is created on the first call and only given
    * the new playlist afterwards, so its listeners stay in place. The saved scroll position is
    * restored each time.
    */
   private void setupList()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243519));
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         // Restore saved index.
         SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
         if (activityPrefs != null)
         {
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending start plays the first track only if the service is stopped, or paused on a
         // different playlist; the pending flag is cleared either way.
         if (expandPending && (playlist != null) && (audioService != null))
         {
            boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && differentPlaylist)
            {
               playItem(0);
            }
            expandPending = false;
         }
      }
   }

   /**
    * Saves the first fully visible row, 0 when none is, together with the playlist's player state
    * and current track, into this activity's private preferences; setupList reads listIndex back.
    */
   private void savePosition()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;
         SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
         if (activityPrefs != null)
         {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Reads the persisted repeat mode, defaulting to OFF. The playlist, then the service, then OFF
    * are consulted only when the preferences object is null, because valueOf never returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences appPrefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
      if (appPrefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences appPrefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
      if (appPrefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * True only when the service is known and currently holds the same playlist as this screen;
    * playback controls and broadcasts are acted on only then.
    */
   private boolean isPlaylistActive()
   {
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   private void updatePlaybackUi()
   {
      // The seek bar is looked up again on every call because onStop clears it. When the service
      // is on another playlist, or absent, the seek bar is only disabled and the buttons are left
      // as they are.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && isPlaylistActive())
         {
            seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled at 0 and the time labels keep their text.
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is pulled from the service only when the title view has not been
               // cached, which playItem and onStop arrange by clearing it.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setTimeCurrent(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setTimeCurrent("0:00");
               }
               int dur = audioService.getDuration();
               if (dur != -1)
                  setTimeTotal(TimeFormatter.format(dur));
               else
                  setTimeTotal("0:00");
               // Starts the once-a-second progress loop while playing.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only while this playlist is active; the time label
                  // follows the drag in either case.
                  if (fromUser && (audioService != null))
                  {
                     if (isPlaylistActive())
                        audioService.seekTo(progress);
                     setTimeCurrent(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
                  // empty
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
                  // empty
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   /**
    * Collapses the refresh action if the menu exists and cancels any deferred start.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      startProgressWhenReady = false;
   }

   /**
    * Hands the current playlist to the manager's static slot and asks it to write the playlist
    * file; the manager answers with PLAYLIST_SAVED.
    */
   private void savePlaylistState()
   {
      Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.action.SAVE", null, this,
                                 Audio243519_PlaylistManager.class);
      intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243519_playlist.json");
      Audio243519_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onTrackSelected(int position)
   {
      // Negative positions are ignored.
      if (position >= 0)
      {
         playItem(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the long-press menu for a row. Each entry uses its action constant as group id and the
    * row position as item id; a null item gets the generic title and every other entry but no
    * track info entry. The ringtone entry also needs telephony.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         menu.add(CONTEXT_MENU_FILE_URL_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
         menu.add(CONTEXT_MENU_FILE_URL_CACHE, position, 0, R.string.audio_context_menu_queue_download);
         menu.add(CONTEXT_MENU_FILE_URL_UNCACHE, position, 0, R.string.audio_context_menu_remove_from_queue);
         menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_stream);
         menu.add(CONTEXT_MENU_START, position, 0, R.string.audio_context_menu_play);
         menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
         menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
         menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
         menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
      }
   }

   /**
    * Dispatches a context menu choice. The position comes back as the item id; -1 goes to the
    * superclass, and an unknown group returns the superclass result directly. Every handled group
    * reports true even when a check inside it did nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      boolean handled;
      int index = menuItem.getItemId();
      if (index != -1)
      {
         switch (menuItem.getGroupId())
         {
            case CONTEXT_MENU_SHARE:
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(index);
                     if (item != null)
                     {
                        // Share text comes from describeItem; the app name replaces it only when
                        // that text is empty.
                        String description = describeItem(item);
                        if (description.length() == 0)
                           description = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                        String shareBody = description;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  if (shareIntent != null)
                     startActivity(shareIntent);
               }
               break;

            case CONTEXT_MENU_SET_RINGTONE:
               if (ringtoneEnabled)
               {
                  // Write settings come first; only when that right is held does the storage step
                  // run, and the settings path reaches the storage step later through
                  // onActivityResult.
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                  else
                     requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
               }
               break;

            case CONTEXT_MENU_SET_NOTIFICATION:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                  else
                     requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
               }
               break;

            case CONTEXT_MENU_SET_ALARM:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
                  else
                     requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
               }
               break;

            case CONTEXT_MENU_TRACK_INFO:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     item.source.isLiveStream();
                     // The progress dialog is shown with the item stored; onPrepareDialog for id 3
                     // starts the metadata task for it.
                     trackInfoItem = item;
                     showDialog(3);
                  }
               }
               break;

            case CONTEXT_MENU_FILE_URL_CACHE_PLAY:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  // Only downloadable, non-live items are queued. With the cache service bound the
                  // request goes to it directly with autoplay set; otherwise a DOWNLOAD intent
                  // with AUTOPLAY true starts the service.
                  if ((item != null) && item.isDownloadable() && !item.source.isLiveStream())
                  {
                     if (cacheService != null)
                        cacheService.enqueueDownload(item.uri, false, true);
                     else
                     {
                        Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), //AudioCacheService
                                                   AudioCacheService.class);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case CONTEXT_MENU_FILE_URL_CACHE:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  // Same as download-and-play, but with autoplay off in both paths.
                  if ((item != null) && item.isDownloadable() && !item.source.isLiveStream())
                  {
                     if (cacheService != null)
                        cacheService.enqueueDownload(item.uri, false, false);
                     else
                     {
                        Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), //AudioCacheService
                                                   AudioCacheService.class);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case CONTEXT_MENU_FILE_URL_UNCACHE:
               // Removing from the queue needs a bound cache service; there is no intent path for
               // it.
               if ((playlist != null) && (cacheService != null))
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     cacheService.cancelDownload(item.uri);
                  }
               }
               break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_START:
               playItem(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;

            case CONTEXT_MENU_PAUSE:
               if ((audioService != null) && (playlist != null))
               {
                  // Pause and stop act only when the chosen row is the current track of this
                  // playlist inside the service; any other row is ignored.
                  boolean related = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (related)
                  {
                     audioService.playbackFlags = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); //AudioService
                  }
               }
               break;

            case CONTEXT_MENU_STOP:
               if ((audioService != null) && (playlist != null))
               {
                  boolean related = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (related)
                  {
                     audioService.playbackFlags = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); //AudioService
                  }
               }
               break;

            case CONTEXT_MENU_REWIND:
               if ((audioService != null) && (playlist != null))
               {
                  // Rewind seeks the service to 0 when the row is the current track, and in every
                  // case with a bound cache service stores 0 as that row's cached value; the list
                  // is redrawn whenever something changed.
                  boolean changed = false;
                  boolean related = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (related)
                  {
                     changed = true;
                     audioService.playbackFlags = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                        cacheService.setValue(playlist.getUri(index), 0);
                  }
                  else if (cacheService != null)
                  {
                     changed = true;
                     cacheService.setValue(playlist.getUri(index), 0);
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;

            case CONTEXT_MENU_DELETE:
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(index);
                  if (item != null)
                  {
                     // Deletes the item's cached file through the bound service, or through a
                     // DELETE intent when not bound.
                     if (cacheService != null)
                        cacheService.deleteCache(item.uri);
                     else
                     {
                        Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE", null, getApplicationContext(), //AudioCacheService
                                                   AudioCacheService.class);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(menuItem);
         }
         handled = true;
      }
      else
         handled = super.onContextItemSelected(menuItem);
      return handled;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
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
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio243519_activity_title);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Inflates the options menu. Share is forced into the toolbar when enabled and removed
    * otherwise. The refresh entry exists only when needRefresh is set, which also starts an
    * animation requested before the menu was ready.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null)
            {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefresh)
      {
         // Find the menu/action bar item "Refresh" and assign it to the field
         // refreshItem so that it can be used to start and stop the progress indicator
         // when the list is refreshed.
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Finishes through the superclass variant that takes the inflater.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Marks the radio entries that match the persisted shuffle and repeat modes each time the
      // menu opens.
      MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
      if (modeMenu != null)
      {
         SubMenu playlistMenu = modeMenu.getSubMenu();
         if (playlistMenu != null)
         {
            // SEQUENTIAL checks the off entry; any other mode checks the on entry.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Check the playlist item based on the current mode.
            MenuItem subitem = playlistMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subitem != null)
            	subitem.setChecked(true);
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Check the playlist item based on the current mode.
            int got = R.id.repeat_mode_off;
            // Unknown modes check the off entry.
            switch (repeatMode)
            {
               case OFF:
                  got = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  got = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  got = R.id.repeat_mode_all;
                  break;

               default:
                  got = R.id.repeat_mode_off;
                  break;
            }
            MenuItem subitem = repeatMenu.findItem(got);
            if (subitem != null)
            	subitem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Toolbar colors are ready. A swatch other than -1 becomes the control bar background, and the
    * accent, which may be -1, goes to applyColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int accent)
   {
      if (swatch != -1)
      {
         swatchColor = swatch;
         LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlLayout != null)
            controlLayout.setBackgroundColor(swatchColor);
      }
      applyColors(accent);
   }

   /**
    * Binds the audio and cache services and registers the three broadcast receivers, each only if
    * not already done, then refreshes the playback UI. onStop undoes all of it.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      // Both services are bound under the same flags, so the cache service is bound again only
      // when the player binding was released too.
      if (!serviceBound && !serviceBindRequested)
      {
         // Bind to the audio service.
         serviceBindRequested = true;
         Intent intent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null)
      {
         // State, now-playing text, position, track and error broadcasts from the audio service
         // all go to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
         filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
         filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
         filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null)
      {
         // All playlist manager results go to PlaylistManagerReceiver; the action names include
         // this screen's id.
         IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, filter);
      }

      // Before the connection sets audioService this only disables the seek bar; the connection
      // callback runs it again.
      updatePlaybackUi();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The scroll position and current track are saved on every pause.
      savePosition();

      retainingInstance = false;
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Releases everything onStart took. An expandable playlist is saved unless the manager is
      // already saving or expanding; the cache sync task is cancelled before the cache service is
      // unbound; cached views are dropped so they are looked up again after a restart.
      if (playlistExpandable && !Audio243519_PlaylistManager.isSavingOrExpanding(this))
         savePlaylistState();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Back from the system write-settings screen: if the right is now held and a request is
      // pending, the chain continues with the storage step; otherwise the pending request is
      // dropped.
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
               if ((permissionRequest != -1) && (permissionItem != -1))
                  requestStoragePermission(permissionRequest, permissionItem);
            }
            else
            {
               permissionRequest = -1;
               permissionItem = -1;
            }
            break;

         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Result of the storage permission prompt. A grant runs setItemAs for the stored position
      // with the type matching the request code; a denial or an empty result does nothing. The
      // pending request is cleared in every case.
      switch (requestCode)
      {
         case PERMISSION_REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setItemAs(permissionItem, RingtoneManager.TYPE_RINGTONE);
            break;

         case PERMISSION_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setItemAs(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case PERMISSION_REQUEST_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setItemAs(permissionItem, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      permissionRequest = -1;
      permissionItem = -1;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Stores track info state, refresh state, expandability and the title. The info dialog's
      // scroll offset is read from the live view only while it is showing; otherwise no offset is
      // written and onCreate reads 0.
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
            outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      // Restoring is done in onCreate from the same bundle.
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Coming back to a stopped screen with an expandable playlist: an EXPANDED status from the
      // manager means the list is expanded again, and SAVED means the saved file is loaded if it
      // is at most one day old.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         // Check if the playlist has expanded and reload the list if necessary.
         PlaylistStatus playlistStatus = Audio243519_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (playlistStatus == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Sets up the control bar from a stub, the click listeners, the list view and saved state.
      // The playlist is then either built directly from the resource arrays when it needs no
      // expansion, or requested from the playlist manager, unless the manager is already busy, in
      // which case its broadcast delivers it later.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio243519_activity_title);

      ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicStub != null)
      {
         musicStub.setLayoutResource(R.layout.music_controls);
         musicStub.setInflatedId(View.NO_ID);
         // If inflation gives no view the stub is hidden.
         if (musicStub.inflate() == null)
            musicStub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appColor == -1)
         appColor = AppInfo.getAccentColor(this);

      boolean needNewPlaylist = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending or open track info dialog asks for a fresh playlist, so loadPlaylist below is
         // called with a maximum age of 0 instead of one day.
         needNewPlaylist = (trackInfoItem != null) || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
        	 setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      expandPending = false;
      if (!Audio243519_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio243519_track_types, R.array.Audio243519_track_files);
         // A static playlist is built synchronously and shown at once; setupList does not wait for
         // the service.
         if (!playlistExpandable)
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio243519/playlist_722271_591227_243519";
            expander = expander.fromResources(this, R.array.Audio243519_track_files, R.array.Audio243519_track_titles, R.array.Audio243519_track_descriptions,
                       R.array.Audio243519_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            setupList();
         }
         else
         {
            needRefresh = true;
            loadPlaylist(needNewPlaylist ? 0 : 86400000L);
         }
      }
      else
      {
         // The manager is mid-load or mid-expand; on a fresh start the flags are worked out here,
         // while after recreation the saved ones stand. The refresh animation resumes only for an
         // expand.
         if (savedInstanceState == null)
            playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio243519_track_types, R.array.Audio243519_track_files);
         if (Audio243519_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Hardware volume keys control the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      applyColors(-1);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Cancels any running metadata task, drops the pending item and the service reference, and
      // stops the blink timer.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      if (blinkTimer != null)
         blinkTimer.stop();
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handles toolbar items. Share text prefers the service's now-playing text plus the remote
      // uri, then the current playlist item, then the app name. Stop, refresh and the mode radio
      // items route to the service, the playlist manager or the mode setters.
      boolean handled = false;

      // Handle item selection
      switch (item.getItemId())
      {
         case R.id.share:
            String shareBody = "";
            if ((audioService != null) && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               // The no_track text is never shared as a title.
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                  shareBody = getString(R.string.listening_to, title);
               AudioItem item2 = audioService.getCurrentItem();
               if ((item2 != null) && item2.isRemote())
               {
                  if (shareBody.length() > 0)
                     shareBody += " ";
                  shareBody += item2.uri;
               }
            }
            else
            {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               {
                  String description = describeItem(playlist.getCurrentItem());
                  shareBody = description;
               }
            }
            if (shareBody.length() == 0)
               shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(shareIntent);
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved first so setupList can restore it after the expanded
            // list arrives.
            savePosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // The shuffle choices leave handled false, so the superclass also receives the item.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat choices need a playlist; without one nothing changes and the item goes to the
            // superclass.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         default:
            break;
      }

      return (handled) ? true : super.onOptionsItemSelected(item);
   }

    @Override
    protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs: id 2 is the track info dialog around the
		// audio_track_info layout, id 3 the indeterminate progress dialog shown while info is
		// fetched. Closing dialog 2 by OK or by cancel clears showingTrackInfo.
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				);
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the running fetch and removes
							// the dialog, so the next request builds it anew.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills a managed dialog each time it is shown. For id 2 each section appears only when
		// its text is non-empty; for id 3 the fetch for trackInfoItem starts here, so showing the
		// progress dialog is what triggers it.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView text;
					TextView tv;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title shows the track_has_no_title text.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}
					View heading;
					View view;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					view = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// Put scroll at top or at a saved position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Scrolling is posted so it runs after the new text has been laid out.
							if (scrollView != null) {
								scrollView.post(new Runnable(){
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = trackInfoItem;
				// Live streams use MetadataFetchTask unless their uri failed before, in which case
				// the info shows at once without stream details. Assets are read with
				// AssetMetadataTask and every other item with FileTrackInfoTask.
				if (item != null) {
					if (item.source.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoTask.FailureListener callback = new TrackInfoTask.FailureListener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
								@Override
								public void onFailure(String url, Exception error) {
									// The failed uri is remembered so reopening the info for it
									// skips the fetch.
									lastBadHtml = item.uri;
									showTrackInfo(item, TrackMetadata.empty());
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							infoTask = metadataTask;
							String url = item.uri;
							metadataTask.execute(new String[] { url });
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else {
						trackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							infoTask = assetTask;
							try {
								String url = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Asset paths are resolved under the playlist folder when it is
								// set; for example folder "music" and uri "a.mp3" open
								// "music/a.mp3", while an empty folder opens "a.mp3".
								String fullPath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + url) : url;
								AssetFileDescriptor afd = getAssets().openFd(fullPath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								// An asset that cannot be opened ends the request: state is
								// cleared and, on the main thread, the progress dialog is removed
								// and an error toast shown.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable(){
											@Override
											public void run() {
												removeDialog(3);
												Toast.makeText(Audio243519.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
										}
									);
								}
							}
						}
						else {
							FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(callback);
							infoTask = fileInfoTask;
							String path = item.uri;
							fileInfoTask.execute(new String[] { path });
						}
					}
				}
				else {
					// With no item to fetch, the progress dialog is closed on the main thread with
					// an error toast.
					if (handler != null) {
						handler.post(new Runnable(){
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Audio243519.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				}
				break;
			}
		}
	}

   @Override
   public void onClick(View view)
   {
      // Control bar clicks. Play hands this screen's playlist to the service and starts it at the
      // playlist's current index. Previous and next go through the service only when this playlist
      // is active; otherwise they move the playlist cursor locally and redraw the list.
      if (view != null)
      {
         Intent intent = null;
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playbackFlags = 0;
               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); //AudioService
               // Without a playlist the track index sent is 0.
               intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); //AudioService
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); //AudioService
         }
         else if (id == R.id.prev)
         {
            if (isPlaylistActive())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); //AudioService
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlaylistActive())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); //AudioService
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Playback broadcasts from the audio service. All of them are ignored unless the service holds
    * this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (isPlaylistActive())
         {
            if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action))
            {
               String stateText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
               intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
               // The state string must name an AudioService.PlayerState constant; valueOf throws
               // for anything else.
               AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
               // Playing stops the blink and refreshes all playback UI; Paused starts the blink;
               // Stopped resets position, time and buttons and blanks a real title; Preparing
               // shows the new now-playing text at position 0.
               switch (playerState)
               {
                  case Playing:
                     updatePlaybackUi();
                     updatePlayPauseButtons(true);
                     if ((blinkTimer != null) && (timeCurrentView != null))
                     {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null)
                        blinkTimer.start();
                     break;

                  case Stopped:
                     if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setTimeCurrent("0:00");
                     updatePlayPauseButtons(false);
                     if ((blinkTimer != null) && (timeCurrentView != null))
                     {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;

                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     if ((blinkTimer != null) && (timeCurrentView != null))
                     {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setTimeCurrent("0:00");
                     break;

                  default:
                     break;
               }
               // Rows are redrawn after any state change so the current row's status follows.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action))
            {
               // Position updates apply only after the seek bar has been looked up.
               if (seekBar != null)
               {
                  int pos = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(pos);
                  setTimeCurrent(TimeFormatter.format(pos));
               }
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String titleText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
               // Empty now-playing text shows no_track. While the service is stopped and a real
               // title is showing, incoming text blanks it instead.
               if ((titleText == null) || (titleText.length() == 0))
                  titleText = getString(R.string.no_track);
               else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  titleText = "";
               setTrackTitle(titleText);
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action))
            {
               String message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
               if (message != null)
                  setTrackTitle(message);
            }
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

   /**
    * Results from the playlist manager service. Loaded and expanded lists replace the activity's
    * playlist, pick up the persisted modes, are reconciled with the service and shown; a list that
    * could not be loaded triggers an expand.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // inSync must be worked out before the playlist is replaced: it records whether the
            // service had no list or this screen's old one, and only then does the service get the
            // new object.
            boolean inSync = (audioService != null) &&
                             ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist tempPlaylist = Audio243519_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null)
            {
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               setupList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // A freshly loaded list is written back at once; the expanded path relies on the
               // save-after-expanding option set in expandPlaylist instead.
               savePlaylistState();

               if (inSync)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playbackFlags = 0;
               }
               updatePlaybackUi();

               // A paused service on this playlist restarts the blink, as in onServiceConnected.
               if ((audioService != null) && isPlaylistActive())
               {
                  if (audioService.getState() == AudioService.PlayerState.Paused)
                  {
                     if (blinkTimer != null)
                        blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            expandPlaylist();
         else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean inSync = (audioService != null) &&
                             ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist tempPlaylist = Audio243519_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null)
            {
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               setupList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (inSync)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playbackFlags = 0;
               }
            }
            // The refresh animation stops even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.TalsaBex.TalsaBex.Audio243519.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
               // changes anything, by stopping the refresh animation.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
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

   // Brings the cache state of the playlist's tracks in line with the files and the player.
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by cacheConnection before execute; doInBackground reads the activity's fields through
       * it.
       */
      Audio243519 activity;

      /**
       * Walks the playlist on a worker thread and returns whether any cache entry changed. With
       * the audio service it also reconciles play states; without it only the cached flags are
       * checked.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed;
         if ((activity.playlist != null) && (activity.cacheService != null))
         {
            // When cache checks are off, the test !(checkFiles && ...) is true, so every entry
            // marked cached loses its flag; when on, only entries whose file is missing lose it.
            boolean checkFiles = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean inSync = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist AudioItem.empty() is used as the current
               // item, and the current-track branch below is skipped anyway because it also needs
               // inSync.
               AudioItem currentItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               changed = false;
               for (int i = 0; (i < size) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean currentTrack = item.isSameAs(currentItem);
                     if (activity.cacheService.hasItem(url))
                     {
                        CacheItem info = activity.cacheService.getItem(url);
                        // Check if the user may have deleted the cached file manually.
                        if (info.cached && !(checkFiles && activity.isCachedFilePresent(url)))
                        {
                           activity.cacheService.setFlag(url, false);
                           changed = true;
                        }
                        CacheItem.CacheState state = info.state;
                        // With auto download on, queued entries are handed to the download queue
                        // again if still downloadable and not live. Otherwise any entry marked
                        // playing or streaming that is not the service's current track is set to
                        // stopped.
                        if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isDownloadable() && !item.source.isLiveStream())
                              activity.cacheService.enqueueDownload(item.uri, false, false);
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!inSync || !currentTrack))
                        {
                           activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's entry follows the service: streaming or playing while
                     // it plays, paused while paused; a stopped service leaves it as it is.
                     if (inSync && currentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               int size = activity.playlist.size();
               changed = false;
               // Cancellation is checked before each item, so onStop ends the walk early.
               for (int i = 0; (i < size) && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).cached
                         && !(checkFiles && activity.isCachedFilePresent(url)))
                     {
                        activity.cacheService.setFlag(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else
         {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null)
            {
               AudioCacheService service = activity.cacheService;
            }
            changed = false;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when something changed and the task was not cancelled in the
         // meantime.
         if (!isCancelled() && changed && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
