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
 * The main activity for browsing and playing audio tracks.
 */
public class Audio243532 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuCreator {

	/**
	 * Dialog identifiers
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Shown as an indeterminate progress dialog; its onPrepareDialog starts the metadata fetch,
	 * and cancelling it cancels trackInfoTask and forgets pendingTrackItem.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Permissions request identifiers
	 */
	private static final int STORAGE_RINGTONE_REQUEST = 1;
	/**
	 * These codes are also stored in pendingPermissionRequest while the WRITE_SETTINGS screen is
	 * open, and each one maps to one RingtoneManager type in checkStoragePermissionAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int STORAGE_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int STORAGE_ALARM_SOUND_REQUEST = 3;

	/**
	 * Passed to startActivityForResult for the system WRITE_SETTINGS screen; onActivityResult
	 * recognises it and resumes the stored storage request.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

	private static boolean firstLaunch = true;

	/**
	 * Checks whether the parent activity can be reached.
	 */
	private static AndromoActivity.NavigationChecker helper = new AndromoActivity.NavigationChecker();

	/**
	 * The theme color used for the default share text.
	 */
	int themeColor = -1;

	/**
	 * True if retaining the instance when the configuration changes.
	 */
	private boolean retainingInstance;

	/**
	 * The "refresh" option menu item.
	 */
	private MenuItem refreshItem;

	/**
	 * Whether a start refresh animation pending.
	 */
	private boolean refreshPending;

	// state data
	private boolean needRefresh;
	/**
	 * Consumed by onServiceConnected and refreshPlaylistView, which both play track 0 and then
	 * clear the flag so playback is started only once.
	 */
	private boolean startPlaybackPending; // a track selected for playback before service was ready
	/**
	 * True when Playlist.isExpandable reports that the resource track list must be expanded. In
	 * that case the playlist goes through the manager's load/expand cycle, is saved in onStop and
	 * is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean cacheServiceBound;
	/**
	 * May be replaced by the service's own instance when both are the same playlist, after which
	 * activity and service share one object and its current index.
	 */
	private Playlist playlist;
	private int toolbarColor;
	private String statusText;

	// the pending permission request and the track index it applies to
	private int pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
	/**
	 * PERMISSION_DENIED in pendingPermissionRequest and -1 here mean nothing is pending; every
	 * path that finishes or abandons a ringtone request resets both fields to these values.
	 */
	private int pendingPermissionType = -1;

	// computed colors
	private int normalColor = -536870913;
	/**
	 * Both colors are overwritten by applyToolbarColors at the end of onCreate; normalColor tints
	 * active controls and indicator states, accentColor the inactive ones.
	 */
	private int accentColor = -536870913;

	// track info
	AudioItem pendingTrackItem;
	/**
	 * Non-null only while a metadata fetch runs for GET_TRACK_INFO_DIALOG; it is cleared when
	 * results arrive, when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream's metadata is fetched only when its URI differs from this value, which
	 * survives recreation through the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when TRACK_INFO_DIALOG is shown and cleared by its OK button or cancel; onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * Scroll offset of the description area; read from the live view in onSaveInstanceState and
	 * applied again in onPrepareDialog, and reset to 0 for every new fetch.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the dialog's content; they are filled by the fetch listeners or
	 * showTrackInfo and saved in the instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Task that synchronizes the cache state with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;

	// flags for menu items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// toggled to blink the current time while paused
	private boolean blinkVisible = false;

	/**
	 * Created in onCreate with a LinearLayoutManager; its adapter is a PlaylistAdapter, created
	 * lazily in refreshPlaylistView.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved list position in refreshPlaylistView and to read the first fully
	 * visible row in savePreferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * One Toast is reused so that a rapid series of mode changes replaces the message on screen
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	// handles messages passed between threads
	private final Handler handler = new Handler();

	/**
	 * Filled from the default display in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Null until onServiceConnected and cleared again in onDestroy; nearly every method checks it
	 * before talking to the service.
	 */
	private AudioService audioService;

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected or onStop; onStop unbinds
	 * only when it is true.
	 */
	private boolean serviceBound = false;

