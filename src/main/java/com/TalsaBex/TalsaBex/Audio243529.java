/*
 * An Android screen that plays a fixed audio playlist, either built directly from resource arrays
 * or loaded and expanded in the background by Audio243529_PlaylistManager, and reports the result
 * through broadcasts. It binds to AudioService for playback and AudioCacheService for downloads,
 * and keeps the seek bar, play/pause buttons, track title and list rows in step with broadcasts
 * from the playback service. Context menu entries carry the list position as the item id and the
 * action as the group id, covering ringtone/notification/alarm assignment behind a write-settings
 * then storage permission chain, sharing, track info, downloads and transport control. Shuffle and
 * repeat modes are stored by name in shared preferences and copied onto both the activity's
 * playlist and the service's playlist.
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

public class Audio243529 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * These three values play three roles: they are the context menu group ids added in
	 * onCreateContextMenu, the request code passed to requestPermissions, and the value kept
	 * in pendingRingtoneType. onContextItemSelected and onRequestPermissionsResult both switch on
	 * them, so all three roles must keep the same numbers.
	 */
	private static final int SET_AS_RINGTONE_PERMISSION = 1;
	private static final int SET_AS_NOTIFICATION_PERMISSION = 2;
	private static final int SET_AS_ALARM_PERMISSION = 3;

	/**
	 * Sound types sent to SetRingtoneService and named by getRingtoneTypeName. They differ from
	 * the permission codes above (alarm is 4 here but 3 there), so setWithStoragePermission and
	 * onRequestPermissionsResult translate one into the other.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 4;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it to resume a pending ringtone assignment.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog is removed with removeDialog rather than dismissed, so each new request
	 * builds it again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Cache data name handed to AudioCacheService.requestCache as soon as the cache service
	 * connects.
	 */
	private static final String AUDIO_CACHE_DATA =
			"Audio243529_cache.dat";

	/**
	 * Keys inside the PLAYLIST_PREFS file; the values are enum constant names that getShuffleMode
	 * and getRepeatMode read back with valueOf, so only valid names may be written here.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_PREFS = "com.TalsaBex.TalsaBex.AudioActivity";

	/**
	 * PLAYLIST_FILE is the extra key and AUDIO_PLAYLIST_FILE its value; the load, expand and save
	 * requests all name the same file so the manager reads back what it wrote.
	 */
	private static final String PLAYLIST_FILE = "com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME";
	private static final String AUDIO_PLAYLIST_FILE = "Audio243529_playlist.json";
	/**
	 * Extras for the DOWNLOAD and DELETE intents sent to AudioCacheService when the cache service
	 * is not bound.
	 */
	private static final String FROM_URI = "com.TalsaBex.TalsaBex.extra.FROM_URI";
	private static final String AUTOPLAY = "com.TalsaBex.TalsaBex.extra.AUTOPLAY";

	/**
	 * Bundle key under which lastBadHtml survives recreation.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. Passed as the maximum age of the saved playlist on LOAD
	 * requests; onCreate passes 0 instead while the track info dialog is shown or pending.
	 */
	private static final long PLAYLIST_VALIDITY_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day

	private static boolean firstRun = true;

	/**
	 * Bound playback service; null until playerConnection connects and again after onDestroy, so
	 * every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set only by playerConnection. serviceStarted is set as soon as a bind is
	 * requested, so a second onStart before the connection arrives does not bind again; onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * The activity's playlist. onServiceConnected replaces it with the service's own instance when
	 * isSameAs holds, so both then share index and mode changes.
	 */
	private Playlist playlist;
	/**
	 * Bound cache service, or null; the download, delete and rewind context actions fall back to
	 * start intents or skip work when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheHandle;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Ringtone request carried across the permission dialogs and the settings screen: the
	 * permission code (1 to 3) and the list position, with -1 meaning none. Each path that ends
	 * the request, granted or refused, resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * -1 means not yet resolved; onCreate reads the app accent colour once, and the share text
	 * uses it when asking AppInfo for the app name.
	 */
	int accentColor = -1;
	/**
	 * Feature switches, all on here. onCreateContextMenu adds an entry only when its switch is on,
	 * and onContextItemSelected checks the switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action; when false
	 * it removes the item.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Phase of the current-time blink; the blink runnable shows the view when it is true and then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * One Toast is created lazily and reused by showToast, with only its text replaced on each
	 * call.
	 */
	private Toast toast = null;
	/**
	 * Track info dialog state. onSaveInstanceState writes all of these and onCreate reads them
	 * back, so an open or pending dialog comes back with the same text and scroll position after
	 * recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and cleared
	 * when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Stream URL whose last metadata fetch failed. isNewTrackInfoHtml compares against it so the
	 * same failing stream is not fetched again; a successful fetch sets it back to null.
	 */
	volatile String lastBadHtml;
	/**
	 * Task fetching track info, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the resource arrays describe a playlist the manager must expand. When true, the
	 * playlist comes from the manager's load or expand broadcasts and is saved back in onStop;
	 * when false, onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updatePlaylistView or service connection plays track 0 and clears it;
	 * onCreate starts it as false.
	 */
	private boolean needsRefresh;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
	 * that the refresh animation was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; both are saved in the bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * ARGB white with alpha 0xdf (223 of 255). Replaced by applyThemeColors with a dimmed form of
	 * themeColor and used for inactive shuffle and repeat indicators.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Created with the activity, so runnables posted from track info callbacks run on the thread
	 * that created the activity, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243529_activity_title);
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
		// The "material" argument is passed through unchanged to the shared navigation checker.
		return Audio243529.navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only the write-settings screen result is handled here; super is still called for every
		// request code.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST: {
				// Returning from the settings screen: if the grant is now present, continue to the
				// storage permission step with the stored request; otherwise drop the request.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Receives playback broadcasts registered in onStart. Every action is ignored unless the
	 * service is playing this activity's playlist, so playback started from another screen does
	 * not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Actions handled: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and
			// ERROR. TRACK_CHANGED is also registered in onStart but no branch here matches it.
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
				intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState constant name; valueOf throws on null or
				// an unknown name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				// A new track is starting: show its title, show the pause button, stop any blink
				// and reset progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(TextView.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(TextView.VISIBLE);
					}
					break;
				// Paused starts the blink of the current time; every other state stops it and
				// makes the view visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				// seekBar is nulled in onStop, so it is looked up again before being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(TextView.VISIBLE);
					}
					// Blank the title after a stop unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Each state change redraws every row so per-row play state follows the service.
				// playlistView is set in onCreate and not null-checked here.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; text that arrives while the service is stopped is
				// blanked, matching the Stopped case, unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
				// A null ERROR_MESSAGE leaves the current title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Second step of a ringtone request, reached after write-settings access is confirmed.
	 * ringtoneType is a permission code from 1 to 3 and doubles as the requestPermissions request
	 * code, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private void setWithStoragePermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// Without storage access, either explain first (when the platform says a rationale should
		// be shown) or ask straight away; the request stays pending until
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface paramDialogInterface,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType holds the same code as ringtoneType
									// here, so this request code matches the direct request in the
									// else branch.
									ActivityCompat.requestPermissions(Audio243529.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;
								// Cancel and any other button abandon the request.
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
							public void onCancel(final DialogInterface paramDialogInterface) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// Access already granted: map permission code to sound type (1 to RINGTONE 1, 2 to
			// NOTIFICATION 2, 3 to ALARM 4), start the service, then clear the pending request.
			switch (ringtoneType) {
			case SET_AS_RINGTONE_PERMISSION:
				startSetRingtoneService(trackIndex, RINGTONE);
				break;
			case SET_AS_NOTIFICATION_PERMISSION:
				startSetRingtoneService(trackIndex, NOTIFICATION);
				break;
			case SET_AS_ALARM_PERMISSION:
				startSetRingtoneService(trackIndex, ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is younger than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, which expands from resources on the second.
	 */
	private void loadPlaylistService(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.action.LOAD", null,
				Audio243529.this, Audio243529_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE, AUDIO_PLAYLIST_FILE);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Fills the track info dialog fields from the item and any stream metadata.
	private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// metadata is compared by reference, so the else branch runs for null or for the same
		// object TrackMetadata.empty() returns.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			// For example, an item titled "Radio" whose stream reports song "Song" gets the title
			// "Radio", two line separators, then "Song".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any nonzero onlineStatus shows as online. The listener counts and bitrate are each
			// placed on their own line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.onlineStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections for freshly fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by every fetch listener that has a result. The task and pending item are cleared
	 * first so a later onSaveInstanceState does not record a fetch that has ended; the dialog swap
	 * is posted to the handler's thread because the listener may be called elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					// A new dialog starts scrolled to the top, unlike a restored one.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the active themeColor; SEQUENTIAL, or any other value, resets
	 * the icon and uses the dimmer tintColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist, updates the indicator,
	 * stores the mode, and shows msg only when it is non-empty.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service list is shuffled only when its order differs from the activity list just
		// shuffled, so two lists already in the same order are not shuffled apart.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					final boolean alreadyShuffled = servicePlaylist.hasSameOrder(playlist);
					if (!alreadyShuffled) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously; getShuffleMode reads this value first, so it wins over the
		// playlists' own fields.
		SharedPreferences prefs;
		prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in themeColor;
	 * OFF, or any other value, uses the plain icon in the dimmer tintColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same flow as setShuffleMode for repeat: service, activity playlist, indicator, stored name,
	 * optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs;
		prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on which; a back press or tap outside
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when isPlaying is true and the
	 * service holds this playlist, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "Live", artist "Band" gives
	 * "Song (Live, Band)"; a remote item then gets a space and its uri. With no title the uri
	 * alone is used, and with a null item the format argument is empty.
	 */
	private String getTrackDescription(final AudioItem item) {
		String artistAlbum = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist or year is
				// present; missing parts are skipped without leaving stray commas.
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist) {
							trackTitle += ", " + artist;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveArtist) {
						trackTitle += artist;
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				artistAlbum = trackTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					artistAlbum = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, artistAlbum);
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); below that the method reports access as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * First step of a ringtone request on API 23 and later when write-settings access is missing.
	 * OK opens the system screen for this package; its result returns through onActivityResult
	 * with WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface paramDialogInterface,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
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
					public void onCancel(final DialogInterface paramDialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * True for a non-null URL that differs from the last failed one; null is never new.
	 */
	private boolean isNewTrackInfoHtml(final String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Active control colour; same start value as tintColor and replaced by applyThemeColors.
     */
    private int themeColor = 0xdfffffff;

  /**
   * tabColor of -1 means take the toolbar theme's text colour; any other value is used as is.
   * tintColor is then derived from themeColor as the theme's inactive colour. Playback buttons and
   * time labels get themeColor, shuffle and repeat get tintColor, and the mode indicators retint
   * themselves later from updateShuffleIndicator and updateRepeatIndicator.
   */
  private void applyThemeColors(final int tabColor) {
      if (tabColor == -1) {
          int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
              themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
          }
      } else {
          themeColor = tabColor;
      }
      tintColor = themeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
          tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
      }
      final ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
          play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
          pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView track = (TextView) findViewById(R.id.track_title);
      if (track != null) {
          track.setTextColor(themeColor);
      }
      final TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
          time.setTextColor(themeColor);
      }
      final ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
          prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
          next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
          shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
          repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
          totalTime.setTextColor(themeColor);
      }
  }

	/**
	 * Runs only after both permissions are in hand. Each check that fails shows a toast instead:
	 * storage not mounted, no playlist, bad index or missing item, a live stream, or a ringtone on
	 * a device with no phone radio.
	 */
	private void startSetRingtoneService(final int itemIndex, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// itemIndex may come from a stale pending request, so it is checked against the
				// playlist before use.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RINGTONE) {
						Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
						).show();
					} else {
						// The service receives the item, the playlist folder and the sound type
						// (1, 2 or 4).
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Takes a sound type (1, 2 or 4), not a permission code; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String name;
		switch (type) {
		case RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The view is looked up lazily and cached; if the layout lacks it the text is dropped.
	 */
	private void setTotalTimeText(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Set-up order matters: controls are inflated and wired before the saved state is read,
	 * because restoring statusText writes into the title view inflated from the stub.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243529_activity_title);

		// NO_ID keeps the inflated root's own id from its layout; onToolbarSwatchReady later looks
		// up R.id.music_controls, which finds a view only if the inflated layout carries that id.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		// The layout must contain the recycler; playlistView is used without null checks in
		// several places.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// True when the dialog was open or a fetch was pending before recreation; used to choose
		// the load age below.
		boolean showingOrGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingOrGettingTrackInfo = pendingTrackInfo != null || showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;
		// When the manager is idle, either ask it to load the saved playlist (expandable case) or
		// build the playlist now from resource arrays. When it is already busy, wait for its
		// broadcast instead of starting a second request.
		if (!Audio243529_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243529_track_types,
					R.array.Audio243529_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: on a fresh start the saved playlist is accepted if under one day old;
				// while the track info dialog is showing or pending, 0 is passed instead.
				final long maxAgeMillis = (!showingTrackInfo && !showingOrGettingTrackInfo) ?
						PLAYLIST_VALIDITY_MILLISECS : 0;
				loadPlaylistService(maxAgeMillis);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Must match the id used by expandPlaylist so both paths build the same playlist.
				builder.playlistId = "Audio243529/playlist_722271_591227_243529";
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio243529_track_files,
						R.array.Audio243529_track_titles,
						R.array.Audio243529_track_descriptions,
						R.array.Audio243529_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Modes come from preferences, as the playlist field does not exist yet.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			// With a bundle, playlistExpandable and needRefreshAction were already restored above,
			// so they are only computed for a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243529_track_types,
						R.array.Audio243529_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show progress for an expansion that was already running when the activity was
			// created.
			if (Audio243529_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initial colours from the toolbar theme; onToolbarSwatchReady applies them again with the
		// swatch colour.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog inflates a new view each time it is created and keeps it in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo so it
	 * is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_context_menu_track_info);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch and forgets the item
							// so the dialog is not reopened after recreation.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfo = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is shown as a toolbar action or removed. Refresh is kept only for expandable
	 * playlists, and an animation requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled;
		// The item id is the playlist position given to menu.add in onCreateContextMenu, and
		// the group id chooses the action. An id of -1 is not a position and goes to the base
		// class.
		if (itemId != -1) {
			// Group ids come from onCreateContextMenu: 1 to 3 set a sound, 4 shares, 6 shows info,
			// 11 to 19 are download and transport actions.
			switch (item.getGroupId()) {
			case SET_AS_RINGTONE_PERMISSION:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the request first detours through the system
					// screen; with it, the flow goes straight to the storage permission step.
					if (canWriteSettings()) {
						setWithStoragePermission(SET_AS_RINGTONE_PERMISSION, itemId);
					} else {
						requestWriteSettings(SET_AS_RINGTONE_PERMISSION, itemId);
					}
				}
				break;
			case SET_AS_NOTIFICATION_PERMISSION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(SET_AS_NOTIFICATION_PERMISSION, itemId);
					} else {
						requestWriteSettings(SET_AS_NOTIFICATION_PERMISSION, itemId);
					}
				}
				break;
			case SET_AS_ALARM_PERMISSION:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(SET_AS_ALARM_PERMISSION, itemId);
					} else {
						requestWriteSettings(SET_AS_ALARM_PERMISSION, itemId);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						final AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							final String desc = getTrackDescription(shareItem);
							// Falls back to naming the app when the description is empty.
							final String shareText = desc.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
									: desc;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						infoItem.source.isLiveStream();
						// Only records the item; onPrepareDialog for the progress dialog starts
						// the fetch.
						pendingTrackInfo = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(itemId);
					// Live streams and items that are not downloadable are ignored.
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
						// With the cache service bound the download is queued directly; otherwise
						// a DOWNLOAD intent starts the service. The third enqueueDownload argument
						// mirrors the AUTOPLAY extra: true here, false for a plain download.
						if (cacheService != null) {
							cacheService.enqueueDownload(downloadItem.uri, false, true);
						} else {
							final Intent intent = new Intent(
									"com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(FROM_URI, downloadItem.uri);
							intent.putExtra(AUTOPLAY, true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(downloadItem.uri, false, false);
							// The download was queued directly, so leave the switch and skip the
							// start intent.
							break;
						}
						final Intent intent = new Intent(
								"com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(FROM_URI, downloadItem.uri);
						intent.putExtra(AUTOPLAY, false);
						startService(intent);
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					final AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			// Stream and play both start the track through playTrackAt.
			case 14:
			case 15: // play
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the service is playing this playlist and this row
				// is its current track. Autoplay is turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			// For the current track, seek to the start and reset its stored cache value; for
			// another track, only reset the stored value when the cache service is bound. Rows are
			// redrawn only if something changed.
			case 18: // rewind to start
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playbackFlags = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setValue(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setValue(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					final AudioItem deleteItem = playlist.getItem(itemId);
					if (deleteItem != null) {
						// Deletes directly when bound and leaves the switch; otherwise a DELETE
						// intent starts the cache service.
						if (cacheService != null) {
							cacheService.deleteCache(deleteItem.uri);
							break;
						}
						final Intent intent = new Intent(
								"com.TalsaBex.TalsaBex.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(FROM_URI, deleteItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				// Unknown groups go to the base class and return its answer directly, skipping
				// handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Cancels any running info fetch and drops the service reference so late callbacks see null;
	 * the blink is stopped so it no longer changes the time view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Prefer what the service is playing, adding the uri for remote items; if the service has
		// no track, describe the playlist's current item; otherwise name the app. The service's
		// text is used even when it is playing another screen's playlist.
		case R.id.share:
			String desc = "";
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, title);
				}
				final AudioItem pendingItem = audioService.getCurrentItem();
				if (pendingItem != null && pendingItem.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += pendingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem item2 = playlist.getCurrentItem();
				desc = getTrackDescription(item2);
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor));
			}
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh: {
			// Saves the scroll position first, then rebuilds the playlist through the manager.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so super.onOptionsItemSelected is also called for
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item goes to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores scroll position, player state and current index each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs every time a managed dialog is shown, including after recreation, so all text is set
	 * from the fields rather than from the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each section's heading, divider and text are shown only when its field is non-empty
			// and hidden otherwise; the title alone falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				final View trackYear = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYear != null) {
						trackYear.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackYear != null) {
						trackYear.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				final View descHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		// Starts the fetch for the pending item when the progress dialog is shown. Live streams
		// use MetadataFetchTask, assets use AssetMetadataTask on an opened file descriptor, and
		// other items use FileTrackInfoTask. Every ending either shows the info dialog or removes
		// the progress dialog.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem infoItem = pendingTrackInfo;
			if (infoItem != null) {
				// Live streams fetch remote metadata. On failure the stream URL is kept in
				// lastBadHtml, and the dialog still opens with empty metadata rather than staying
				// on the progress dialog.
				if (infoItem.source.isLiveStream()) {
					if (isNewTrackInfoHtml(infoItem.uri)) {
						pendingTrackInfo = infoItem;
						final TrackInfoTask.FailureListener metadataListener = new TrackInfoTask.FailureListener() {
							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								lastBadHtml = null;
								showTrackInfo(infoItem, metadata);
							}

							@Override
							public void onFailure(final String html,
									final Exception error) {
								lastBadHtml = html;
								showTrackInfo(infoItem, TrackMetadata.empty());
							}
						};
						final MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { infoItem.uri });
					} else {
						// The same stream failed last time, so show the dialog with empty metadata
						// without fetching again.
						showTrackInfo(infoItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfo = infoItem;
					final TrackInfoTask.FailureListener listener = new TrackInfoTask.FailureListener() {
						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
							showTrackInfo(infoItem, metadata);
						}

						@Override
						public void onFailure(final String url, final Exception status) {
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					};
					if (infoItem.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							final String assetName = infoItem.uri;
							// Assets live under the playlist folder: folder "tracks" and uri
							// "a.mp3" open "tracks/a.mp3"; a null or empty folder opens "a.mp3".
							final String assetSubDir = (playlist != null) ? playlist.folder : null;
							final String assetPath = assetSubDir != null && !"".equals(assetSubDir)
									? assetSubDir + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetPath)
							});
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { infoItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the sub-menu items that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				final MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setWithStoragePermission. A grant starts the service for the
	 * stored position with the matching sound type; a denial does nothing. The pending request is
	 * cleared for every request code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		case SET_AS_RINGTONE_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RINGTONE);
			}
			break;
		case SET_AS_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, NOTIFICATION);
			}
			break;
		case SET_AS_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. A manager status of EXPANDED expands again
		// and SAVED reloads with the one-day limit; other statuses leave the playlist as is.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status =
					Audio243529_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(PLAYLIST_VALIDITY_MILLISECS);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present, so onCreate reads null otherwise.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the last stored value is saved.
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType comes from preferences here, while the PLAYER_TYPE extra sent to the service
		// below is always 0.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the player only once per start cycle; onStop unbinds and resets both flags.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent serviceIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop.
		bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are null after onStop, so each start registers a fresh set.
		if (audioServiceReceiver == null) {
	        final IntentFilter filter = new IntentFilter(
	        		"com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter(
					"com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar, time labels and buttons up to date with a service that may already
		// be bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio243529_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding drops the connection without a disconnect callback, so the bound flags are
		// cleared here.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Cached views are dropped so later code looks them up again; a null trackTitleView also
		// makes updateSeekBar reapply the service title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int tabColor) {
		// A backgroundColor of -1 leaves the controls' background unchanged; the tab colour is
		// always applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(tabColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connection, hand this playlist to a service that has none, or adopt the service's
	 * instance when it holds the same playlist so both share state. A service playing a different
	 * playlist keeps it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Resume blinking if playback was left paused.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
	        		// The adapter is pointed at the adopted instance so rows show the service's
	        		// current track.
	        		PlaylistAdapter adapter =
		        			(PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh plays the first track once the service is available.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, open this screen's cache data, then reconcile cache flags in the background
	 * with CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestCache(AUDIO_CACHE_DATA);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243529.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			// cacheService keeps its last reference after a disconnect; only the flag and handle
			// are reset.
			cacheHandle = null;
		}
	};

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play always hands this playlist to the service and starts at its current index, or 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(playlist);
					this.audioService.playbackFlags = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go to the service when it plays this playlist; otherwise they only
				// move the local current index and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
			}
		}
	}

	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the list position as its item id and the action as its group id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position; track info is added
	 * only when the item exists, and ringtone only on a device with a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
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

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// With no service playlist, the loaded playlist is handed over directly.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service is playing a different playlist, so leave it untouched and
					// return without handing over.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Keep the service's current index when it still points at the playing item;
					// otherwise look the playing item up in the loaded list by item, then by uri.
					// Example: service index -1 and the playing item found at position 5 of the
					// loaded list gives current index 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOf(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist takes over the service's player state so the rows show it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playbackFlags = 0;
		}
	}

	/**
	 * Handles the playlist manager broadcasts registered in onStart. LOADED and EXPANDED adopt the
	 * manager's playlist, reapply stored modes and hand it to the service; NOT_LOADED starts an
	 * expansion; an ERROR with status ERROR_EXPANDING stops the refresh animation. PLAYLIST_SAVED
	 * is registered but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so it should receive the new one.
				boolean needSync = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio243529_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again with the reapplied modes.
					savePlaylist();
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.playbackFlags = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSync = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio243529_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.playbackFlags = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString =
						intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
					// an unknown name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Reconciles the cache service's per-item records with files on disk and with playback. It
	 * runs in the background reading the activity's fields through the activity reference, and
	 * returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio243529 activity;

		@Override
		protected Object doInBackground(final Object... params) {
			boolean cacheListChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean autoClean = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean servicePlaying =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, servicePlaying is false and no item
					// is marked as playing below.
					final AudioItem playItem = servicePlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int total = activity.playlist.size();
					for (int ii = 0; ii < total; ii++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							final String uri = item.uri;
							final boolean isPlayItem = item.isSameAs(playItem);
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								// A cached item keeps its flag only when the cache setting is on
								// and its file exists; otherwise the flag is cleared.
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (autoClean) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												final File file = new File(
														activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setFlag(uri, false);
										cacheListChanged = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items are
								// queued again; items left PLAYING or STREAMING that are no longer
								// the service's current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLiveStream()) {
											activity.cacheService.enqueueDownload(
													item.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!servicePlaying || !isPlayItem) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										cacheListChanged = true;
									}
								}
							}

							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the service's state.
							if (servicePlaying && isPlayItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										cacheListChanged = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										cacheListChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheListChanged = true;
								}
							}
						}
					}
				} else {
					// With no playback service only the cached flags are checked.
					final int total = activity.playlist.size();
					for (int ii = 0; ii < total; ii++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							boolean fileExists = false;
							final String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (autoClean) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												final File file = new File(
														activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setFlag(uri, false);
										cacheListChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheListChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			final Boolean cacheListChangedValue = (Boolean) result;
			// A cancelled task never redraws, even if it changed records.
			final boolean cacheListChanged = !isCancelled() && cacheListChangedValue.booleanValue();
			if (cacheListChanged) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. Then restores the
	 * scroll position saved by savePlaylistState and, if a refresh is pending, plays track 0 when
	 * the service is stopped or paused on another playlist.
	 */
	private void updatePlaylistView() {
		if (playlistView != null) {
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                  R.layout.audio_list_row_audio243529));
			} else {
        		PlaylistAdapter adapter2 =
	        			(PlaylistAdapter) playlistView.getAdapter();
				if (adapter2 != null) {
					adapter2.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsRefresh && playlist != null && audioService != null) {
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceHasPlaylist)) {
					playTrackAt(0);
				}
				// The refresh flag is cleared even when nothing was played.
				needsRefresh = false;
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built from the same id and modes, then asks it to expand
	 * from the resource arrays and save the result. The outcome arrives as PLAYLIST_EXPANDED or
	 * ERROR, both of which stop the animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio243529_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio243529/playlist_722271_591227_243529";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio243529_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243529_track_files);
		intent.putExtra(
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio243529_track_titles);
		intent.putExtra(
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio243529_track_descriptions);
		intent.putExtra(
			"com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio243529_track_types);
		intent.putExtra(PLAYLIST_FILE, AUDIO_PLAYLIST_FILE);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The preference defaults to SEQUENTIAL, so the fallbacks below run only if the preferences
	 * object is null. A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
													Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, 0 when none is, plus the player state and current index
	 * when there is a playlist. playerState must be non-null for name().
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts,
	 * so the service saves this instance.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.action.SAVE",
				null,
				this,
				Audio243529_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE, AUDIO_PLAYLIST_FILE);
		Audio243529_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound and holds this screen's playlist; most UI updates check
	 * it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent =
				audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist());
		return isCurrent;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
	 * counts.
	 */
	private boolean isPhoneDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the progress.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; start once it is created.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the deferred start too, so a menu built later does not start the animation.
		startProgressWhenReady = false;
	}

	/**
	 * Each tick shows or hides the current time and flips the phase. Pause starts it; other states
	 * and onDestroy stop it, and those paths set the view visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
			new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(TextView.VISIBLE);
				} else {
					currentTimeView.setVisibility(TextView.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Loaded from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sets the current index, then plays only when the adapter has an item at that position and
	 * the service is bound. The service gets this playlist and a play intent with the index;
	 * binding is also requested if the connection was lost.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem playItem =
			(adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playbackFlags = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Forces updateSeekBar to take the title from the service again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Copies the service position to the bar and time label once a second, reposting itself only
	 * while the service reports playing, so it stops after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(final String titleText) {
		// statusText is recorded even when the view is missing, so it is still saved and restored.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Looks the bar up again on each call because onStop nulls it. The bar is disabled unless the
	 * service plays this playlist; otherwise its maximum, position and both time labels come from
	 * the service, and the progress updater starts when playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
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
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener is attached on every call; only user drags seek, and only while the
		// service plays this playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress,
					final boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		// Play/pause visibility is synced last, from the service's own playing state.
		updatePlayPauseButtons(audioService.isPlaying());
	}
}
