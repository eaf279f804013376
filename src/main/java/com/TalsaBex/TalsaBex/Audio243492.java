/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous, next, shuffle and repeat actions
 * to AudioService, partly by explicit intents and partly by calls on the bound service. onStart
 * binds AudioService and AudioCacheService and registers three broadcast receivers, and onStop
 * undoes each of these, so the receiver fields are non-null only between the two. Loading,
 * expanding and saving the playlist go to Audio243492_PlaylistManager, whose broadcasts replace
 * the shared playlist field and push it into the service. Context menu entries lead to cache
 * downloads, to track info dialogs filled by background metadata tasks, or to a permission chain
 * that ends in SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons. It also serves as the
 * PlaylistAdapter callback for row taps and per-row context menus, which is why refreshTrackList
 * passes this activity to the adapter constructor three times.
 */
public class Audio243492 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so all instances share it. Its only use is in isParentReachable.
     */
    private static AndromoActivity.NavigationChecker sThemeHelper =
            new AndromoActivity.NavigationChecker();

    private static boolean sFirstRun = true;
    /**
     * Set to true whenever the playlist is expandable. onCreateOptionsMenu reads it to decide
     * whether the refresh item stays in the menu. It is saved and restored with the instance
     * state, so a recreated screen keeps or drops the item in the same way.
     */
    private boolean needRefresh;
    /**
     * Holds a refresh-animation request that was made before the options menu existed.
     * onCreateOptionsMenu replays the request once it has found refreshMenuItem.
     * stopRefreshAnimation clears the flag, and startRefreshAnimation clears it once the animation
     * has actually started.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu runs. It also stays null when the refresh item was removed
     * from the menu. In that case startRefreshAnimation only records a request, and
     * stopRefreshAnimation only clears the flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation. It is also compared with the no_track string to decide whether a
     * Stopped state, or a text change while stopped, should blank the title.
     */
    private String statusText;

    /**
     * -1 means the color has not been resolved yet. onCreate replaces it with the app accent
     * color. It is passed to AppInfo.getAppName when a share message needs a fallback text.
     */
    int themeColor = -1;
    /**
     * Last swatch color received from the toolbar. onToolbarSwatchReady paints the music controls
     * bar with it.
     */
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, it holds a set-as-sound request while the asynchronous
     * permission and settings screens are open. A value of -1 in either field means no request is
     * pending. The stored value is one of the REQUEST_WRITE_EXTERNAL_STORAGE_* codes, which is
     * also used as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist shown on screen. After onServiceConnected adopts the service's list, this can
     * be the same object the service plays from. Changes to its index or modes then reach playback
     * directly.
     */
    private Playlist playlist;
    private CacheSession cacheState;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused. A new message therefore replaces the visible text
     * instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Starting tint, used until applyThemeColors works one out. The play, pause, previous and next
     * icons, the title and both time labels use defaultTint, as do the shuffle and repeat
     * indicators when they are switched on. activeTint comes from defaultTint through
     * ThemeUtils.getInactiveColor and marks those indicators when they are off.
     */
    private int defaultTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBinding is set before bindService is called, so onStart and playTrack do not bind a
     * second time while the first bind is still pending. serviceBound becomes true in
     * onServiceConnected and false on disconnect. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. When a switch is false, onCreateContextMenu leaves
     * its entry out, and onContextItemSelected ignores the action even if a stale menu sends it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is pinned to the action bar with an icon, or removed from
     * the options menu.
     */
    private boolean shareInMenu = true;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It controls loading from file in onCreate, reloading in onRestart and saving in onStop. It
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or playlist service connection starts track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set to true while a configuration change keeps a non-config instance, and set back to false
     * in onPause.
     */
    private boolean retainingConfig;

    /**
     * Flipped on each blink tick. The tick shows the current-time view when the flag is true and
     * hides it when it is false, then inverts the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Set by showTrackInfo and cleared by the info dialog's OK button or by cancelling it.
     * onPrepareDialog fills the dialog only while this is true. It is saved so a recreated screen
     * knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the info dialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description text. It is captured at save time and applied
     * again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog. The text lives in fields, not in the views, so onSaveInstanceState
     * can carry it across recreation and onPrepareDialog can put it back into a newly inflated
     * view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is set before the please-wait dialog is
     * shown and parcelled into the saved state, so a recreated activity starts the fetch again.
     * showTrackInfo clears it, and so does cancelling the wait dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the wait dialog cancels it, and so does onDestroy.
     * showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URI that isDifferentFromLastBad compares against. When a live stream's URI equals
     * it, onPrepareDialog skips the network fetch and shows empty metadata. The field is volatile,
     * so a write from another thread is visible to the UI thread. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Android constructs activities on the main thread, and this Handler is created during
     * construction, so it is bound to the main thread. Runnables posted from metadata callbacks
     * therefore run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Builds the share text for one playlist item and wraps it in the listening_to format.
     * Example: title "Song", album "A", no artist, year "1999", remote URI U gives "Song (A, 1999)
     * U" inside the format. A null item puts an empty string into the format.
     */
    private String getNowPlayingText(final AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Extras go inside one pair of parentheses, in album, artist, year order,
                // separated by commas. Missing extras are skipped, so an item with only an artist
                // gets "Title (Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item also gets its URI appended after a space, so the shared message
                // carries where to listen.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // No title, put the URL only:
                title = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
            }
            result = title;
        }

        // The format resource wraps the result even when it is empty. Callers check the length of
        // the final string before deciding on a fallback.
        return getString(R.string.listening_to, result);
    }

    /**
     * The request is stored first so the dialog callbacks and onRequestPermissionsResult can tell
     * which sound type and which track were chosen. ringtoneType is a
     * REQUEST_WRITE_EXTERNAL_STORAGE_* code, not a RingtoneManager constant. The code doubles as
     * the permission request code, and that is how the result handler tells the three sound types
     * apart.
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // There are three outcomes. The system may ask for a rationale, and then a dialog is shown
        // first. Otherwise the permission is requested directly. If it is already granted, the
        // sound is set at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display explanation to user asynchronously:
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRingtoneType is the request code here.
                                        // This click arrives after checkStoragePermission has
                                        // returned, and the field still holds the same value.
                                        ActivityCompat.requestPermissions(Audio243492.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // The negative button, or any other button, drops the request,
                                    // so later permission or settings results find nothing
                                    // pending.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale dialog with back or an outside tap drops
                            // the request, the same as the cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation required, request the permission:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted, do the thing:
            switch (ringtoneType) {
                // Maps the request code to the matching RingtoneManager type. Example:
                // REQUEST_WRITE_EXTERNAL_STORAGE_ALARM (3) becomes TYPE_ALARM. An unknown code
                // does nothing, but the pending pair is still cleared below.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The granted path finishes synchronously, so the request is consumed here rather than
            // in onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved playlist file, passing maxAge
     * in milliseconds as EXTRA_MAX_AGE_MILLISECS. onCreate passes 0 when a track info dialog has
     * to be restored, and onRestart passes a day. The reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver handles it, and NOT_LOADED falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                ACTION_PLAYLIST_LOAD,
                null,
                this,
                Audio243492_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST_LOCAL);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243492_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Metadata task listeners call this, possibly off the UI thread, so all dialog work is posted
     * to the main-thread handler. The pending item and the task reference are cleared at once, so
     * a later cancel of the wait dialog no longer finds a task to cancel. Artist, album and year
     * are blanked on every call. onPrepareDialog therefore hides those rows, and only the title,
     * the stream statistics and the description can appear.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        pendingTrackItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not dismissed. The next fetch then builds a
                    // fresh progress dialog through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PLEASE_WAIT);

                    // TrackMetadata.empty() is compared by reference and serves as the marker for
                    // no data. With real metadata, the stream's song title goes under the item
                    // title after a blank line, and a statistics block of five lines is built:
                    // status, current and unique listeners, peak, maximum, and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Set up the UI elements:
                        String line_separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero onlineStatus selects the online text; zero selects offline.
                        // Each statistic is formatted through its own string resource and
                        // separated by the platform line separator.
                        trackInfoShoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + line_separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + line_separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + line_separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + line_separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so each new dialog starts at the top. Only
                    // restored saved state brings back a non-zero offset.
                    trackInfoScrollY = 0;
                    Audio243492.this.showingTrackInfo = true;
                    // This is a managed dialog. showDialog creates it once through onCreateDialog,
                    // then calls onPrepareDialog, which copies the fields set above into the views
                    // each time.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The drawable only changes for SEQUENTIAL and unknown modes, and both use the plain shuffle
     * icon. What really marks the state is the tint: activeTint when shuffle is off, defaultTint
     * when it is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be
     * separate objects. The service list is reshuffled only when there is no local list, or when
     * hasSameOrder reports a different order from the local one. The choice is stored under
     * PREF_PLAYLIST_MODE, where getShuffleMode reads it back. A null or empty message skips the
     * toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders. Switching back to SEQUENTIAL just stores the
            // mode on the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 0);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the preference file holds the new mode before
                // any later read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in activeTint. ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the plain icon. Both end up tinted with defaultTint,
     * so the tint separates off from on, and the icon separates one track from all tracks.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                   break;

                default:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat reaches the service through its setter, not through the service's playlist object,
     * and the local list is updated as well. The mode is stored under PREF_REPEAT_MODE, where
     * getRepeatMode reads it back. An empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 0);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. A back
     * press or an outside tap goes to cancelListener instead, so each caller must clear its
     * pending request in both listeners.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Update the Play/Pause buttons according to the playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // and the list it plays is this screen's list. If a different playlist is playing in the
        // service, this screen still shows play.
        boolean playSelected = (isPlaying && isPlaylistPlaying());

        // Both buttons are looked up lazily and cached, and they stay cached across onStop.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playSelected) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playSelected) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. A null URI returns
     * false, which sends a live stream without a URI straight to empty metadata in
     * onPrepareDialog.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        boolean result = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Used when Settings.System.canWrite is false on Android M and later. The positive button
     * opens the system write-settings screen for this package. When it returns, onActivityResult
     * with REQUEST_WRITE_SETTINGS picks up the stored pair and continues to the storage permission
     * step.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI has to name the app's own package so the
                                // settings screen opens on this app's toggle.
                                intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                                // The result arrives in onActivityResult. That method checks
                                // canWriteSettings directly and ignores the result code.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands a loaded playlist to the service, keeping the position of the current track:
    private void setServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless a service is bound and a new list is given. If the service's list
        // differs from the old local one but isSameAs the new one, the current position is carried
        // over. The service's index is kept if it still points at the service's current item.
        // Otherwise the current item is looked up in the new list, first as an item and then by
        // URI. Example: service index 4 no longer holds the playing item X, and X is at 6 in the
        // new list, so 6 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already plays the very list being replaced, the position is not
                // carried over. The player state is still copied and the new list still handed
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated playlist, so it is left untouched
                        // and the new list is not handed over.
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();

                    // The index is trusted only if it is set and still points at the item the
                    // service reports as current.
                    if (position == -1 ||
                            !AudioItem.areSame(
                                servicePlaylist.getItem(position),
                                audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's player state so the new list reports the same state as the
                // one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // This handover happens when the service had no list, or after the checks above have
            // passed. playbackFlags is reset on every handover, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Ignores null or empty messages, so callers can pass an optional message directly.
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
     * A color of -1 means defaultTint comes from the toolbar theme's text color. If that theme
     * attribute resolves to 0, the previous defaultTint is kept. activeTint is recomputed from
     * defaultTint on every call. onCreate calls this with -1, and onToolbarSwatchReady calls it
     * again with the swatch title color, which may itself be -1. The later call wins.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId( this,
                    R.attr.toolbar_theme);

            if (theme != 0) {
                defaultTint = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext( this, theme));
            }
        } else {
            defaultTint = color;
        }
        activeTint = defaultTint;

        // Looks the theme up a second time because the first lookup runs only on the -1 path. When
        // it resolves to 0, activeTint stays equal to defaultTint.
        int theme = ThemeUtils.resolveResourceId( this,
                R.attr.toolbar_theme);

        if (theme != 0) {
            activeTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext( this, theme), defaultTint);
        }

        // Each view is looked up afresh and skipped if it is missing, so this works before or
        // after the controls stub is inflated.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultTint);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in activeTint. updateShuffleIcon and updateRepeatIcon then
        // switch them to defaultTint when the saved mode is on.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultTint);
        }
    }

    // Set the track at this position as a sound:
    private void setAsSound(int position,
                            final int ringtoneType) {
        // Check to make sure there is an external storage:
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in this order: storage is mounted, a playlist exists, the position is
            // valid, the item is not a live stream, and, for ringtones only, the device has a
            // phone radio. The first failure shows a long toast and stops. If every check passes,
            // SetRingtoneService is started with the item, the playlist's folder and the
            // RingtoneManager type.
            if (playlist != null) {
                // Obtain AudioItem for this position in the playlist:
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    // getRingtoneTypeName throws for unknown types. Every caller in this class
                    // passes one of the three RingtoneManager constants.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels along with the item, because an asset item's URI is
                        // stored relative to the playlist folder, as the asset path built in
                        // onPrepareDialog shows.
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);

                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user:
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The label is looked up on the first call and cached. Calls made before the controls exist do
     * nothing.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, then reads the row item from the adapter, so a position
     * the adapter cannot resolve stops here. Without a bound service nothing plays, even though
     * the local index has moved. With a service, it receives this list and a play intent carrying
     * the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                // Set the playlist in the audio service:
                audioService.setPlaylist(playlist);
                audioService.playbackFlags = 0;
                audioService.setAutoPlay(false);

                // Start the service to just play the track:
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                // The index travels in the intent, so the service starts the chosen row even if
                // its own list position differs.
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Clear the track title so it updates:
                titleView = null;

                // If not yet bound, this binds with the same intent so the connection callback can
                // refresh the seek bar. When already bound, the seek bar is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            intent,
                            playlistConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            } else {
            }
        }
    }

    /**
     * Ignores every broadcast unless this screen's playlist is the one loaded in the service, so
     * another screen's playlist never drives these controls. State changes update the seek bar,
     * the play and pause buttons and the paused blink, and then redraw every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String state = intent.getStringExtra(Audio243492.EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the state extra is missing.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                    switch (playerState) {
                        // updateSeekBar restarts the once-a-second updater. The blink is stopped
                        // and the time is forced visible, because the last blink tick may have
                        // hidden it.
                        case Playing:
                            // Update seekbar:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused playback makes the current time blink, so it is easy to see that
                        // playback is not moving.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        // Stop resets the seek bar and time to zero, in the same way as the
                        // Preparing state.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title unless it already shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While a track prepares, the title shows the service's now-playing text
                        // and the pause button appears early, so the user can stop it before audio
                        // starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // All rows are redrawn so any per-row playing state follows the new player
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    // Position updates apply only once updateSeekBar has cached the seek bar, so
                    // broadcasts that arrive before it are dropped.
                    int position;

                    if (seekBar != null) {
                        position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format( position));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked when the
                    // service is stopped and the title is not already no_track. This matches the
                    // Stopped branch above, so a late text broadcast does not bring back a stale
                    // title.
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (ACTION_TRACK_CHANGED.equals(action)) {
                } else if (ACTION_AUDIO_ERROR.equals(action)) {
                    // The error replaces the title text. A missing message leaves the title as it
                    // was.
                    String errorMessage = intent.getStringExtra(Audio243492.EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Reconciles the cache registry with the playlist on a background thread. It clears cached
     * flags whose files are gone, restarts queued downloads and rewrites each track's cache state
     * to match the audio service. activity must be set before execute, as cacheConnection does.
     * The Boolean result tells onPostExecute whether any row changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio243492 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needToNotify = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // When caching is disabled, itemExists is false for every cached entry, so every
                // cached flag in this playlist is cleared. When it is enabled, the file at the
                // service's path decides.
                boolean onlyPlayingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsPlaying = false;
                int count = activity.playlist.size();
                int i;
                AudioItem item;
                AudioItem currentlyPlayingItem = AudioItem.empty();
                String uri;
                boolean currentlyPlaying;
                CacheItem cacheItem;
                CacheItem.CacheState state;

                // With an audio service, the states are reconciled in full. Without one, only the
                // check for missing files runs, in the second loop.
                if (activity.audioService != null) {
                    playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the playlist is playing, use the currently playing track:
                    currentlyPlayingItem = (playlistIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    for (i = 0; i < count; i++) {
                        // The loop checks for cancellation on each row, so onStop can interrupt a
                        // long playlist part way through.
                        if (isCancelled()) {
                            break;
                        }

                        // Get the AudioItem for this item in the playlist:
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            currentlyPlaying = item.isSameAs(currentlyPlayingItem);

                            // Only items already in the registry have their flags and states
                            // reconciled. The playing-state update below applies to the current
                            // item even if the registry has no entry for it.
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Check to see whether the item still exists:
                                    boolean itemExists = (onlyPlayingEnabled &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(uri)).exists());

                                    if (!itemExists) {
                                        // File has gone away, remove the item from the cache:
                                        activity.audioCacheService.setFlag(uri, false);
                                        needToNotify = true;
                                    }
                                }

                                state = cacheItem.state;

                                // Queued items resume only when auto-download is enabled, the item
                                // is downloadable and it is not a live stream. The last two
                                // enqueueDownload arguments are false, as for a plain queued
                                // download from the context menu, so nothing plays when it
                                // finishes.
                                if (queueEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        // Start the queued download:
                                        activity.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !currentlyPlaying)) {
                                    // Change playing/streaming to stopped:
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needToNotify = true;
                                }
                            }

                            // The service's current track is then set to STREAMING, PLAYING or
                            // PAUSED according to the service. A stopped service leaves its entry
                            // as it was.
                            if (playlistIsPlaying && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needToNotify = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needToNotify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needToNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the AudioItem for this item in the playlist:
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // Same missing-file rule as above, applied when no audio service
                                // is bound.
                                if (cacheItem.cached) {
                                    // Check to see whether the item still exists:
                                    boolean itemExists = (onlyPlayingEnabled &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(uri)).exists());

                                    if (!itemExists) {
                                        // File has gone away, remove the item from the cache:
                                        activity.audioCacheService.setFlag(uri, false);
                                        needToNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needToNotify);
        }

        /**
         * Nothing to undo on cancel, and onPostExecute is skipped for a cancelled task.
         */
        protected final void onCancelled() {
        }

        /** Update adapter:  */
        protected final void onPostExecute(final Object result) {
            // The background result is always a Boolean, so this unboxing cannot fail.
            boolean update = (Boolean)result;

            // A cancelled task skips the redraw. onStop cancels the task when the screen goes
            // away, and notifyDataSetChanged redraws every row when something changed.
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the saved repeat and shuffle modes again, push the list to the
     * service and rebuild the list view. NOT_LOADED falls back to expanding from resources. ERROR
     * with ERROR_EXPANDING only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list, or has one that isSameAs the old local list. It is false when no
                // service is bound.
                boolean oldPlaylistWasPlaying =
                        (audioService != null ?
                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ? false : true) :
                                false);
                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243492_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the service with the new playlist:
                    setServicePlaylist(playlist);

                    // Now, update the list view and the preferences:
                    refreshTrackList();

                    // The icons are refreshed from preferences, which were just applied to the
                    // list, so icons and list agree.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED path saves here. On the EXPANDED path, expandPlaylist
                    // already passes EXTRA_SAVE_AFTER_EXPANDING to the manager.
                    savePlaylistToFile();

                    // When the service was playing the earlier version of this list, it is
                    // switched to the new object, so later isSameAs checks against playlist keep
                    // matching.
                    if (oldPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                    // Refreshing the seek bar after the swap lets the controls reflect the new
                    // list. A paused service starts the blink again, since no state broadcast
                    // accompanies a reload.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean oldPlaylistWasPlaying =
                        (audioService != null ?
                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ? false : true) :
                                false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243492_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the service with the new playlist:
                    setServicePlaylist(playlist);

                    // Now, update the list view:
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (oldPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }
                // The animation stops even when no playlist was produced, so the refresh indicator
                // cannot spin forever.
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusStr = intent.getStringExtra(EXTRA_STATUS);

                if (statusStr != null) {
                    // Enum.valueOf throws for a status name this build does not know. Statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gives the manager a playlist built from the id, the modes and the owner class, but without
     * the resource arrays that onCreate's fixed-list path passes. The four array ids then go in
     * the intent so the manager can fill the list. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Audio243492_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Keep this id identical to the one in onCreate, so both ways of building the list
        // describe the same playlist.
        expander.playlistId = "Audio243492/playlist_722271_591227_243492";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads this static current playlist, so it must be set before startService
        // sends the expand request.
        Audio243492_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio243492_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio243492_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio243492_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio243492_track_types);
        intent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST_LOCAL);
        // The manager saves the result itself, so the EXPANDED handler does not save again.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing adapter.
     * Then it scrolls to the position savePlaylistState stored. If pendingRefresh is set and a
     * service is bound, track 0 starts when the service is stopped, or when it is paused on a
     * different playlist. A playing service, or one paused on this list, is left alone, and the
     * flag is cleared either way.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                     this,
                                                     this,
                                                     playlist,
                                                     R.layout.audio_list_row_audio243492));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from PREFS_FILENAME, which
            // holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean newPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!newPlaylistIsPlaying) {
                        playTrack(0);
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Preferences take priority, and an unset value gives OFF. Enum.valueOf either returns a value
     * or throws, so the fallbacks to the playlist or the service run only when
     * getSharedPreferences returns null. A stored name that is no longer in the enum makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 0);

        if (sharedPreferences != null) {
            result = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default for an unset preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 0);

        if (sharedPreferences != null) {
            result = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the list's player state and current index. It runs on every onPause and before a manual
     * refresh. refreshTrackList restores the scroll position from it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs the local one. Most UI updates
     * coming from the service, and the previous and next buttons, depend on this.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions are ignored. A tap plays the row through playTrack.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a definite PHONE_TYPE_NONE blocks
     * the ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each entry stores the row position as its item id, which onContextItemSelected reads back,
     * and its group id selects the action. The ringtone, notification, alarm and share entries
     * depend on their flags, and ringtone also needs telephony. For a valid position, the cache
     * and playback entries are added every time.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                        final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                // Track info is offered only for a non-null item. A null item gets a generic
                // header but keeps the other entries.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(MENU_CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                menu.add(MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
                menu.add(MENU_CONTEXT_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_remove_from_queue);
                menu.add(MENU_CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_stream);
                menu.add(MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_rewind);
                menu.add(MENU_CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * The request code is the REQUEST_WRITE_EXTERNAL_STORAGE_* value from checkStoragePermission,
     * mapped back to a RingtoneManager type. The track comes from pendingTrackIndex because the
     * result arrives later. A denial or an empty result drops the request. The pending pair is
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int [] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * This is the return from the write-settings screen. If the permission now holds and a request
     * is pending, the chain continues to the storage step, which may ask again. Otherwise the
     * request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // This is the service connection for the audio service
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and reconciles the playlists. A non-empty
        // service list that isSameAs the local one replaces the local object, so both share state.
        // An empty or missing service list receives the local one. An unrelated non-empty list
        // stays in the service. After that, pendingRefresh starts track 0, and the icons are
        // refreshed from the stored modes.
        @Override
        public void onServiceConnected(
                ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();

            serviceBound = true;
            // The seek bar is refreshed as soon as the service is known, because onStart's earlier
            // call ran without a service and disabled it.
            updateSeekBar();

            // A service that is already paused when the bind completes starts the blink, so the
            // paused look comes back without waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist:
                        playlist = servicePlaylist;
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Put the current playlist into the service:
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Android calls this when the service's process is lost, not on unbindService. Only the
        // flag is cleared; the audioService field keeps its value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is asked for this screen's registry file, and a new
     * PlaylistCacheTask reconciles the list against it. The task is kept in a field so onStop can
     * cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(FILENAME_CACHE_REGISTRY_LOCAL);
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio243492.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Relies on onCreateContextMenu putting the row position in the item id and the action in the
     * group id. Handled groups return true. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the extra info associated with the context menu set at creation time.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound action needs WRITE_SETTINGS first (on M and later), then storage
                // access. Both steps store the request so it survives the permission screens.
                case MENU_CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;

                // Shares the selected row's description, not the currently playing track. An empty
                // text falls back to the app name inside the listening_to format.
                case MENU_CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item_ = playlist.getItem(position);

                            if (item_ != null) {
                                String nowPlayingText = getNowPlayingText(item_);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio243492.this, themeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio243492.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio243492.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // If the cache service is bound, the download is queued directly with autoplay.
                // Otherwise an explicit DOWNLOAD intent carries the URI and the autoplay flag and
                // starts the service. Non-downloadable items and live streams are skipped without
                // a message.
                case MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);

                        if (item_ != null) {
                            if (item_.isDownloadable()) {
                                if (!item_.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item_.uri, false, true);
                                    } else {
                                        Intent intent = new Intent(ACTION_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra(EXTRA_FROM_URI, item_.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, true);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Same as download-and-play, but with autoplay false, so the file is only fetched.
                case MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);

                        if (item_ != null) {
                            if (item_.isDownloadable()) {
                                if (!item_.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item_.uri, false, false);
                                    } else {
                                        Intent intent = new Intent(ACTION_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        intent.putExtra(EXTRA_FROM_URI, item_.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a queued download needs a bound cache service. Without one the
                // selection does nothing.
                case MENU_CONTEXT_GROUP_CACHE_DELETE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item_ = playlist.getItem(position);

                        if (item_ != null) {
                            audioCacheService.cancelDownload(item_.uri);
                        }
                    }
                    break;

                // Deletion goes straight to the bound service, or else through an explicit DELETE
                // intent carrying the URI.
                case MENU_CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);

                        if (item_ != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item_.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item_.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Both the stream entry and the play entry start the row through playTrack.
                case MENU_CONTEXT_GROUP_DOWNLOAD:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when this row is the current row of the list the service is
                // playing. Pausing any other row does nothing.
                case MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));

                        if (playlistPlaying) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause. It acts only on the row currently playing
                // in the service.
                case MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));

                        if (playlistPlaying) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind seeks the playing row to 0. In both cases, when the cache service is
                // bound, the URI's stored cache value is reset to 0. The list redraws after a
                // rewind of the playing row or after a reset value.
                case MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_REMOVE_FROM_CACHE:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));
                        boolean itemRemoved = false;

                        if (playlistPlaying) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            itemRemoved = true;
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                                itemRemoved = true;
                            }
                        }
                        if (itemRemoved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Only the item is stored here. showDialog leads to onPrepareDialog, which starts
                // the fetch for pendingTrackItem. Storing it first also lets onSaveInstanceState
                // keep it if the activity is destroyed.
                case MENU_CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);

                        if (item_ != null) {
                            item_.source.isLiveStream();
                            // Store these in case activity gets destroyed:
                            pendingTrackItem = item_;

                            showDialog(DIALOG_TRACK_INFO_PLEASE_WAIT);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed, even when its action was
            // skipped because a precondition failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared NavigationChecker, passing the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 keeps the controls' current background. The tints are recomputed either way,
     * and a title color of -1 makes applyThemeColors use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate inflates the controls stub, wires the listeners, sets up the list and restores
        // saved state. Then it picks how to get a playlist. If the manager is idle, an expandable
        // playlist is loaded from file, and a fixed one is built from the resource arrays at once.
        // If the manager is busy, nothing new is requested and only the refresh animation resumes.
        // The theme colors are applied last, when every view exists.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243492_activity_title);

        boolean showDialogsOnRestart = false;
        // Inflate the music controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                  stub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for the Play and Pause buttons:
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. Later code reads its adapter without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // A saved pendingTrackItem means a track info fetch was under way. The playlist is then
        // loaded with a maximum age of 0 below, and the wait dialog shows again when it is
        // restored.
        if (savedInstanceState != null) {
            // Restore the state:
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showDialogsOnRestart = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved status text is shown again so the title does not flash empty before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_ANIMATE_REFRESH_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        
        // Always false after creation. Only a later assignment would make the next list refresh or
        // service connection start track 0.
        pendingRefresh = false;

        if (!Audio243492_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio243492_track_types,
                                                       R.array.Audio243492_track_files);
            if (playlistExpandable) {
                // Load the saved playlist:
                needRefresh = true;
                // Passes a maximum age of 0 when a track info dialog is showing or has to be
                // restored. Otherwise the saved file is accepted if it is less than a day old.
                loadPlaylist(showingTrackInfo || showDialogsOnRestart ? 0 : 86400000L); // 24 hours
            } else {
                // Build the playlist from the resource arrays:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio243492/playlist_722271_591227_243492";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                                                           this,
                                                           R.array.Audio243492_track_files,
                                                           R.array.Audio243492_track_titles,
                                                           R.array.Audio243492_track_descriptions,
                                                           R.array.Audio243492_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A fixed playlist is built in memory and shown right away. Nothing is sent to the
                // manager and no refresh item appears.
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start works out expandability again here. A recreated instance keeps
            // the flags it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio243492_track_types,
                        R.array.Audio243492_track_files);
                needRefresh = playlistExpandable;
            }
            // The manager is already expanding, for example after a rotation, so only the
            // indicator is resumed and no second expand request is sent.
            if (Audio243492_PlaylistManager.isExpanding(this)) {
                // We are refreshing the playlist, show animation until it is finished:
                startRefreshAnimation();
            }
        }

        // Set volume control to STREAM_MUSIC:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads:
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.attach(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Called with -1 so the tints come from the theme until onToolbarSwatchReady provides a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * These are managed dialogs: each id is created once and reused, and onPrepareDialog fills it
     * again on every showDialog. Both ways of dismissing the info dialog clear showingTrackInfo.
     * Cancelling the wait dialog cancels the fetch and removes the dialog, so the next request
     * builds a new one. If no task is running, cancelling only dismisses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PLEASE_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed, not just dismissed, so that a later fetch gets a
                        // fresh dialog that will start its own task.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PLEASE_WAIT);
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
     * The refresh item exists only when needRefresh is true. Keeping a reference to it lets an
     * animation request that was queued earlier start now. Share is either pinned with its icon or
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the superclass's three-argument overload, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
        
    }

    /**
     * For DIALOG_TRACK_INFO, each section (artist, album, year, stream statistics, description)
     * shows its heading, divider and text only when its field is non-empty. For the wait dialog,
     * this is where the fetch starts, and every path ends in showTrackInfo or in removal of the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (Audio243492.this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of an
                    // empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new text has not been laid out yet. The
                        // saved offset applies once the view has been measured.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PLEASE_WAIT) {
            // A final copy of the item, so the listener still refers to it even if the field
            // changes before the result arrives.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // Same URI as the recorded bad stream, so the network is skipped and the
                    // dialog opens with no stream statistics.
                    if (!isDifferentFromLastBad(trackItem.uri)) {
                        // We've been here before to the same place, bail out:
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    public void onTrackInfo(TrackMetadata metadata) {
                                        showTrackInfo(trackItem, metadata);
                                    }
                                };
                        // Live streams go to the network metadata fetcher. Its listener passes the
                        // result straight to showTrackInfo.
                        MetadataFetchTask networkTask = new MetadataFetchTask(listener);

                        metadataTask = networkTask;
                        networkTask.execute(trackItem.uri);
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // Non-stream items pass null, so the dialog shows only the
                                    // item's own title and description.
                                    showTrackInfo(trackItem, null);
                                }
                            };

                    if (trackItem.isAsset()) {
                        // Asset track.
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);

                        metadataTask = assetTask;
                        try {
                            String trackUri = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            assetTask.execute(getAssets().openFd(trackUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the request is cleared and the dialog removal is posted,
                            // so it runs after showDialog has finished.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PLEASE_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read as local files
                        // by URI.
                        FileTrackInfoTask localTask = new FileTrackInfoTask(listener);

                        metadataTask = localTask;
                        localTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore that had none, the wait dialog
                // is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PLEASE_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked, so the menu follows changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;

                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the background re-syncs an expandable playlist and refreshes the ads. An
     * EXPANDED status expands again, and SAVED reloads from file. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the playlist if necessary:
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio243492_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Re-load the playlist:
                loadPlaylist(24 * 60 * 60 * 1000);  // 24 hours
            }
        }
    } 

    /**
     * result stays true for handled items. Items that set it to false still go on to the
     * superclass after any action taken here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            // Prefers the service's now-playing text, with the remote URI added. Without a track
            // in the service it uses the local current item, and last the app name. An item with
            // no stored text produces only the URI.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item_ = audioService.getCurrentItem();

                    if (item_ != null && item_.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio243492.this, themeColor));
                }

                // Handle the share item:

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Saving first lets refreshTrackList scroll back to the same row once the expanded
            // list arrives.
            case R.id.refresh:
                // Save the list position:
                savePlaylistState();

                // Expand the playlist again:
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle choices return false, so the superclass also sees the selection. No
            // toast is shown from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Without a playlist the repeat choice is ignored and passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            // Shows a fixed message only.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        return (result ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * play hands this list to the service and starts at the local current index, or 0 without a
     * playlist. prev and next go through the service only when it plays this list. Otherwise they
     * move the local cursor and redraw the rows. shuffle toggles between the two modes. repeat
     * cycles from OFF to ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // getCurrentIndex may be -1 when no row was chosen. That value is sent to
                        // the service unchanged.
                        int position = (playlist != null ? playlist.getCurrentIndex() : 0);

                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // When this list is not playing, the cursor moves without starting playback, so
                // the next play press starts from the moved row.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());

                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    } else {
                        // Shift the focus to the next track in the list view:
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The current mode is read from preferences, not from the list, so the toggle
                // follows the stored choice.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /*
     * This method fetches the current position in the current track from the service
     * if this playlist is the one being played.  Otherwise, it disables the seekbar.
     */
    private void updateSeekBar() {
        // Update the progress:
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, since onStop clears it. With a track loaded, it
        // sets the maximum to the duration, fills both times (-1 shows as 0:00) and starts the
        // one-second updater while playing. A new change listener is attached on every call. Only
        // changes made by the user seek, and only while this list is playing.
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update the seekbar from the service:
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 from the service means there is no position yet, so the seek bar and the
                    // label reset to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(
                                                         position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format( duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start a task that updates the seekbar:
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            // User has moved the seekbar, so update the view:
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    // Seeking is sent only for this list. The label still follows
                                    // the drag so the user sees the chosen time.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format( progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are updated from the service's state every time the
                // seek bar is refreshed for this list.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The seek bar is disabled when no service is bound or another list is playing, so
                // a drag cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Collapsing the refresh item's action view ends the indicator. The stored request is cleared
     * whether or not the item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expanding the refresh item's action view shows the indicator. Without the item, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position each time the screen is left, so returning restores the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already under way, cancels
     * the cache task, unbinds both services, unregisters the receivers and drops cached views so
     * they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio243492_PlaylistManager.isSaving(this)) {
                // Save the playlist to a local file:
                savePlaylistToFile();
            }
        }
        // The task holds a reference to the activity, so it is cancelled before the services it
        // reads are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);

            // Reset flags in case the service gets destroyed in the interim:
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver field is set to null after unregistering, so onStart registers a new one
        // next time.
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
        // Clearing these makes updateSeekBar and the title update look the views up again, and
        // stops the seek updater's chain on its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static current playlist, not through the
     * intent, so it must be set before startService.
     */
    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent(
                ACTION_PLAYLIST_SAVE,
                null,
                this,
                Audio243492_PlaylistManager.class);

        savePlaylistIntent.putExtra(EXTRA_FILENAME, FILENAME_PLAYLIST_LOCAL);
        Audio243492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Cancels any metadata fetch, drops the service reference and stops blinking when the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The dialog's scroll offset is captured only while the dialog is showing. Otherwise no offset
     * is written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // The item is parcelled only while a fetch is pending. A non-null value on restore
            // tells onCreate to show the wait dialog again.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_ANIMATE_REFRESH_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service once (guarded by both flags), binds the cache service and registers
     * any receivers not already registered. Then it refreshes the seek bar, which stays disabled
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked, so a bind that is still pending from playTrack or an earlier
        // start is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START,
                    null,
                    this,
                    AudioService.class);

            // Player type 0 is sent with the start intent, as the play button also sends.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(
                    intent,
                    playlistConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. cacheConnection sets cacheServiceBound when
        // the connection arrives.
        bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);

            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            // CATEGORY_DEFAULT is added to each filter in this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);

            filter.addAction(ACTION_RINGTONE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);

            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * These file names keep this screen's playlist and cache registry separate from those of other
     * screens.
     */
    private static String FILENAME_PLAYLIST_LOCAL    = "Audio243492_playlist.json";
    private static String FILENAME_CACHE_REGISTRY_LOCAL = "Audio243492_cache.dat";

    // Constants
    private static final String PREF_CURRENT_TRACK =
            "currentTrack";

    private static final String PREF_PLAYER_STATE =
            "playerState";

    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Preference file that holds the shuffle and repeat modes. The list position and player state
     * go into the activity's own preferences instead.
     */
    private static final String PREFS_FILENAME = "com.TalsaBex.TalsaBex.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for onSaveInstanceState. Each one is read back by the same name in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_ANIMATE_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * These action and extra strings have to match the ones AudioService, AudioCacheService,
     * SetRingtoneService and the playlist manager use, because intents and filters are matched by
     * string.
     */
    private static final String ACTION_START = "com.TalsaBex.TalsaBex.audio.action.START";
    private static final String ACTION_STATE_CHANGED = "com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.TalsaBex.TalsaBex.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.TalsaBex.TalsaBex.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.TalsaBex.TalsaBex.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.TalsaBex.TalsaBex.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE";

    private static final String ACTION_DOWNLOAD = "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.TalsaBex.TalsaBex.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.TalsaBex.TalsaBex.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.TalsaBex.TalsaBex.extra.AUTOPLAY";

    private static final String ACTION_RINGTONE_SET = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.TalsaBex.TalsaBex.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_PLAYLIST_LOAD = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.TalsaBex.TalsaBex.Audio243492.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS";

    /**
     * Managed dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PLEASE_WAIT = 3;

    /**
     * Group ids for context menu entries. The item id slot carries the row position instead.
     */
    private static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    private static final int MENU_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_GROUP_SHARE = 4;
    private static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_GROUP_CACHE_START_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_GROUP_CACHE_DELETE = 13;
    private static final int MENU_CONTEXT_GROUP_DOWNLOAD = 14;
    private static final int MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 15;
    private static final int MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_PAUSE = 16;
    private static final int MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_STOP = 17;
    private static final int MENU_CONTEXT_GROUP_REMOVE_FROM_QUEUE_AND_REMOVE_FROM_CACHE = 18;
    private static final int MENU_CONTEXT_GROUP_DELETE = 19;

    /**
     * The three storage codes serve as permission request codes and as pendingRingtoneType values.
     * REQUEST_WRITE_SETTINGS is the activity result code for the settings screen.
     */
    final static int REQUEST_WRITE_SETTINGS = 50;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    // Blinks the current time while playback is paused:
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick alternately shows and hides the current-time view. It starts when playback
        // pauses and stops on play, prepare, stop and destroy, and those paths force the view
        // visible again.
        @Override
        public void run() {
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

    /**
     * Posts itself again every 1000 ms while the service is playing, so the chain ends once
     * playback stops. It updates whichever seek bar is cached, and stops early once onStop has
     * cleared it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Start a task that again updates the seekbar:
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up on the first call and cached. onStop does not clear it.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Service components:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created and registered in onStart and set to null in onStop, so a non-null value means the
     * receiver is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when cacheConnection connects. Several context actions fall back to explicit intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Set when playlistConnection connects and cleared in onDestroy. Most controls check it before
     * acting.
     */
    private AudioService audioService;

    /**
     * Assigned in onCreate. Receivers and menu actions read its adapter to redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The running cache reconciliation, cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // UI components:
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Looked up again by updateSeekBar and cleared in onStop. The seek updater and position
     * broadcasts skip their work while it is null.
     */
    private SeekBar seekBar;
}

/* EOF */