	/**
	 * Set before bindService in onStart and playTrack so a second bind is not started while the
	 * first connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * The player type from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Connects the activity to AudioService. When the playlists match, the service's instance is
	 * adopted. An empty service is given ours. A service busy with another playlist is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cast the IBinder and get the service instance
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder carries a reference to the service object, and the cast assumes the
			// binding came from AudioService.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// refresh the UI
			updateSeekBar();
			// A track paused before the activity bound is shown blinking straight away, as the
			// Paused broadcast already went by.
			if (audioService.getState() == AudioService.PlayerState.Paused && progressBlinker != null) {
				progressBlinker.start();
			}

			// sync with the current playlist and track
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no playlist is given ours with playback flags cleared and
				// auto-play off, so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both hold the same playlist, the service's instance replaces ours and
					// is pushed into the adapter, so current index and player state are shared; a
					// different playlist is left playing untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playbackFlags = 0;
						audioService.setAutoPlay(false);

						// update the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A playback requested before the service was ready is started now at track 0.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read before falling back to playlist or service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	private CacheSession cacheTaskRef;

	/**
	 * Binds AudioCacheService; once connected it asks the service for this activity's cache file
	 * and starts a CacheSyncTask to reconcile cache states with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.requestCache("Audio243532_cache.dat");
			// The task reads the activity through its activity field, so the field must be set
			// before execute starts doInBackground on a worker thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243532.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Clearing cacheServiceBound here means onStop will not unbind a connection that is
			// already gone.
			cacheTaskRef = null;
		}
	};

	/**
	 * Builds the string "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is
	 * appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Tracks changes to the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast is ignored unless isPlayingThisPlaylist holds, so events from another
			// activity's playlist never touch this screen.
			String action = intent.getAction();

			// only handle events if we're the current playlist
			if (isPlayingThisPlaylist()) {

				// The STATE extra must be the name of an AudioService.PlayerState constant;
				// valueOf throws for any other string.
				if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
					intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					switch (playerState) {
						// Playing refreshes duration and position through updateSeekBar, which
						// also restarts the one-second progressUpdater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							// make the current time text solid
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts blinking the current time;
						// progressUpdater stops reposting itself because isPlaying is false.
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						// Stopped looks up the seek bar again if onStop or updateSeekBar left the
						// cache empty, resets progress and time to zero and shows the play button.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							// make the current time text solid
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it is already the "no track" text, so a
							// stopped player never keeps showing the last track's name.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the now-playing text at once and the pause button, and
						// resets progress, before the track's duration is known.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// make the current time text solid
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// refresh the playlist display indicators
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Redrawing every row lets the adapter move its playing/paused markers to the
					// current track.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the seek bar's max, which
						// updateSeekBar takes from getDuration.
						int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

				} else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
					// A missing or empty now-playing text is shown as the "no track" string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						// clear the title if the player is stopped, since the text can
						// arrive after the state has been restored
						if (audioService != null
								&& audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);

				} else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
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
			// cache events need no handling here
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ringtone results need no handling here
		}

	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles playlist manager replies. LOADED and EXPANDED install the manager's playlist.
	 * NOT_LOADED falls through to expansion. An ERROR with ERROR_EXPANDING stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The actions are exact strings that the manager broadcasts; they must match the
			// filter built in onStart.
			final String action = intent.getAction();

			// requery if the service has no playlist or the same playlist that we have loaded
			boolean requery = audioService != null &&
					(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));

			// requery is computed against the playlist held before this broadcast, so the service
			// is handed the new list only when it had none or was playing the old one.
			if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The current modes are captured before the swap and copied onto the incoming
				// playlist, so a reload never changes the user's shuffle or repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot, not through the
				// intent.
				Playlist playlist = Audio243532_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio243532.this.playlist = playlist;
					Audio243532.this.playlist.repeatMode = oldRepeatMode;
					Audio243532.this.playlist.shuffleMode = oldShuffleMode;
					// syncPlaylist runs before the view refresh so the list opens with the
					// service's current track selected.
					syncPlaylist();
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded playlist is saved back at once through the manager under
					// the same file name.
					savePlaylist();
					// Only a service that has no playlist or plays the same one is given the new
					// instance, with flags cleared.
					if (requery) {
						audioService.setPlaylist(Audio243532.this.playlist);
						audioService.playbackFlags = 0;
					}

					updateSeekBar();
					// After a reload the paused state must be shown again, as the earlier Paused
					// broadcast may have gone to an older instance.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused
								&& progressBlinker != null) {
							progressBlinker.start(); // start the progress blinker for paused tracks
						}
					}
				}

			} else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// playlist doesn't exist, so expand it
				expandPlaylist();

			} else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {

				// Same install sequence as PLAYLIST_LOADED, except that the manager saves the list
				// itself when SAVE_AFTER_EXPANDING is set, and the spinner is stopped afterwards.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist playlist = Audio243532_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio243532.this.playlist = playlist;
					Audio243532.this.playlist.repeatMode = oldRepeatMode;
					Audio243532.this.playlist.shuffleMode = oldShuffleMode;
					syncPlaylist();
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (requery) {
						audioService.setPlaylist(Audio243532.this.playlist);
						audioService.playbackFlags = 0;
					}
				}
				// remove the progress indicator
				stopRefreshAnimation();

			} else if ("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
				// other string; only ERROR_EXPANDING leads to any action.
				String statusName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// remove the progress indicator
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
	 * The view fields are looked up lazily. onStop and playTrack null trackTitleView and seekBar
	 * so later calls find them again.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reassigned by updateSeekBar on every call and nulled in onStop, so callers check it for null
	 * before use.
	 */
	private SeekBar seekBar;

