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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * An audio player activity with a playlist.
 */
public class Audio243641 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean firstRun = true;

    private static AndromoActivity.NavigationChecker navHelper = new AndromoActivity.NavigationChecker();

    int themeId = -1;

    private String statusText;  // the text displayed as the track title

    private int pendingRequestCode = -1;  // pending permission request, used once the user grants the permission
    private int pendingRequestType = -1;  // playlist index of the item the pending request applies to
    private int toolbarColor;

    private AudioService audioService;  // our reference to the service that plays the audio
    private PlayerType playerType = PlayerType.STREAM;  // tracks the preferred type of player to use
    private AudioServiceReceiver audioReceiver;  // receives audio player state and position
    private Toast toast = null;  // reusable toast notification
    /**
     * 0xdfffffff is white at alpha 0xdf, which is 223 of 255 or about 87 percent opacity.
     */
    private int activeColor = 0xdfffffff;  // color to use for active buttons
    private int inactiveColor = 0xdfffffff;  // color to use for inactive buttons
    private boolean serviceBound = false;  // if we successfully bound to the player service
    private boolean serviceBinding = false;  // in the process of binding to player service?

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;  // receives events from SetRingtoneService

    private AudioCacheService cacheService;  // reference to the audio cache service
    private boolean cacheBound;  // if we successfully bound to the audio cache service
    private AudioCacheTask cacheTask;  // async task to update the audio cache

    private Playlist playlist;  // the current playlist as far as the user sees it
    private CacheSession cacheSession;

    private boolean blinkOn = false;  // whether or not to hide/show the play position
    private final Handler handler = new Handler();

    protected RecyclerView playlistView;  // the view where the playlist is displayed
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistReceiver;  // receives events from Audio243641_PlaylistManager

    private View infoDialogView;  // the view for the track info dialog
    int infoScrollY;  // scroll position of the track info dialog
    private int themeRotation = -1;  // the display rotation at creation time

    // track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;  // the item whose track info is being fetched
    TrackInfoTask trackInfoTaskRef;  // to cancel async task that gets track info when dialog is cancelled
    volatile String lastBadHtml;  // remember it so we don't query again unless there's something new
    boolean showingTrackInfo;  // whether the track info dialog is showing or not

    // menu items
    private MenuItem refreshMenuItem;  // the item for the refresh menu
    private boolean startProgressPending;  // whether we need to start the refresh progress spinner
    private boolean needRefreshAction;  // whether we have an action to refresh the songs list

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // UI configuration
    private boolean pendingRefresh;  // whether the first track should be played once the playlist is ready
    private boolean configRetained;  // whether a non-configuration instance is being retained
    private boolean playlistExpandable;  // is the playlist expandable?

    /**
     * This runnable reposts itself every 1000 ms, but only while the service is playing, so the
     * loop ends by itself on pause or stop. updatePlayerControls starts it again. A position of -1
     * means the service reports none, and the text then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the visibility of the current time view. blinkOn starts false, so the first
     * tick hides the view. Nothing happens until currentTimeView has been looked up. Callers that
     * stop the blinker set the view visible themselves.
     */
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

    /**
     * Builds now playing text from the specified audio item.
     * @param item the audio item.
     * @return the now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Details go in parentheses after the title, in the order artist, album, year, joined by
        // ", ". For example, title "Song" with artist "Artist" and album "Album" gives "Song
        // (Artist, Album)", and "Song" with only an album gives "Song (Album)". Without a title
        // the URI alone is used, and with neither the text is empty. The result is always passed
        // through the listening_to format string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null && title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean  hasArtist = (artist != null) && (artist.length() > 0);
                boolean  hasAlbum = (album != null) && (album.length() > 0);
                boolean  hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // combine title, artist, album, year (some may be missing)
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        // add album and/or year
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Only titled remote items get a space and their URI appended. Without a title,
                // the URI is already the whole text.
                if (item.isRemote()) {
                    // append the URI
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // no title, fall back to the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Perform a task that requires WRITE_EXTERNAL_STORAGE privilege.
     * @param requestCode a numeric identifier for the permission request.
     * @param requestType the index of the playlist item to set.
     */
    private void requestStorageThenSet(final int requestCode, final int requestType) {
        // The pending fields are written before any prompt because the rationale dialog and
        // onRequestPermissionsResult read them later, not the parameters. Every exit path resets
        // them to -1, so a later result cannot reuse a stale item index.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We do NOT have WRITE_EXTERNAL_STORAGE permission. See if we should explain to the user
            // why the permission is required.
            boolean shouldShowWriteStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowWriteStorageRationale) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // display a dialog that lets user grant WRITE_EXTERNAL_STORAGE permission
                                ActivityCompat.requestPermissions(Audio243641.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // display a dialog that lets user grant WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions(Audio243641.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // WRITE_EXTERNAL_STORAGE permission has been granted, proceed with saving file
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(requestType, 1);
                    break;

                case 2:
                    setAsRingtoneType(requestType, 2);
                    break;

                // Request code 3 is the alarm request, but the ringtone type passed on is 4, not
                // 3. Request codes 1, 2 and 3 are the context menu group ids. Ringtone types 1, 2
                // and 4 are what setAsRingtoneType and getRingtoneTypeLabel accept, and
                // getRingtoneTypeLabel throws for a type of 3.
                case 3:
                    setAsRingtoneType(requestType, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Launches Audio243641_PlaylistManager service to load the saved playlist.
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        // The file name must match the one used by savePlaylistService and expandPlaylistService.
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.LOAD", null, this, Audio243641_PlaylistManager.class);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243641_playlist.json");
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Shows track info for the specified audio item.
     * @param item the specified audio item.
     * @param metadata the info to show.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // This may be called from the fetch listeners, so the task reference and pending item are
        // cleared at once. All dialog work is posted to handler, which was created on the main
        // thread together with the activity.
        trackInfoTaskRef = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again through onCreateDialog.
                    removeDialog(3);
                    // The check uses !=, so only the very object returned by TrackMetadata.empty()
                    // counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online status, listener counts, peak, maximum and bitrate are joined one
                        // per line with the platform line separator. An onlineStatus of 0 reads as
                        // offline, and any other value as online.
                        trackInfoShoutcast = new StringBuilder().append(metadata.onlineStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Nothing on this path supplies artist, album or year, so they are cleared,
                    // and onPrepareDialog hides their empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened info dialog always starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called internally to update the shuffle state indicator button.
     * @param mode the desired shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Turning shuffle on changes only the tint; the drawable stays whatever was
                    // set last.
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the specified shuffle mode to the current playlist.
     *
     * @param mode the desired shuffle mode.
     * @param message a message to show the user if not null or empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Apply the playlist mode change to me and the service
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it does not hold the same tracks as
                // ours, or when ours is null. With the same tracks it keeps its current order.
                if (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the playlist mode in the UI
        updateShuffleIcon(mode);

        // Save the playlist mode
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name and read back with valueOf. Renaming a
                // ShuffleMode constant therefore makes a stored value throw
                // IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Show the change to the user if a report message is available
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called internally to update the repeat state indicator button.
     * @param mode the desired repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat-one uses its own drawable. OFF and ALL_TRACKS share the plain repeat
                    // icon and differ only in tint.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the specified repeat mode to the current playlist.
     *
     * @param mode the desired repeat mode.
     * @param message a message to show the user if not null or empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // Apply the playlist mode change to me and the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the playlist mode in the UI
        updateRepeatIcon(mode);

        // Save the playlist mode
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // As with the shuffle mode, the stored value is the enum name, and it must stay a
                // valid RepeatMode constant for getRepeatMode to read it back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the change to the user if a report message is available
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a choice dialog with the specified message and choice handlers.
     * @param message the message to display.
     * @param choiceHandler a handler for the user choice made.
     * @param cancelHandler a handler for when the user cancels the dialog.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener choiceHandler,
                                  DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, choiceHandler).
                setNegativeButton(android.R.string.cancel, choiceHandler).
                setOnCancelListener(cancelHandler).
                create().
                show();
    }

    /**
     * Updates the play/pause buttons in the UI.
     * @param isPlaying whether or not the audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // See if our playlist is the one being played
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        // Show the play button or the pause button
        playButton = (playButton != null ? playButton : (ImageButton)findViewById(R.id.play));
        // Exactly one of play and pause is visible. Pause shows only while the service is playing
        // this activity's playlist; playback of any other list shows play.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        pauseButton = (pauseButton != null ? pauseButton : (ImageButton)findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether the specified HTML is different than the last HTML that was bad.
     * @param html the HTML page.
     * @return true if a different HTML page is passed.
     */
    private boolean hasNewBadHtml(final String html) {
        // A null argument never counts as new. While lastBadHtml is null, any non-null value does.
        boolean hasNewHtml = (html != null ? !html.equals(lastBadHtml) : false);
        return hasNewHtml;
    }

    /**
     * Perform a task that requires WRITE_SETTINGS privilege.
     * @param requestCode a numeric identifier for the permission request.
     * @param requestType the index of the playlist item to set.
     */
    private void requestSettingsThenSet(final int requestCode, final int requestType) {
        // This is only called when canWriteSettings() is false, which happens only on API 23 and
        // later, where Settings.ACTION_MANAGE_WRITE_SETTINGS exists. Unlike the storage
        // permission, the explanation dialog is always shown first.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // Display a dialog explaining why this permission is required
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Display the screen that lets user grant WRITE_SETTINGS permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's own package, so the settings screen
                        // opens on this app's entry.
                        intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
                        // Request code 50 is matched in onActivityResult, which goes on to the
                        // storage permission once write access is granted.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Hands the specified playlist to the player service, keeping the service's current track where possible.
     * @param newPlaylist the playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both PlaylistManagerReceiver branches the field is assigned newPlaylist before this
        // call, so playlist and newPlaylist are the same object here. When the service's list
        // isEqualTo it, the current index is left alone and only the player state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // The new list is handed over only if sameAs reports that it matches the
                    // service's list. Otherwise the method returns without touching the service.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. The result is -1 when nothing matches or
                    // the service has no current item.
                    int startIndex = oldPlaylist.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = newPlaylist.indexOf(currentItem);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    // An index of -1, or any index outside the list, is not applied, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                // The new list takes over the service's player state so the UI shows playing or
                // paused correctly after the handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // In this class every setPlaylist call is followed by startIndex = 0. Keep the pair
            // together when adding new calls.
            audioService.playbackFlags = 0;
        }
    }

    /**
     * Called internally to display a toast, reusing the toast that's already displayed.
     * @param message the message to show.
     */
    private void showToast(String message) {
        // One toast is reused, so rapid messages replace the text of the toast on screen instead
        // of queueing. A null or empty message shows nothing.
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
     * Applies the theme colors to the music controls.
     *
     * @param force the color to use, or -1 to use the color of the toolbar theme.
     */
    private void applyThemeColors(int force) {
        // -1 means the toolbar theme's primary color is used. As an ARGB int, -1 is 0xFFFFFFFF,
        // opaque white, so white cannot be forced and falls back to the theme. If the theme
        // attribute resolves to 0, activeColor keeps its previous value.
        if (force == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = force;
        }
        // The inactive color starts equal to the active one and is only adjusted when a toolbar
        // theme exists. Without one, active and inactive controls look the same.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint. updateShuffleIcon and
        // updateRepeatIcon switch them to the active tint when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the item at the specified index in current playlist as a ringtone, notification or alarm sound.
     * @param itemIndex the zero-based index of the item in the playlist.
     * @param ringtoneType the type of ringtone: 1 for ringtone, 2 for notification, 4 for alarm.
     */
    private void setAsRingtoneType(int itemIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for the ringtone type. Only then is the item passed to
        // SetRingtoneService, whose outcome comes back to SetRingtoneReceiver. ringtoneType must
        // be 1, 2 or 4, because getRingtoneTypeLabel throws for anything else.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along with the item. In this class, asset
                        // paths are built as folder + "/" + uri.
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called internally to display the timecode of the entire track.
     * @param totalTime the text to show for the total play time.
     */
    private void setTotalTimeText(String totalTime) {
        totalTimeView = (totalTimeView != null ? totalTimeView : (TextView)findViewById(R.id.time_total));
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index the zero-based index of the track to start playing.
     */
    private void playTrack(int index) {
        // Make the item at the specified index current
        if (playlist != null) {
            // The index is made current before the item is read, and the item is read through the
            // adapter. With no adapter item or no service, nothing is played.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Apply the current playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playbackFlags = 0;
            // Autoplay is off here; playback starts from the explicit play intent with TRACK_INDEX
            // below.
            audioService.setAutoPlay(false);

            // Start playing through the service
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlayerControls look the view up again and take the
            // title from the service.
            titleView = null;
            if (!serviceBound) {
                // Bind to audio service so we can get status events
                serviceBinding = true;
                // When not yet bound, the service is bound with the same intent. The controls are
                // then updated in onServiceConnected once the binding completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure we have the right controls for the current playlist
                updatePlayerControls();
            }
        }
    }

    /**
     * Called internally to display the current timecode of the play position.
     * @param currentTime the text to show for the current play position.
     */
    private void setCurrentTimeText(String currentTime) {
        currentTimeView = (currentTimeView != null ? currentTimeView : (TextView)findViewById(R.id.time_current));
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Tells the event name used by this activity.
     *
     * @return the event name for this activity.
     */
    private static String getEventName() {
        // This yields "audio_event".
        String eventName = "Audio" + "_" + "event";
        return eventName.toLowerCase();
    }

    /**
     * Extracts the label for the specified type of action.
     *
     * @param type the type of action.
     * @return the label for the specified action type.
     * @throws IllegalArgumentException if the action type is not a known type.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;

        // The values equal RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4).
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;

            case 2:
                label = getString(R.string.notification_sound);
                break;

            case 4:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState still stores
        // the latest title.
        statusText = text;
        titleView = (titleView != null ? titleView : (TextView)findViewById(R.id.track_title));
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the playlist manager service to expand the playlist.
     */
    private void expandPlaylistService() {
        Intent i = new Intent("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243641_PlaylistManager.class);

        // Make the unexpanded copy of the playlist available to the service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key must match the one used in onCreate, so both paths build the same list.
        expander.playlistId = "Audio243641/playlist_722271_591227_243641";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The unexpanded list reaches the manager through a static setter before the service
        // starts; the intent carries only resource ids, the file name and flags.
        Audio243641_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the service how to build the specified list
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243641_track_files);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243641_track_titles);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243641_track_descriptions);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243641_track_types);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243641_playlist.json");
        // The expanded list is saved to the same file that loadPlaylistService reads.
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Show animation for refresh
        startRefreshSpin();
    }

    /**
     * Updates the playlist UI using the current playlist and plays the first track if requested.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The adapter is created on the first call only; later calls swap its playlist in
            // place.
            if (playlistView.getAdapter() == null) {
                // Create the playlist view for the first time
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243641);
                playlistView.setAdapter(playlistAdapter);
            } else {
                // Update the playlist view with the new playlist data
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll back to where the list was when we left
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by savePlaylistState in the per-activity preferences. It
                // is 0 when nothing has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Play the first track if requested
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Gets the current repeat mode from shared preferences, the playlist, the service, or the default.
     *
     * @return the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf either returns a constant or throws, so the fallback below is reached only
            // if prefs is null. When nothing is stored, the mode is OFF.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            result = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return result;
    }

    /**
     * Gets the current shuffle mode from shared preferences, the playlist, the service, or the default.
     *
     * @return the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // As in getRepeatMode, the fallback runs only if prefs is null, and SEQUENTIAL is the
            // default when nothing is stored.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            result = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return result;
    }

    /**
     * Saves info about the current playlist so we can restore it later.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is stored as 0 so the restored scroll position is always a valid
            // index.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        // currentTrack is -1 when the playlist has no current item.
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether or not the current player service is playing our playlist.
     * @return true if the player service is active and is playing our playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // This is false whenever either the service or our playlist is null.
        boolean isPlayingCurrentPlaylist =
                (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
        return isPlayingCurrentPlaylist;
    }

    /**
     * Checks whether or not this application can write settings.
     *
     * @return true if settings can be written.
     */
    private boolean canWriteSettings() {
        boolean isPrivileged = true;
        // Before API 23, WRITE_SETTINGS is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isPrivileged = Settings.System.canWrite(this);
        }
        return isPrivileged;
    }

    /**
     * Tells whether or not telephony is available on this device.
     *
     * @return true if telephony is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Shows the refresh spin or saves state so we can show it when onCreateOptionsMenu is called.
     */
    private void startRefreshSpin() {
        // The menu item exists only after onCreateOptionsMenu. Until then the request is kept in
        // startProgressPending, which onCreateOptionsMenu checks and which the saved state carries
        // across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Hides the refresh spin and clears the pending start.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even when there is no menu item, so a spin requested before
        // the menu existed will not start later.
        startProgressPending = false;
    }

    /**
     * Updates the player controls (the seek bar etc.) depending on whether our service is playing our playlist.
     */
    private void updatePlayerControls() {
        // Update the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up every time because onStop drops the reference. It is enabled
        // only while the service plays this activity's playlist; otherwise it is disabled and its
        // listener is left as it was.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update and start the progress bar now
                    int duration = audioService.getDuration();
                    // The seek range is the track duration, in the same unit as getPosition and
                    // seekTo, so progress values go to seekTo unchanged.
                    seekBar.setMax(duration);

                    // titleView is null after onStop or playTrack, and that is when the title has
                    // to come from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormatter.format(pos);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The once-per-second progress loop is restarted while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update the play position text and seek the player when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, because progress set in code also reaches
                        // this listener. The player seeks only if it still plays our playlist at
                        // that moment, while the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not playing our playlist. Disable the seek bar.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylistService() {
        Intent i = new Intent("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.action.SAVE", null, this, Audio243641_PlaylistManager.class);
        i.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243641_playlist.json");
        // The playlist is handed over through the static setter, as in expandPlaylistService; the
        // intent carries only the file name.
        Audio243641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Called when an item in the playlist is selected.
     *
     * @param itemIndex the zero-based index of the item to play.
     */
    @Override
    public final void onTrackSelected(int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex >= 0) {
            // Play the selected track
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when the user opens the context menu for the playlist entry at the specified index.
     *
     * @param menu the context menu being created.
     * @param itemIndex the zero-based index of the item at which the menu was invoked.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry's item id is the playlist index, which onContextItemSelected reads back with
        // getItemId(). The group id picks the action: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 11 to 19 the cache and player entries (download and play, queue,
        // unqueue, stream, play, pause, stop, rewind, delete from cache). Groups 1 to 3 also become the permission request codes, so they must
        // stay in step with requestStorageThenSet and onRequestPermissionsResult.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            // Set the header title
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add Track Info menu item
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsRingtoneType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_queue_download);
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
            menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    /**
     * Tells the activity title used for analytics.
     *
     * @return a string representing the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243641_activity_title);
    }

    /**
     * Tells the activity type used for analytics.
     *
     * @return the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tells whether AndromoActivity should handle a custom window background color.
     *
     * @return true if the activity should handle a custom window background color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    /**
     * Returns the names of the parent activity classes.
     *
     * @return an array including every parent activity name.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tells whether the activity is a detail activity.
     *
     * @return true for detail activities.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tells whether the parent of this activity is reachable.
     *
     * @return true if the parent of this activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * Tells whether the activity uses a Toolbar.
     *
     * @return true for an activity that uses a Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        boolean isToolbarEnabled = true;
        return isToolbarEnabled;
    }

    /**
     * Receives a response from another activity.
     *
     * @param requestCode the request identifier constant.
     * @param resultCode the response code from the other activity.
     * @param data the data returned from the other activity, if any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsThenSet when it opens the system
        // write-settings screen. The result code is not used; the permission is checked again with
        // canWriteSettings() instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must be set for the chain to go on to the storage check. If
                // either is -1, nothing further happens. requestStorageThenSet clears the fields
                // itself, or leaves them for onRequestPermissionsResult to clear.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overrides the Android Back key and System Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Responds when the user clicks on any of our custom media control buttons.
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands our playlist to the service first, so the button plays this
                        // list even if the service held another one. TRACK_INDEX falls back to 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;

                        // Start playing through the service
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev: {
                    // While the service plays our list, the request goes to the service. Otherwise
                    // only the UI playlist's current item moves, and the list is redrawn to show
                    // it.
                    if (isPlayingCurrentPlaylist()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // the playlist represents the playlist as far as UI is concerned
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // the playlist represents the playlist as far as UI is concerned
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when the user selects a context menu item.
     *
     * @param item the context menu item that was selected.
     * @return true if the event was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the playlist index stored by onPlaylistContextMenu; -1 is left to the
        // base class.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            pendingTrackItem = selectedItem;
                            // The item is kept in pendingTrackItem, and the fetch itself starts in
                            // onPrepareDialog for dialog 3, which reads that field.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS is needed first. Storage is checked after it, either
                        // right away or from onActivityResult once the settings screen returns.
                        if (canWriteSettings()) {
                            // We already have WRITE_SETTINGS permission, continue with WRITE_STORAGE check and save
                            requestStorageThenSet(1, itemIndex);
                        } else {
                            // We need WRITE_SETTINGS permission first, then WRITE_STORAGE permission.
                            requestSettingsThenSet(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // We already have WRITE_SETTINGS permission, continue with WRITE_STORAGE check and save
                            requestStorageThenSet(2, itemIndex);
                        } else {
                            // We need WRITE_SETTINGS permission first, then WRITE_STORAGE permission.
                            requestSettingsThenSet(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // We already have WRITE_SETTINGS permission, continue with WRITE_STORAGE check and save
                            requestStorageThenSet(3, itemIndex);
                        } else {
                            // We need WRITE_SETTINGS permission first, then WRITE_STORAGE permission.
                            requestSettingsThenSet(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                case 13:
                    if (playlist != null && cacheService != null) {
                        // Cancel the download for the selected item
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // See if the selected item is the current track of the service's playlist
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        // Pause, stop and restart act only when the chosen row is the service's
                        // current track in our playlist; other rows are ignored.
                        if (isCurrentTrack) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        // The current track is sought to the start and its download queued again.
                        // Another track is only re-queued, and only when the cache service is
                        // bound. The list is redrawn only if something was done.
                        if (isCurrentTrack) {
                            audioService.playbackFlags = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setValue(playlist.getUri(itemIndex), 0);
                            }
                            restarted = true;
                        } else if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(itemIndex), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove from the cache
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.uri);
                            } else {
                                // Without a bound cache service, the request goes to
                                // AudioCacheService as an intent instead.
                                String action = "com.TalsaBex.TalsaBex.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        // Live streams and items that are not cacheable are never downloaded.
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item2.uri, false, false);
                            } else {
                                String action = "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent path
                                // below: false for download only, true for download and play.
                                cacheService.enqueueDownload(item2.uri, false, true);
                            } else {
                                String action = "com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class and skip the handled flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the music controls UI overlay.
     *
     * @param savedInstanceState a bundle containing activity state or null if no bundle passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the action bar title
        setToolbarTitle(R.string.Audio243641_activity_title);

        // Inflate the stub for the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared by the inflated layout's root instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // if we were unable to inflate the stub, don't show an empty view
                stub.setVisibility(View.GONE);
            }
        }

        // Attach the click handler to the control buttons
        playButton = (playButton != null ? playButton : (ImageButton)findViewById(R.id.play));
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (pauseButton != null ? pauseButton : (ImageButton)findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the playlist view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeId is resolved once; -1 means it is not yet known.
        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        // Copy state from saved bundle
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a fetch was under way or the dialog was open.
            // In that case the saved playlist is then loaded with a maximum age of 0.
            restoreTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        pendingRefresh = false;
        // If the manager is already loading or expanding, no second request starts. The result
        // arrives through playlistReceiver, which onStart registers.
        if (!Audio243641_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243641_track_types, R.array.Audio243641_track_files);
            if (playlistExpandable) {
                // Load the saved playlist through the playlist manager
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                loadPlaylistService(showingTrackInfo || restoreTrackInfo ? 0L : 86400000L);
            } else {
                // No tracks require expansion, build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio243641/playlist_722271_591227_243641";
                expander = expander.fromResources(this, R.array.Audio243641_track_files, R.array.Audio243641_track_titles, R.array.Audio243641_track_descriptions, R.array.Audio243641_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A list with nothing to expand is built synchronously here, so the view is filled
                // straight away.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // We recreated the activity during an ongoing load or expansion
            if (savedInstanceState == null) {
                // Without a saved bundle the flags are worked out again from resources; with one
                // they were restored above.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio243641_track_types, R.array.Audio243641_track_files);
            }
            if (Audio243641_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            themeRotation = display.getRotation();
        }

        // Resolve and apply our theme colors to the views in the music controls UI overlay
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog, while onPrepareDialog runs
        // before every showDialog. Their content is therefore filled in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing or cancelling clears showingTrackInfo, so the dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch only if a task is running; without one, the
                        // dialog is simply cancelled.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Inflates the options menu and shows special icons for this activity.
     *
     * @param menu the menu.
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show our app's own share icon instead of the standard icon
        if (shareIconEnabled) {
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

        // Keep the refresh item only if the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean shown = super.onCreateOptionsMenu(inflater, menu, false);

        return shown;
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Handles the event when the user clicks the action bar buttons.
     *
     * @param item the item that was clicked.
     * @return true if we handled the menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    // the service has a track, use its title
                    String title = audioService.getNowPlayingText();
                    // The service's title is used unless it is the no_track text. A remote current
                    // item adds its URI after a space.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else {
                    // otherwise use the current item of our playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(item1);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh:
                // Save the current playlist state and expand the playlist again
                savePlaylistState();
                expandPlaylistService();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the base class still receives the shuffle items after
                // the mode has been applied.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item goes to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the user leaves the activity without destroying it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The state is saved on every pause so a later onCreate can scroll back to the same row.
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Called before showing a dialog.
     *
     * @param id the dialog id.
     * @param dialog the dialog instance to get ready.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo && infoDialogView != null) {
                    View textView;
                    TextView textTextView;

                    // Show the track title
                    TextView titleTextView = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The track artist
                    textView = infoDialogView.findViewById(R.id.artist_heading);
                    View lineView = infoDialogView.findViewById(R.id.artist_line);
                    textTextView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoArtist);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    // The track album
                    textView = infoDialogView.findViewById(R.id.album_heading);
                    lineView = infoDialogView.findViewById(R.id.album_line);
                    textTextView = (TextView)infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoAlbum);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    // The track year
                    textView = infoDialogView.findViewById(R.id.year_heading);
                    lineView = infoDialogView.findViewById(R.id.year_line);
                    textTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoYear);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    // The shoutcast information, if available
                    textView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    textTextView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoShoutcast);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    // The track description
                    textView = infoDialogView.findViewById(R.id.description_heading);
                    lineView = infoDialogView.findViewById(R.id.description_line);
                    textTextView = (TextView)infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textView != null) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoDescription);
                            textTextView.setVisibility(View.VISIBLE);

                            // Restore the track info dialog scroll position
                            final ScrollView scroller = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted because the ScrollView has no content
                                // height until layout has run, and an earlier scrollTo would have
                                // nothing to scroll.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Getting track info
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.source.isLiveStream()) {
                        // For live streams, metadata is fetched only when the URI differs from
                        // lastBadHtml; otherwise the dialog opens at once with empty metadata. A
                        // null URI never triggers a fetch.
                        if (hasNewBadHtml(item.uri)) {
                            // Fetch the stream metadata from the server
                            pendingTrackItem = item;
                            final TrackInfoTask.FailureListener listener = new TrackInfoTask.FailureListener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // The name from the reply is remembered in lastBadHtml and
                                    // compared on the next request.
                                    lastBadHtml = metadata.getSongTitle();
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onFailure(String url, final Exception e) {
                                    trackInfoTaskRef = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                // An unknown host gets the no-connection message.
                                                // Either way, the dialog then opens with what the
                                                // item itself provides.
                                                if (e instanceof UnknownHostException) {
                                                    Toast.makeText(Audio243641.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(Audio243641.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }
                                                // display whatever we have
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTaskRef = task;
                            task.execute(item.uri);
                        } else {
                            // Display whatever we have without metadata
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Read the tags of the track in the background
                        pendingTrackItem = item;
                        final TrackInfoTask.FailureListener listener = new TrackInfoTask.FailureListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata tags) {
                                removeDialog(3);
                                // Set title, album and artist
                                if (tags != null) {
                                    // An empty tag title falls back to the item title. Album,
                                    // artist and year are copied as given, and empty ones are
                                    // hidden later.
                                    if (tags.getSongTitle() != null && tags.getSongTitle().length() > 0) {
                                        trackInfoTitle = tags.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoAlbum = tags.getAlbum();
                                    trackInfoArtist = tags.getArtist();
                                    trackInfoYear = tags.getYear();
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }

                                trackInfoDescription = item.description;

                                infoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            @Override
                            public void onFailure(String url, final Exception e) {
                                trackInfoTaskRef = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (e instanceof FileNotFoundException) {
                                                Toast.makeText(Audio243641.this, getString(R.string.could_not_find_file, item.uri), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(Audio243641.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTaskRef = task;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path is the playlist folder and the URI joined with
                                // "/"; for example, folder "sounds" and uri "bird.mp3" give
                                // "sounds/bird.mp3". A null or empty folder leaves the URI alone.
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the APK, and both cases end in the
                                // could_not_find_file message.
                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTaskRef = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio243641.this, getString(R.string.could_not_find_file, item.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            trackInfoTaskRef = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, close the progress dialog
                    if (handler != null) {
                        // The removal is posted rather than run directly, so it happens after
                        // showDialog has finished showing the dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Prepares the menu for display.
     *
     * @param menu the menu.
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Use the current shuffle and repeat modes to set the submenu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // The checked entries come from the saved preferences through getShuffleMode and
                // getRepeatMode.
                int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int selectedItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs when the user grants or denies a requested permission.
     *
     * @param requestCode the identifier for the request.
     * @param permissions the permissions requested.
     * @param grantResults the corresponding results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 2);
                }
                break;

            // This uses the same mapping as requestStorageThenSet, so request 3 becomes ringtone
            // type 4. The item index comes from pendingRequestType, not from the result, so that
            // field must still hold the index stored before the prompt.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are reset for every request code, including codes handed to the base
        // class. Any permission result therefore ends the pending set request, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Called when the activity restarts after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the ad and, if the playlist is expandable, reload or expand it again
        if (playlistExpandable) {
            // Only expandable playlists are refreshed here. An EXPANDED status expands again,
            // SAVED reloads a file up to 24 hours old, and other statuses leave the list as it is.
            AdHelper.refresh();
            PlaylistStatus status = Audio243641_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistService();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);  // 24 hour max age
            }
        }
    }

    /**
     * Restores the activity state from the specified bundle.
     *
     * @param savedInstanceState the bundle containing the activity state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by Android before a configuration change.
     *
     * @return the object to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained stays true until the next onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state so we can restore it to the same condition if needed.
     *
     * @param outState the bundle containing the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info request state
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing. Otherwise nothing is
        // written, and onCreate restores 0.
        if (showingTrackInfo && infoDialogView != null) {
            // Keep track info dialog scroll position
            View scroller = infoDialogView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // Store the rest of the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store the current state of the progress spinner and its menu item
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type to use from user preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.TalsaBex.TalsaBex.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive the audio player state and play position
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Receive the results of SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receive the results of Audio243641_PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Make the music controls visible and functional
        updatePlayerControls();
    }

    /**
     * Called when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop, unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio243641_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistService();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Prevent leaks
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached views are dropped so the next updatePlayerControls looks them up again and
        // takes the title from the service.
        titleView = null;
        seekBar = null;

        // Hide any ongoing refresh playlist animation
        stopRefreshSpin();
    }

    /**
     * Called when our toolbar palette color is ready.
     *
     * @param chromeColor the toolbar palette color.
     * @param iconColor the toolbar palette title color.
     */
    @Override
    protected void onToolbarSwatchReady(int chromeColor, int iconColor) {
        // A chromeColor of -1 means there is no background color to apply. The icon color always
        // goes to applyThemeColors, where -1 again means the toolbar theme color.
        if (chromeColor != -1) {
            toolbarColor = chromeColor;
            LinearLayout insertionPoint = (LinearLayout)findViewById(R.id.music_controls);
            if (insertionPoint != null) {
                insertionPoint.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the audio player state, play position, now playing text and errors from the player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives a broadcast from the player service. Ignored unless the service plays our playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of any other list never drives these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
                    intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact constant name. A missing STATE extra gives null, and
                    // valueOf then throws NullPointerException; an unknown name throws
                    // IllegalArgumentException.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            seekBar = seekBar != null ? seekBar : (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                // The view is forced visible after stopping the blinker, because
                                // the blinker may have left it invisible mid-cycle.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // Paused makes the current time blink. Stopped, Preparing and
                                // Playing stop the blinking again.
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the list so it shows the new state
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTime);
                    }
                } else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track text. A real text that arrives
                    // while the player is stopped becomes an empty title, unless the title already
                    // reads no_track; this matches the blanking done on Stopped.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder bindService = (ServiceBinder)binder;
            audioService = (AudioService)bindService.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A service that is already paused when the binding completes starts the blinking time
            // display right away.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure we have the correct playlist for the UI
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours with autoplay off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playbackFlags = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaylist) {
                        // Use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.playbackFlags = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A play request that arrived before the service connected is carried out now and
                // then cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons are refreshed from the saved preferences, because getShuffleMode and
            // getRepeatMode read those first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the cache service and load the cache state from disk
            ServiceBinder bindService = (ServiceBinder)binder;
            cacheService = (AudioCacheService)bindService.serviceRef.get();
            cacheBound = true;
            // The cache state is read from "Audio243641_cache.dat" as soon as the service
            // connects.
            cacheService.requestCache("Audio243641_cache.dat");
            cacheTask = new AudioCacheTask();
            cacheTask.activity = Audio243641.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;  // the ringtone has been set
            } else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action)) {
                ;  // the ringtone could not be set
            }
        }
    }
    
    /**
     * Runs when the playlist manager has loaded, saved or expanded the playlist, or failed to.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compare old and new playlist before replacing the old list in the UI
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve the current shuffle and repeat modes when the new playlist arrives
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio243641_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the playlist view with the current playlist data
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back through the manager straight away.
                    savePlaylistService();

                    // The service gets this exact object again even if syncServicePlaylist
                    // returned early without handing it over.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }

                    updatePlayerControls();

                    // A paused player gets the blinking time display at once, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist again
                expandPlaylistService();
            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Compare old and new playlist before replacing the old list in the UI
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve the current shuffle and repeat modes when the new playlist arrives
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio243641_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the playlist view with the current playlist data
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackFlags = 0;
                    }
                }

                // The spinner is stopped whether or not the manager returned a playlist, so an
                // expansion that yields nothing does not leave it running.
                stopRefreshSpin();
            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do, the playlist has already been saved
                ;
            } else if ("com.TalsaBex.TalsaBex.Audio243641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be an exact PlaylistStatus constant name, because valueOf
                    // throws IllegalArgumentException for any other name. Only ERROR_EXPANDING
                    // needs UI work: it stops the spinner started by expandPlaylistService.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Provides a background task to update the audio cache state.
     */
     final class AudioCacheTask extends AsyncTask {
        /**
         * doInBackground runs on a worker thread and reads the activity's playlist and services
         * directly, so activity must be set before execute(). The task reports whether any cache
         * entry changed, and onPostExecute redraws the list only then.
         */
        Audio243641 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hadCacheStateChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Figure out what the player service is currently playing
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and isCurrentItem is only ever used together with isPlayingCurrentPlaylist.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check each item in the playlist against the cache
                    int numberOfItems = activity.playlist.size();
                    // isCancelled() is checked on every item, so the cancel(true) in onStop ends
                    // the loop early.
                    for (int index = 0; index < numberOfItems && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uriString = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Drop completed items whose cached file is not kept
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean canHaveCachedFile = activity.cacheService != null && uriString != null && uriString.length() > 0;
                                    // A completed entry is kept only if keepCached is on and its
                                    // local file still exists; otherwise the entry is deleted.
                                    boolean isDiskSpaceAvailable = keepCached && (canHaveCachedFile && new File(activity.cacheService.getFilePath(uriString)).exists());
                                    if (!isDiskSpaceAvailable) {
                                        activity.cacheService.setFlag(uriString, false);
                                        hadCacheStateChange = true;
                                    }
                                }

                                // Update the cache state to match the state of the player service
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when autoDownload is on,
                                // and never for live or non-cacheable items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current track in this playlist is reset to
                                    // STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        hadCacheStateChange = true;
                                    }
                                }
                            }

                            // Mark the current item as playing, streaming or paused
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                        hadCacheStateChange = true;
                                    } else {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                        hadCacheStateChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    hadCacheStateChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no player service, only drop completed items whose cached file is not kept
                    int numberOfItems = activity.playlist.size();
                    for (int index = 0; index < numberOfItems && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uuidString = item.uri;

                            if (activity.cacheService.hasItem(uuidString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uuidString);
                                if (cacheItem.cached) {
                                    boolean canHaveCachedFile = activity.cacheService != null && uuidString != null && uuidString.length() > 0;
                                    boolean isDiskSpaceAvailable = keepCached && (canHaveCachedFile && new File(activity.cacheService.getFilePath(uuidString)).exists());
                                    if (!isDiskSpaceAvailable) {
                                        activity.cacheService.setFlag(uuidString, false);
                                        hadCacheStateChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hadCacheStateChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update the playlist view if the cache state changed
            Boolean hadCacheStateChange = (Boolean)result;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && hadCacheStateChange) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