	/**
	 * Each tick flips the current-time label between visible and invisible; start and stop are
	 * called from the state handlers, and onDestroy stops it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				// The flag is flipped after the visibility is set. From the initial false, the
				// first tick hides the label, the second shows it, and so on.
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
	 * Updates the seek bar's progress every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's message queue; it needs both the service and the seek bar, so
			// nothing happens once onStop has cleared the seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, and the label then reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// The updater reposts itself every 1000 ms only while the service is playing,
					// so pausing or stopping ends the loop; updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item. With title "Song", artist "A", no album and year
	 * "1999", the text is "Song (A, 1999)", and a remote item adds a space and its URI. Without a
	 * title only the URI is used. The result is always passed through the listening_to format
	 * string.
	 */
	private String getListeningText(AudioItem item) {
		// build the share text
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// present, and the present ones are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Only remote items get their URI appended, so local or asset files never expose a
				// path in shared text.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;

			} else {
				// With no title the URI alone is used; if that is empty too, shareText stays "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		// R.string.listening_to takes one format argument, the text built above.
		return getString(R.string.listening_to, shareText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The activity title and the type string "Audio" are reported to the base activity's
	 * analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243532_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Records the request code and track index first, because the permission results arrive later
	 * in onRequestPermissionsResult or through the dialog listeners. When WRITE_EXTERNAL_STORAGE
	 * is already granted, setRingtone runs at once.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
		// see if we have the permission
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		// ContextCompat handles devices below Android 6, where install-time permissions always
		// report granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks before the system prompt; OK requests the permission
				// with the stored code, while Cancel or dismissing clears the pending state.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The code passed is pendingPermissionRequest, so
										// onRequestPermissionsResult can pick the ringtone type
										// from it.
										ActivityCompat.requestPermissions(Audio243532.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// fall through
									default:
										// Cancel and any other button both drop the pending
										// request so a later result cannot act on a stale index.
										pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
								pendingPermissionType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Already granted: the stored code picks the RingtoneManager type, and the stored
			// index picks the track.
			switch (requestCode) {
				case STORAGE_RINGTONE_REQUEST:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_NOTIFICATION_SOUND_REQUEST:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_ALARM_SOUND_REQUEST:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reached on the granted path only; the other paths clear the state in their listeners
			// or in onRequestPermissionsResult.
			pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other type throws
	 * IllegalArgumentException, which the callers avoid by passing only those three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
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

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, the device has telephony. Only then does it hand
	 * item, folder and type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// see if we have external storage
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An index of -1, as left when nothing is pending, fails isValidIndex and ends in
				// the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					// A live stream has no finite file to copy, so the type name is put into the
					// refusal message.
					if (item.source.isLiveStream()) {
						// can't ringtone a live stream
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Audio243532.this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						// device must have telephony to use ringtone
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio243532.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio243532.this, SetRingtoneService.class);
							intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
							// The folder goes with the item because asset items are stored
							// relative to the playlist's folder.
							intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio243532.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio243532.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio243532.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index first, then gives the service the whole playlist and
	 * sends a play command with the index. If the adapter has no item there or no service is
	 * bound, nothing is sent, but the index has already moved.
	 */
	private void playTrack(int trackIndex) {
		// update the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so it is the row the user saw even if the adapter holds
		// the service's instance.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {

			// Flags are reset and auto-play is turned off so that only the explicit play intent
			// below starts playback.
			audioService.setPlaylist(playlist);
			audioService.playbackFlags = 0;
			audioService.setAutoPlay(false);

			// send the service the start command
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio243532.this, audioService.getClass());
			// The service reads TRACK_INDEX to know which track to start.
			intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the cached title view makes the next updateSeekBar fetch the new now-playing
			// text.
			trackTitleView = null;
			// startService keeps the service alive on its own; the bind is added only when not yet
			// bound, and serviceBinding stops onStart from binding a second time.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// the audio service is already bound
				updateSeekBar();
			}
		}
	}

	/**
	 * Both time setters look the view up on first use and skip silently when the layout has no
	 * such view.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the text of the status.
	 *
	 * @param text the current status text
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, because the Stopped and now-playing
		// handlers compare it with the no_track string and it is saved for recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service holds this playlist, so another
		// activity's playback leaves the play button visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On first call it creates the PlaylistAdapter with this activity as listener and context-menu
	 * creator; later calls swap the playlist into the existing adapter. Then it restores the list
	 * position saved by savePreferences.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once; replacing it would lose the RecyclerView's state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio243532));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// restore the current list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// The listIndex key is in the activity's private preferences, written in
				// savePreferences on pause and before a refresh.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// start a playback that was requested before the playlist was ready
			if (startPlaybackPending && playlist != null && audioService != null) {
				// A pending playback starts track 0 only if the service is stopped, or paused on a
				// different playlist, so a paused track of this playlist is not restarted from the
				// top.
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
				// The flag is cleared even when no track was started, so the request is tried
				// once.
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Saves through the playlist manager using the same file name that loadPlaylist and
	 * expandPlaylist use, so a later load finds this copy.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.SAVE", null,
				this, Audio243532_PlaylistManager.class);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243532_playlist.json");
		// The playlist goes into the manager's static slot before the service starts, because the
		// save action reads it from there.
		Audio243532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * OFF uses the plain repeat icon in the inactive accent color, ONE_TRACK the repeat-one icon
	 * in the normal color, and ALL_TRACKS the plain icon in the normal color; any other value is
	 * drawn like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, stores the name
	 * under REPEAT_MODE and shows the message only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// update the service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update the repeat mode indicator
		updateRepeatIndicator(repeatMode);

		// save the setting
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// save the new setting
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getRepeatMode reads this key before anything else, so the stored name decides
				// the mode across restarts.
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		// show a notification toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes set the shuffle icon in the accent color, while SHUFFLE only
	 * changes the tint to the normal color and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on is shown by the brighter normal color alone.
				case SHUFFLE:
					v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles our playlist when shuffle is turned on, then sets the service's playlist to the
	 * same mode and reshuffles it only when its order differs from ours. Finally the indicator is
	 * redrawn, the mode is stored under PLAYLIST_MODE and the message is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// update the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching back to SEQUENTIAL does not call shuffle; going back to the original
				// order is left to the playlist's own handling of shuffleMode.
				playlist.shuffle();
			}
		}

		// if playing, determine whether to shuffle the service' playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling again only when hasSameOrder reports a difference keeps the service's
				// order in step with ours.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update the shuffle mode indicator
		updateShuffleIndicator(shuffleMode);

		// save the setting
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// save the new setting
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// show a notification toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL when nothing
	 * is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// get the saved setting
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws on a stored name that is not a ShuffleMode constant, and never
			// returns null.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		// if unable to apply the saved mode, get the playlist or service mode
		if (shuffleMode == null) {
			// The fallback runs only when the preferences object is null: first the playlist's
			// mode, then the service's, then SEQUENTIAL.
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
	 * Mirrors getShuffleMode for REPEAT_MODE with OFF as the default; valueOf throws on an unknown
	 * stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// get the saved setting
		SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		// if unable to apply the saved mode, get the playlist or service mode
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

	/**
	 * Asks the playlist manager to expand the track list from resources. The expander, with
	 * current modes and owner class, goes through the manager's static slot, and the resource
	 * array ids go in the intent. The manager answers with PLAYLIST_EXPANDED or ERROR, either of
	 * which stops the refresh spinner started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio243532_PlaylistManager.class);

		// prepare the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The playlist id must match the one used in onCreate, so expanded and resource-built
		// playlists count as the same playlist.
		expander.playlistId = "Audio243532/playlist_722271_591227_243532";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The owner class name lets the playlist be tied back to this activity.
		expander.ownerClassName = getClass().getName();

		// save the expander so the service can expand the playlist
		Audio243532_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four arrays have to stay parallel, with one entry per track in the same order.
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243532_track_files);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243532_track_titles);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243532_track_descriptions);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243532_track_types);

		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243532_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show the progress indicator
		startRefreshAnimation();
	}

	/**
	 * isSameAs compares playlist identity rather than current track; a null service playlist is
	 * passed to it unchanged.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6 (API 23) WRITE_SETTINGS is granted at install, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request, then asks the user to confirm before opening the system screen;
	 * the result comes back in onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings page for this app only.
								intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
								startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
								break;
							case Dialog.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
								pendingPermissionType = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Assumes telephony when the TelephonyManager service is unavailable; otherwise
	 * PHONE_TYPE_NONE, as on Wi-Fi-only tablets, means no phone.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephony;
	}

	private void startRefreshAnimation() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view shows the progress indicator in its place.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			// start once the menu item exists
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * restart a finished spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created empty once and its text replaced on each call.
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
	 * Whether the cached copy of the given URI exists on disk.
	 */
	private boolean isDownloaded(String uri) {
		// A URI counts as downloaded only when the cache service is bound and the file at its
		// cache path exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the key passed to the shared NavigationChecker to test whether the parent
		// screen can be reached.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Inflates the player controls, wires the buttons, sets up the list and restores saved state.
	 * It then picks how to get the playlist: wait for the manager, load or expand through it, or
	 * build the playlist directly from resources. Finally it sets the volume stream, attaches the
	 * ad and applies toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize the state data
		startPlaybackPending = false;

		setToolbarTitle(R.string.Audio243532_activity_title);
		// The controls live in a ViewStub so the shared audio_main layout can take the
		// music_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id declared in its own root
			// instead of taking a new one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				// hide the controls if they could not be inflated
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		// set up the playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip a relayout of itself when adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// set the current theme color
		if (themeColor == -1) {
			// The accent color is used only as an argument to AppInfo.getAppName when building the
			// fallback share text.
			themeColor = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// Restores track-info fields, status text, refresh flags and playlistExpandable; these
		// keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Restoring counts as true when a fetch was in progress or the info dialog was open.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again before the service reconnects, so the screen does not
			// flash empty.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A spinner that was running when the activity was destroyed is started again once the
			// menu exists.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// load or expand the playlist unless the playlist manager is already loading it
		if (!Audio243532_PlaylistManager.isLoading(this)) {
			// When the manager is idle, the resource lists decide whether the playlist is
			// expanded; needRefresh also enables the refresh menu item.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243532_track_types, R.array.Audio243532_track_files);
			if (playlistExpandable) {
				// The load asks for the playlist saved by an earlier session; the manager answers
				// PLAYLIST_NOT_LOADED when none qualifies, and the receiver then expands.
				needRefresh = true;
				// accept a saved playlist up to a day old, or any age while restoring track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio243532/playlist_722271_591227_243532";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio243532_track_files,
						R.array.Audio243532_track_titles,
						R.array.Audio243532_track_descriptions,
						R.array.Audio243532_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// The built playlist is not handed to the service here; onServiceConnected does
				// that once the service binds.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// wait for the playlist
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243532_track_types, R.array.Audio243532_track_files);
				needRefresh = playlistExpandable;
			}
			// If the manager is still expanding, the spinner is shown while waiting for its
			// broadcast.
			if (Audio243532_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// set the stream volume to media volume (music)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember the current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be missing, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// apply the toolbar colors
		applyToolbarColors(-1);
	}

	/**
	 * Passing -1 derives the normal color from the toolbar theme's text color; any other value is
	 * used as is. The accent color is then made from the toolbar theme as an inactive variant of
	 * the normal color, and all controls are tinted.
	 */
	private void applyToolbarColors(int color) {
		// With -1 and no toolbar theme attribute, normalColor keeps its previous value.
		if (color == -1) {
			int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
			}
		} else {
			normalColor = color;
		}

		// default to normal color
		accentColor = normalColor;

		// create an accent color from the toolbar's theme
		int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			// Without a toolbar theme, accentColor stays equal to normalColor, so active and
			// inactive indicator states look the same.
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), normalColor);
		}

		// tint the player controls
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(normalColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(normalColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(normalColor);
		}
	}

	/**
	 * Reconciles the loaded playlist with the one in the audio service and hands it to the service.
	 */
	private void syncPlaylist() {
		// Runs only with both a service and a playlist; the service is handed our playlist at the
		// end unless it is playing a different one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// An equal playlist needs no index search, and a playlist that is not the same one
				// returns early so the service keeps its own.
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					// isEqualTo and isSameAs differ: the second matches the same playlist even
					// when its contents or state are not equal.
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// locate the service's current item in our playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index may not point at the item it is playing. In that
					// case the item is searched in our list, first as an item and then by URI;
					// with no current item the index becomes -1.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one past our list's end, leaves our current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the player state keeps row indicators correct before the next state
				// broadcast.
				playlist.playerState = audioService.getState();
			}
			// Flags are cleared so that the hand-over does not change what the service does next.
			audioService.setPlaylist(playlist);
			audioService.playbackFlags = 0;
		}
	}

	/**
	 * Always looks the seek bar up again, enables it only while this playlist is playing, and
	 * refreshes max, position, total time and play/pause buttons from the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// A disabled seek bar keeps the user from seeking in another activity's playback.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// set the duration
					seekBar.setMax(audioService.getDuration());
					// The title is fetched here only when the cached view was cleared, which
					// playTrack and onStop do.
					if (trackTitleView == null) {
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
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// The updater is started only while playing; its own repost keeps it running
					// afterwards.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// no track loaded; just reset the seek bar
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh; only user drags seek, and
				// programmatic setProgress calls are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar source, int progress, boolean fromUser) {
						// Dragging seeks the service only for this playlist, but always updates
						// the time label.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons follow the service's real playing state, checked again through
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Saves the list position and the playlist's player state.
	 */
	private void savePreferences() {
		// Stores the first fully visible row, or 0 when none is, plus the playlist's player state
		// and current index in the activity's private preferences.
		if (layoutManager != null) {
			// save the current list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The track state is written only with a playlist; the list position is
					// written either way.
					if (playlist != null) {
						// save the track state
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit the changes
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the user returns from the WRITE_SETTINGS screen, a granted permission continues with
	 * the stored storage request and track, which may show another dialog. A refusal clears the
	 * pending state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
			// Grant is checked again, since the result code from the settings screen does not say
			// whether access was given.
			if (canWriteSettings()) {
				// the WRITE_SETTINGS permission was granted
				if (pendingPermissionRequest != PackageManager.PERMISSION_DENIED) {
					if (pendingPermissionType != -1) {
						checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
					}
				}
			} else {
				// Without the permission the ringtone request is dropped.
				pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the share action always on the bar and keeps the refresh item only for expandable
	 * playlists. refreshItem is captured so the spinner can expand it, and a spinner requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// show/hide the share action
		if (shareActionEnabled) {
			// The item is looked up before being changed, as the inflated menu may not contain it.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// show/hide the refresh action
		if (needRefresh) {
			// refreshItem must be set before startRefreshAnimation, which expands it only when it
			// is non-null.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			// Nulling refreshItem makes later spinner calls set refreshPending instead of touching
			// a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument call is the base activity's version, which finishes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the fetch keeps its listener from showing a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	/**
	 * Share prefers the service's now-playing text, followed by a remote URI, whenever the service
	 * has a track, even one from another playlist. Otherwise it uses our current item, and finally
	 * the app name. Stop sends the service's stop action; refresh saves position and expands
	 * again. Shuffle choices leave result false, so they also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share: {

				String shareText = "";

				// share the current track title
				if (audioService != null && audioService.hasTrack()) {
					// The no_track text counts as empty, so the share never says "listening to" no
					// track.
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 &&
							!status.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, status);
					}
					// add the URI of a remote track
					AudioItem item2 = audioService.getCurrentItem();
					// A remote item's URI is appended after a space, or stands alone when there
					// was no status text.
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item builds the text through
					// getListeningText.
					shareText = getListeningText(playlist.getCurrentItem());
				}
				// The app name, shown with the theme color, is the last fallback.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				result = true;
				break;
			}
			// Stop is sent as a service command rather than a method call, so the service handles
			// it in order with other commands.
			case R.id.stop:
				if (audioService != null) {
					// send the service the stop command
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so refreshPlaylistView can return to
				// it afterwards.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// The shuffle items do not set result, so they also reach the base class's handler.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		// Unhandled items, including the shuffle choices, go to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps list position and track state current even when the activity
		// is killed without onStop.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// configure the shuffle menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				int menuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(menuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// configure the repeat mode menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuItem = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						menuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					default:
						menuItem = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(menuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialogs are created once per id and cached until removeDialog. TRACK_INFO_DIALOG keeps its
	 * inflated view in trackInfoView for onPrepareDialog to fill. GET_TRACK_INFO_DIALOG is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The view is kept because onPrepareDialog and onSaveInstanceState both need it
				// after creation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling also removes the dialog so the next request creates a fresh one and
				// onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// stop getting the track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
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
	 * TRACK_INFO_DIALOG fills the title and the artist, album, year, stream-info and description
	 * sections, hiding each section's heading, line and text when its value is empty.
	 * GET_TRACK_INFO_DIALOG starts the fetch suited to pendingTrackItem, or removes itself when
	 * there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled unless the info is marked as showing and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The remaining sections follow one pattern: a non-empty value shows heading,
				// divider and text, and an empty or null value hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// shoutcast info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll position is restored only when there is a description, as
						// that is the part that can overflow.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the view is laid out, so scrollTo acts on the
							// filled description and not an empty one.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// The item is copied to a final local so the listeners can use it after
			// pendingTrackItem changes.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams have no media tags; their metadata comes from the stream server
				// through MetadataFetchTask, and showTrackInfo formats it.
				if (item.source.isLiveStream()) {
					// A URI equal to lastBadHtml skips the network fetch and shows the basic info
					// with empty metadata.
					if (isNewHtml(item.uri)) {
						// fetch the stream's metadata
						TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackMetadata metadata) {
										showTrackInfo(item, metadata);
									}
								};
						pendingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// The empty metadata marker makes showTrackInfo fill only title and
						// description.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// get media metadata
					TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = item.title;
									trackInfoArtist = metadata.getArtist();
									trackInfoAlbum = metadata.getAlbum();
									trackInfoYear = metadata.getYear();
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							};
					pendingTrackItem = item;
					// Assets are read through a file descriptor from the APK's assets, and other
					// items by URI through FileTrackInfoTask.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path is the folder joined with the URI; folder "audio" and
							// URI "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
							// "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							// openFd throws IOException when the asset cannot be opened, and the
							// catch then drops the fetch and the progress dialog.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// clear the state
							trackInfoTask = null;
							pendingTrackItem = null;
							// remove the transient dialog
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// FileTrackInfoTask gets the URI string and reports to the same listener
						// as assets.
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog removes
				// itself.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Called from the live-stream listener. It clears the fetch state at once and posts the UI
	 * work to the main-thread handler, which swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing these first means onSaveInstanceState no longer records a pending fetch.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					// Only real metadata, not null and not the instance returned by
					// TrackMetadata.empty(), produces the stream summary.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// A song title from the stream is put below the item title after one
							// blank line.
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The summary has five lines: online or offline status, current and unique
						// listeners, peak, maximum, and bitrate, each through its format string.
						trackInfoShoutcast = (metadata.onlineStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared because streams have none, so those
					// sections hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for null, and false for the URI stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; the cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param since the maximum age in milliseconds of the saved playlist
	 */
	private void loadPlaylist(long since) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver then
		// installs the list or starts an expansion.
		Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.action.LOAD", null,
				this, Audio243532_PlaylistManager.class);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME", "Audio243532_playlist.json");
		// The limit is in milliseconds; onCreate and onRestart pass 86,400,000 (24 × 60 × 60 ×
		// 1000), and onCreate passes 0 while restoring track info.
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS", since);
		startService(intent);
	}

	/**
	 * Completes a storage permission request from checkStoragePermissionAndSet. Any other code
	 * goes to the base class. The pending state is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case STORAGE_RINGTONE_REQUEST:
			case STORAGE_NOTIFICATION_SOUND_REQUEST:
			case STORAGE_ALARM_SOUND_REQUEST: {
				// An empty result array, as for an interrupted request, counts as refused.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					switch (requestCode) {
						case STORAGE_RINGTONE_REQUEST:
							setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
							break;
						case STORAGE_NOTIFICATION_SOUND_REQUEST:
							setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case STORAGE_ALARM_SOUND_REQUEST:
							setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, so a refused or unrelated result also drops the pending
		// ringtone action.
		pendingPermissionRequest = PackageManager.PERMISSION_DENIED;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart, and the ad is refreshed on the same
		// condition.
		if (playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED re-expands the list and SAVED reloads a copy up to a day old; any other
			// status leaves the list as it is.
			PlaylistStatus status = Audio243532_PlaylistManager.getStatus(this);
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
		// Marks a configuration change in progress; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The pending item is stored only when a fetch is
	 * running, and the scroll offset only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read from the live view here, since nothing else tracks scrolling
				// while the dialog is open.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read from the podcast preferences each time the activity
		// becomes visible.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound only when neither bound nor binding, which avoids a second
		// connection after playTrack has started one.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent here and with the play button.
			intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound each start; onStop unbinds it only after onServiceConnected
		// has set cacheServiceBound.
		bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
			filter.addAction("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalsaBex.TalsaBex.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243532.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service usually has not connected yet, so this disables the seek bar until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// save an expandable playlist that hasn't been saved yet
		if (playlistExpandable && !Audio243532_PlaylistManager.isSaving(this)) {
			// An expandable playlist is saved unless the manager is already saving one, so each
			// session's list and modes persist.
			savePlaylist();
		}
		// The cache sync is cancelled because its loops read activity fields that are about to
		// lose their services.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so later lookups find them again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed and refreshPending cleared; a running expansion restarts it
		// through onCreate's isExpanding check.
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means no toolbar color, and then only the text color is applied; otherwise
	 * the player controls get the swatch as background.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// A text color of -1 makes applyToolbarColors take the color from the toolbar theme.
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored, which covers RecyclerView's NO_POSITION.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id says which action an entry is, and the item id carries the track position;
	 * onContextItemSelected reads both. Long-pressing row 4, for example, adds Play as group 15
	 * with item id 4.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for rows that have an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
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
			// The cache and transport entries are added for every valid row, whether or not they
			// apply to that item.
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// see what was selected
		int index = item.getItemId();
		// The item id is the track position; -1 falls through to the base class.
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// set as ringtone
					if (ringtoneMenuEnabled) {
						// Ringtone-type actions need WRITE_SETTINGS first and storage access
						// second; without WRITE_SETTINGS the system screen comes first and
						// onActivityResult continues with storage.
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(STORAGE_RINGTONE_REQUEST, index);
						} else {
							requestWriteSettingsPermission(STORAGE_RINGTONE_REQUEST, index);
						}
					}
					result = true;
					break;
				case 2:
					// set as notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(STORAGE_NOTIFICATION_SOUND_REQUEST, index);
						} else {
							requestWriteSettingsPermission(STORAGE_NOTIFICATION_SOUND_REQUEST, index);
						}
					}
					result = true;
					break;
				case 3:
					// set as alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(STORAGE_ALARM_SOUND_REQUEST, index);
						} else {
							requestWriteSettingsPermission(STORAGE_ALARM_SOUND_REQUEST, index);
						}
					}
					result = true;
					break;
				case 4:
					// share
					if (shareMenuEnabled) {

						Intent shareIntent = null;

						if (playlist != null) {

							AudioItem it = playlist.getItem(index);
							if (it != null) {

								String shareText = getListeningText(it);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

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
					result = true;
					break;
				case 6:
					// track info
					if (playlist != null) {
						AudioItem it = playlist.getItem(index);
						if (it != null) {
							// The fetch itself starts in onPrepareDialog, which reads
							// pendingTrackItem.
							pendingTrackItem = it;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					result = true;
					break;
				case 11:
					// download
					if (playlist != null) {
						AudioItem it = playlist.getItem(index);
						// Only downloadable, non-live items are queued. The third argument true
						// here and false for group 12 matches the AUTOPLAY extra sent when the
						// service is not bound.
						if (it != null && it.isDownloadable() && !it.source.isLiveStream()) {
							if (cacheService != null) {
								// With the cache service bound the call is direct; otherwise a
								// DOWNLOAD intent starts the service with the same URI and
								// auto-play choice.
								cacheService.enqueueDownload(it.uri, false, true);
							} else {
								Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", it.uri);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				case 12:
					// queue for download
					if (playlist != null) {
						AudioItem it = playlist.getItem(index);
						if (it != null && it.isDownloadable() && !it.source.isLiveStream()) {
							if (cacheService != null) {
								// Queue-only download: the same call as group 11 but with
								// auto-play off.
								cacheService.enqueueDownload(it.uri, false, false);
							} else {
								Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", it.uri);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				case 13:
					// evict item in cache
					if (playlist != null && cacheService != null) {
						AudioItem it = playlist.getItem(index);
						if (it != null) {
							// Remove-from-queue cancels any download for the item's URI; it needs
							// a bound cache service.
							cacheService.cancelDownload(it.uri);
						}
					}
					result = true;
					break;
				case 14:
					// play track
					playTrack(index);
					// Groups 14 and 15 both start the selected track through playTrack.
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 15:
					// play the selected track
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 16:
					// pause
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThis && playlist.isCurrentIndex(index);
						// Pause and stop act only when the service is playing this playlist and
						// the chosen row is its current track.
						if (playingThisTrack) {
							audioService.playbackFlags = 0;
							audioService.setAutoPlay(false);
							// send the service the pause command
							Intent svc = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(svc);
						}
					}
					result = true;
					break;
				case 17:
					// stop
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThis && playlist.isCurrentIndex(index);
						// Stop uses the same guard as pause, so stop on another row does nothing.
						if (playingThisTrack) {
							audioService.playbackFlags = 0;
							audioService.setAutoPlay(false);
							// send the service the stop command
							Intent svc = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(svc);
						}
					}
					result = true;
					break;
				case 18:
					// reset
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThis && playlist.isCurrentIndex(index);
						boolean refresh = false;
						// For the current track, rewind seeks the player to 0 and resets the
						// cached value to 0. For other rows only the cached value is reset, and
						// that needs the cache service.
						if (playingThisTrack) {
							audioService.playbackFlags = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								// The cached value is keyed by the track's URI.
								cacheService.setValue(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setValue(playlist.getUri(index), 0);
							refresh = true;
						}
						// refresh the playlist display indicators
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case 19:
					// delete this audio in the cache
					if (playlist != null) {
						AudioItem it = playlist.getItem(index);
						if (it != null) {
							if (cacheService != null) {
								// Deleting from cache works through the bound service or, when
								// unbound, a DELETE intent with the URI.
								cacheService.deleteCache(it.uri);
							} else {
								Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", it.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
			}
		}
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Play sends the play action with the current index, or 0 without a playlist, after handing
	 * the service our playlist. Prev and next go through the service only when it plays this
	 * playlist; otherwise they move our index and redraw the list. The indicators toggle shuffle
	 * and cycle repeat OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// The play button hands the service our playlist even when it was playing another one,
			// so pressing play switches playback here.
			if (id == R.id.play) {
				if (audioService != null) {
					// set the playlist
					audioService.setPlaylist(playlist);
					audioService.playbackFlags = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio243532.this, audioService.getClass());
					// TRACK_INDEX resumes at the playlist's current index, which may be -1 when no
					// track is selected.
					intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// send the service the pause command
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While another playlist plays, prev and next only move the highlighted row here.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// send the service the next track command
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL tells the playlist the user advanced, as opposed to a track
						// ending.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// get the current shuffle mode, then toggle it
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between its two modes, and the toast confirms the new one.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// get the current repeat mode, then move on to the next value
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles through three states; an unknown stored mode leaves it unchanged.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Synchronizes the cache state of the playlist's items with the
	 * audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set by the cache connection before execute; every access goes through it because the
		 * task reads activity state.
		 */
		Audio243532 activity;

		/**
		 * Runs on a worker thread and returns whether any cache entry changed so onPostExecute can
		 * redraw the list. Each loop stops early once the task is cancelled.
		 */
		@Override
		protected Boolean doInBackground(Object... data) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// autoDelete comes from isCacheEnabled; together with isDownloaded it decides
				// whether a cached flag is kept.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() serves as the current
					// item to compare each row against.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// handle the case where the service is available
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// currentTrack marks the row the service is playing, which alone may
							// keep a PLAYING or STREAMING state.
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The cached flag is kept only when autoDelete is on and the file
								// exists on disk; with autoDelete off, any flagged entry is
								// cleared.
								if (cacheItem.cached && !(autoDelete && activity.isDownloaded(uri))) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Entries left QUEUED are queued again without auto-play when
								// auto-download is on, but not for live streams or
								// non-downloadable items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING on any row other than the service's
									// current track is stale and reset to STOPPED.
									if (!playingThis || !currentTrack) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone when
							// stopped.
							if (playingThis && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// the service isn't available
					int len = activity.playlist.size();
					// Without the audio service only the cached flags are checked, with the same
					// keep rule as above.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).cached
									&& !(autoDelete && activity.isDownloaded(uri))) {
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The result is wrapped for AsyncTask's Boolean result type.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread; a cancelled task or an unchanged cache leaves the list
			// alone.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

}
