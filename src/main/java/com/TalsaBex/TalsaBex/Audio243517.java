/*
 * Shows one audio playlist, lets the user play, pause, seek and step through it, and offers
 * per-track actions: set as ringtone, notification or alarm sound; share; show track info; and
 * manage the download cache. Playback and caching run in AudioService and AudioCacheService, which
 * onStart binds and onStop unbinds. The playlist is built from string-array resources, either
 * directly in onCreate or through the playlist manager service, whose LOADED and EXPANDED
 * broadcasts install it here and pass it to AudioService through syncServicePlaylist. The
 * playlist, audioService and audioCacheService fields are shared by the UI, the receivers and
 * CacheSyncTask. pendingRequestCode and pendingItemIndex carry a ringtone request through the
 * write-settings screen and the storage permission prompt.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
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
 * The adapter calls back into this activity through the two PlaylistAdapter interfaces:
 * onTrackSelected for taps and onCreateContextMenu for long presses. onClick serves every control
 * in the music bar.
 */
public class Audio243517 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuCreator {
	//region Private static variables
	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_PLAY_CACHED = 11;
	private static final int GROUP_DOWNLOAD_CACHE = 12;
	private static final int GROUP_CANCEL_CACHING = 13;
	private static final int GROUP_START_PLAYBACK = 14;
	private static final int GROUP_START_PLAY_CACHED = 15;
	private static final int GROUP_PAUSE_PLAYBACK = 16;
	private static final int GROUP_STOP_PLAYBACK = 17;
	private static final int GROUP_SEEK_ZERO = 18;
	private static final int GROUP_DELETE = 19;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen. It differs from
	 * the runtime permission codes 1 to 3, so onActivityResult can tell this result apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * These ids go to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills it on every show. The "getting" dialog is a progress spinner that also starts the
	 * metadata fetch, and the track info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	//endregion

	//region Private static methods
	private static String getEventName() {
		// Always evaluates to "audio_event". The callers discard the result.
		return "Audio".toLowerCase() + "_event";
	}
	//endregion

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance, which runs during a configuration
	 * change, and reset to false at the end of each onPause.
	 */
	private boolean retainingInstance;

	//region Activity identification
	@NonNull
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@NonNull
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243517_activity_title);
	}
	//endregion

	//region Navigation and startup configuration methods
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	@NonNull
	public String[] getParentClassNamesArray() {
		// The parent activities come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	//endregion

	//region Fields
	int accentColor = -1;
	/**
	 * A value of -1 means no ringtone request is pending. The request methods set both fields.
	 * They survive the trip to the settings screen and the permission dialog, and every path
	 * through the dialogs, onActivityResult and onRequestPermissionsResult resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Overwritten in each onStart from PodcastPreferences. The initial STREAM value only holds
	 * until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBinding is raised before bindService so a repeated onStart cannot bind twice while a
	 * connection is pending. serviceBound becomes true only in onServiceConnected. onStop clears
	 * both flags, but only if the service had connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private String statusText;
	private int toolbarColor;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. Task callbacks
	 * use it to move dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheService;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the display rotation read in onCreate, and -1 until then or when no display is
	 * returned.
	 */
	private int screenRotation = -1;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	// Flags used during configuration changes (saved)
	private boolean playlistExpandable;
	/**
	 * These four flags go into the saved-instance bundle, so a rotation keeps the playlist mode
	 * and any pending refresh animation. startProgressWhenReady records a spinner request made
	 * before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistLoadPending;
	private MenuItem refreshMenuItem;

	// Track info resources
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the track info dialog's content. showTrackInfo and showTrackTags
	 * fill them, onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across
	 * recreation so the dialog can be rebuilt after a rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose metadata is being fetched. It is non-null from the context-menu choice until
	 * a show method or a cancel clears it, and it is saved as a Parcelable so a fetch can restart
	 * after recreation.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against an item uri in isNewTrackInfo. It is restored from and saved to the bundle
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	//endregion

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef. The cast assumes the binder came
			// from AudioService, which only this connection's bind intents target.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the seek bar reflects the
			// service's state as found. playTrackAt calls it again when a track is started.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service playlist object so that the playlist checks in the UI succeed.
						playlist = servicePlaylist;
						// Clearing playbackFlags and autoplay whenever the playlist is adopted or
						// handed over means a fresh bind never resumes playback by itself.
						audioService.playbackFlags = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playbackFlags = 0;
					audioService.setAutoPlay(false);
				}
				if (playlistLoadPending) {
					playTrackAt(0);
					playlistLoadPending = false;
				}
			}
			// The indicators use the modes saved in preferences rather than the service's modes,
			// so the persisted choice wins after a reconnect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy, so code
			// that tests audioService != null can still reach the old object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache connection opens the cache data file for this screen and then starts
			// CacheSyncTask. The task therefore runs only once the cache service exists, and
			// onStop cancels it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio243517_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243517.this;
			// The activity is passed through a field, not the constructor. It must be set before
			// execute because doInBackground reads it at once.
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	//region Timer that blinks the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied. Starting from false, the first tick hides
				// the text and the second shows it.
				blinkVisible = (!blinkVisible);
			}
		}
	});
	//endregion

	//region Timer that updates the progress bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop. updateSeekBar starts it again when playback
			// resumes.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position. The label then shows
					// "0:00" instead of formatting the value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	//endregion

	//region Helper methods
	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as the -1 an adapter reports for a row that is no longer bound,
		// are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(@NonNull final ContextMenu menu, final int position) {
		// Each entry carries the action as its group id and the playlist position as its item id.
		// onContextItemSelected reads both back, so the position needs no separate storage.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// When the item is null, the header falls back to a generic title and the Track
				// info entry is left out.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that hasTelephony accepts. Notification
			// and alarm entries depend only on their flags.
			if (canSetRingtone && hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(GROUP_DOWNLOAD_PLAY_CACHED, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_queue_download);
			menu.add(GROUP_CANCEL_CACHING, position, 0, R.string.audio_context_menu_remove_from_queue);
			menu.add(GROUP_START_PLAYBACK, position, 0, R.string.audio_context_menu_stream);
			menu.add(GROUP_START_PLAY_CACHED, position, 0, R.string.audio_context_menu_play);
			menu.add(GROUP_PAUSE_PLAYBACK, position, 0, R.string.audio_context_menu_pause);
			menu.add(GROUP_STOP_PLAYBACK, position, 0, R.string.audio_context_menu_stop);
			menu.add(GROUP_SEEK_ZERO, position, 0, R.string.audio_context_menu_rewind);
			menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
		}
	}

	/**
	 * Maps the three RingtoneManager type constants to user-facing labels for messages. Any other
	 * value throws, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is recorded even when the view cannot be found. It is saved in the bundle and
		// compared against the "no track" string by the service receiver.
		statusText = title;
		if (trackTitleView == null) {
			// The view is looked up lazily and cached. playTrackAt and onStop reset the cache to
			// null, and updateSeekBar uses that null as its cue to write the now-playing title.
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(@NonNull final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTimeText(@NonNull final String time) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	@NonNull
	private String describeItem(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);

				text = title;

				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * First stage of the ringtone flow on devices that require write-settings access. The pending
	 * request is stored, and OK opens the system screen for this package. The result returns to
	 * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which moves on to the storage
	 * check. Cancel, the negative button or dismissing the dialog drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TalsaBex.TalsaBex"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Second stage of the ringtone flow. Without storage permission, it either explains and then
	 * asks, or asks directly, and onRequestPermissionsResult finishes the job. With the permission
	 * already granted, it sets the sound right away and clears the pending request itself, since
	 * no callback will follow.
	 */
	private void requestStoragePermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter because the
										// listener runs later. The value is the same unless
										// another request replaced it in between.
										ActivityCompat.requestPermissions(Audio243517.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Only the codes 1 to 3 lead to an action. Any other code just clears the pending
			// state.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid item, not a
	 * live stream, and telephony present for the ringtone type. Each failure ends in a toast. On
	 * success, the item, the playlist folder and the type go to SetRingtoneService, which reports
	 * back by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(final int itemIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// isValidIndex guards getItem, so a stale pendingItemIndex produces the "could not
				// get item" toast rather than a lookup with a bad index.
				final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) there is no runtime write-settings check, so the answer defaults to
		// true and the flow goes straight to the storage permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only an explicit
		// PHONE_TYPE_NONE, such as on a Wi-Fi-only device, counts as absent.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// True if the audio file of the given cached item exists on disk
	private boolean isCachedFilePresent(final String uri) {
		// Returns false when the cache service is not bound or the uri is empty. Otherwise it asks
		// the service for the file path and checks that the file exists.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The persisted "PLAYLIST_MODE" value defaults to SEQUENTIAL. valueOf either returns a
	 * constant or throws on an unknown name, so the playlist and service fallbacks below are
	 * reached only if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton image = findViewById(R.id.indicator_shuffle);
		// SHUFFLE only tints the current drawable. Any other mode falls to the SEQUENTIAL label,
		// which also resets the drawable and applies the inactive tint.
		if (image != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * indicator, persists the mode and shows an optional toast. When both references point at one
	 * shuffled object, hasSameOrder prevents a second shuffle, so the service keeps the order the
	 * list shows.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, @Nullable final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null){
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call straight after this
				// already reads the new value.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Mirrors getShuffleMode, using key "REPEAT_MODE" with OFF as its default. The same rule
	 * applies: the fallbacks run only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			// ONE_TRACK and ALL_TRACKS use the active tint with their own icons. Any other value
			// falls to OFF, with the plain repeat icon and the inactive tint.
			switch (repeatMode) {
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode before the local playlist. When the service holds another
	 * playlist, that playlist changes too.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, @Nullable final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getSharedPreferences("com.TalsaBex.TalsaBex.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * allowed. The answer arrives as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
		// Load the previously expanded playlist
		final Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.LOAD",
				null, this, Audio243517_PlaylistManager.class);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
				"Audio243517_playlist.json");
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. The descriptor
	 * built here is handed over through the manager's static current playlist, not the intent, so
	 * it must be set before startService. The manager is asked to save after expanding and answers
	 * with PLAYLIST_EXPANDED or ERROR, which stop the spinner.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio243517_PlaylistManager.class);
		// Add playlist data
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio243517/playlist_722271_591227_243517";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The current shuffle and repeat modes go into the descriptor, so the expanded list starts
		// with the user's saved choices.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio243517_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243517_track_files);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243517_track_titles);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243517_track_descriptions);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243517_track_types);
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
				"Audio243517_playlist.json");
		intent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The item is read from the adapter, so adapter positions must equal playlist indices. Nothing
	 * happens until the service is bound. The playlist is then handed over, autoplay is cleared,
	 * and a play intent with the index starts the track. A bind follows if the service is not yet
	 * connected.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playbackFlags = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view lets the next updateSeekBar write the now-playing
			// text, because it only sets the title when this reference is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing and holds this playlist. Otherwise play is
	 * shown, for example while another screen's playlist is playing.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// Maybe hide play and show pause
		final boolean isCurrent = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewTrackInfo(final String string) {
		return ((string != null) && (!string.equals(lastBadHtml)));
	}

	// Show a toast with the given text
	private void showToast(final String text){
		// One Toast object is reused, so quick successive messages replace its text instead of
		// queueing behind each other.
		if ((text != null) && (text.length() > 0)) {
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
	 * Records the first fully visible row, using 0 when none is fully visible, together with the
	 * player state and current track, in this activity's private preferences. refreshPlaylistView
	 * later scrolls back to "listIndex".
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION){
				index = 0;
			}

			// Save the list position
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist(){
		// Save the playlist
		final Intent saveIntent = new Intent("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.action.SAVE",
				null, this, Audio243517_PlaylistManager.class);
		saveIntent.putExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.FILENAME",
				"Audio243517_playlist.json");
		Audio243517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its play state.
	 * Prev/next routing, seek enabling and the service receiver all use this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands a newly loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list isEqualTo this screen's previous list, the index mapping
				// is skipped. The state is still copied and the new list still installed.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different playlist is active in the service; leave it alone.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item still matches what the
					// service is actually playing. A -1 index or a mismatch forces a search of the
					// new list.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Without a service playlist, the new list is installed directly, with no index
			// mapping or state copy.
			audioService.setPlaylist(newPlaylist);
			audioService.playbackFlags = 0;
		}
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and the which argument tells them apart. The cancel
		// listener covers back presses and taps outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	//endregion

	//region Activity lifecycle event handlers
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control bar and wires the buttons before restoring saved state. Then it
		// picks a playlist path. If the manager is idle, an expandable list is loaded from its
		// saved file and a fixed list is built synchronously from resources. If the manager is
		// busy, its broadcast will deliver the list later.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243517_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID tells the stub not to override the id of the inflated layout's root.
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (inflated == null) {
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

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Create layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		final boolean fromUser;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch or dialog was active before recreation. It makes the
			// load below accept a saved list of any age.
			fromUser = (gettingTrackItem != null) || showingTrackInfo;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fromUser = false;
		}
		playlistLoadPending = false;

		if (!Audio243517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243517_track_types, R.array.Audio243517_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old is reused. While
				// track info is involved, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !fromUser) ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio243517/playlist_722271_591227_243517";
				// Playlists that need no expanding are built from the four resource arrays on the
				// spot, with the persisted modes, and shown at once without the manager.
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio243517_track_files, R.array.Audio243517_track_titles,
						R.array.Audio243517_track_descriptions, R.array.Audio243517_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// With saved state, the restored flags already hold. Without it, they are computed
			// here so the refresh action appears for expandable lists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio243517_track_types, R.array.Audio243517_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio243517_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 means no accent color from the toolbar swatch, so the tints are derived from the
		// toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String permissions[],
										   @NonNull final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result array is empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset after every code, including those passed to super, so no stale request survives a
		// permission prompt.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode,
									final Intent data) {
		// resultCode is not consulted. Write access is checked again, and if it was granted with a
		// request pending, the flow moves on to the storage permission step.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
						requestStoragePermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	@Nullable
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause, so returning to the screen or recreating it
		// restores the scroll.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is read on every start, so a preference change takes effect the
		// next time the screen becomes visible.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the AudioService
		if (!serviceBound && !serviceBinding) {
			// The cache service is bound in the same block, so it is bound only when the playback
			// service is neither bound nor binding.
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.TalsaBex.TalsaBex.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered when its field is null and unregistered and nulled in
		// onStop, so registrations pair one to one with start/stop cycles.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the connection completes, audioService may still be null and the seek bar is then
		// disabled. onServiceConnected calls this again once the service is available.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding. A second write could then race with the manager's own.
		if (playlistExpandable && (!Audio243517_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// Cancels the sync task before unbinding, so it stops looping over a cache service that is
		// about to go away.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		//	Clear references that were found using findViewById()
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the fetch keeps its listener from posting dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		//	Clear references that were found or derived from audioService.
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. The manager's last status decides
		// between a new expansion and reloading a saved list up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Audio243517_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The active tint comes from the parameter, or from the toolbar theme's text color when the
	 * parameter is -1. The inactive tint is derived from the active one. Shuffle and repeat start
	 * in the inactive tint, and updateShuffleIndicator and updateRepeatIndicator recolor them
	 * later by mode.
	 */
	private void applyToolbarTheme(final int toolbarAccentColor) {
		if (toolbarAccentColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = toolbarAccentColor;
		}
		inactiveTint = activeTint;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}

		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarAccentColor) {
		// -1 means no swatch color. The bar background is then left alone, but the tints are still
		// reapplied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// Update the color of the music controls to match the swatch color.
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarAccentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable playlists. A spinner requested before this
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Marks the radio item that matches the persisted mode each time the menu opens,
				// so it tracks changes made through the indicator buttons.
				final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem toggle = shuffleMenu.findItem(id);
				if (toggle != null) {
					toggle.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				final MenuItem toggle = repeatMenu.findItem(id);
				if (toggle != null) {
					toggle.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Entries that leave result false, including the shuffle entries, also go to
		// super.onOptionsItemSelected.
		boolean result;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.share: {
				// The share text is chosen in order: the service's now-playing text unless it is
				// empty or the "no track" string, plus the uri of a remote item; then the
				// playlist's current item; and finally the app name.
				String textToShare = "";
				if ((audioService != null) && audioService.hasTrack()) {
					final String track_title = audioService.getNowPlayingText();
					if ((track_title != null) && (track_title.length() > 0) &&
							(!track_title.equals(getString(R.string.no_track)))) {
						textToShare = getString(R.string.listening_to, track_title);
					}
					final AudioItem item_ = audioService.getCurrentItem();
					if ((item_ != null) && item_.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += item_.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					final AudioItem item_ = playlist.getCurrentItem();
					textToShare = describeItem(item_);
				}
				if (textToShare.length() == 0) {
					// Get a short-hand name for this app
					textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding so the rebuilt list can scroll
				// back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			default:
				result = false;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(@NonNull final MenuItem item) {
		boolean result;
		// The item id is the playlist position that onCreateContextMenu stored, and -1 is passed
		// on to super.
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_RINGTONE:
					if (canSetRingtone) {
						// Each sound type checks write-settings access first. Without it, the
						// request detours through the system screen and then resumes at the
						// storage permission step in onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case GROUP_SET_NOTIFICATION_SOUND:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case GROUP_SET_ALARM_SOUND:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				case GROUP_SHARE:
					if (canShare) {
						final Intent shareIntent;
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String textToShare = describeItem(item1);
								if (textToShare.length() == 0) {
									// Get a short-hand name for this app
									textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.source.isLiveStream();
							// Storing the item and showing the progress dialog is enough to start
							// the fetch, because onPrepareDialog for that dialog launches the
							// task.
							gettingTrackItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_DOWNLOAD_PLAY_CACHED:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						// Only downloadable items that are not live streams are cached. A bound
						// cache service is called directly, and otherwise a DOWNLOAD intent starts
						// the service with the same uri and autoplay choice.
						if ((item1 != null) && item1.isDownloadable() && (!item1.source.isLiveStream())) {
							// Download the item and play it when ready
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item1.uri, false, true);
							} else {
								final Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item1.uri);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_DOWNLOAD_CACHE:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if ((item1 != null) && item1.isDownloadable() && (!item1.source.isLiveStream())) {
							// Download audio to the local cache
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item1.uri, false, false);
							} else {
								final Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item1.uri);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_CANCEL_CACHING:
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				case GROUP_START_PLAYBACK:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_START_PLAY_CACHED:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE_PLAYBACK:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playbackFlags = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_STOP_PLAYBACK:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playbackFlags = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_SEEK_ZERO:
					if ((audioService != null) && (playlist != null)) {
						boolean update = false;
						// For the current track, the service seeks to 0 and the cached position is
						// reset. For any other row, only the cached position is reset. The list
						// then redraws to show the change.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playbackFlags = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setValue(playlist.getUri(index), 0);
							}
							update = true;
						} else if (audioCacheService != null) {
							audioCacheService.setValue(playlist.getUri(index), 0);
							update = true;
						}
						if (update) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item1.uri);
							} else {
								final Intent intent = new Intent("com.TalsaBex.TalsaBex.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TalsaBex.TalsaBex.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's answer directly and skip the result assignment
					// below.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view when it exists. Otherwise the request is remembered,
	 * and onCreateOptionsMenu starts the spinner when the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, which keeps the
	 * existing RecyclerView adapter. It then scrolls to the row saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio243517));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last visible track
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (playlistLoadPending && (playlist != null) && (audioService != null)) {
				final boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
				// Starts the first track only if the service is stopped, or paused on a different
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					playTrackAt(0);
				}
				playlistLoadPending = false;
			}
		}
	}

	@Override
	public void onClick(@Nullable final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and plays its current index,
					// or 0 without a playlist. It restarts this screen's list even when another
					// list was paused.
					audioService.setPlaylist(playlist);
					audioService.playbackFlags = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.TalsaBex.TalsaBex.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves to the previous track itself.
				// Otherwise only the local cursor moves and the rows redraw, with no playback.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes and confirms the new state with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Seeking is enabled only while the service holds this playlist. The bar's max is the
			// track duration, so progress values are positions on the same scale.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Update the track title and duration.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Restarts the one-second progress loop while playing. The loop ends by itself
					// once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist. The label follows the drag in either case.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	//endregion

	//region Track description dialog

	// Show a track info dialog for the given stream metadata.
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task and item are cleared on the caller's thread. The dialog work is posted to the
		// main handler because task listeners may not run there.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, it appears below the item title
						// after a blank line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
									metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero onlineStatus selects the "online" text. Listener counts and
						// bitrate follow, one per line.
						trackInfoShoutcast = ((metadata.onlineStatus != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Fallback when no tags can be read. Only the item's own title and description are shown.
	 */
	private void showTrackInfo(final AudioItem item) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewTrackInfo(item.uri);
			}
		});
	}

	/**
	 * Used for files and assets. Album, artist and year come from the retrieved tags.
	 */
	private void showTrackTags(final AudioItem item, final TrackMetadata retriever) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				trackInfoTitle = item.title;
				trackInfoAlbum = retriever.getAlbum();
				trackInfoArtist = retriever.getArtist();
				trackInfoYear = retriever.getYear();
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewTrackInfo(item.uri);
			}
		});
	}

	@Override
	@UiThread
	protected Dialog onCreateDialog(final int id) {
		// The track info view is kept in trackInfoView so onPrepareDialog can fill it. The OK
		// button and cancelling both clear showingTrackInfo so a rotation will not reopen the
		// dialog.
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and forgets the item, so a late
				// result is not shown.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	@UiThread
	protected void onPrepareDialog(final int id, @NonNull final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown together only when that section's
		// text is non-empty, and hidden together otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView title = trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore position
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
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the spinner starts the fetch. Live streams use MetadataFetchTask on the
			// uri, assets use AssetMetadataTask on a file descriptor, and anything else uses
			// FileTrackInfoTask. With no item, as can happen after recreation, the spinner is
			// dismissed.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						gettingTrackItem = item;

						final TrackInfoTask.Listener listener
								= new TrackInfoTask.Listener() {
							public void onTaskStarted() {}

							@Override
							public void onTrackInfo(@NonNull final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							public void onTaskFinished(@Nullable final Throwable throwable) {}
						};

						final MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = item;

					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTaskStarted() {}

						@Override
						public void onTrackInfo(@NonNull final TrackMetadata metadataRetriever) {
							showTrackTags(item, metadataRetriever);
						}

						public void onTaskFinished(@Nullable final Throwable throwable) {}
					};

					if (item.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;

						try {
							final String assetFileName = item.uri;
							final String assetFolder = (playlist != null) ? playlist.folder : null;
							// The playlist folder, when set, prefixes the asset path. For example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							final String fileName = ((assetFolder != null) && (!"".equals(assetFolder)))
									? assetFolder + "/" + assetFileName : assetFileName;
							task.execute(getAssets().openFd(fileName));
						} catch (final IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the dialog falls back to the item's
							// own title and description.
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item);
									}
								});
							}
						}
					} else {
						final FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	//endregion

	//region Broadcast receivers
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, @NonNull final Intent intent) {
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalsaBex.TalsaBex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace this screen's playlist, keep
	 * the persisted modes, sync the service, redraw and update the indicators. NOT_LOADED starts
	 * an expansion, and an expanding error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, @NonNull final Intent intent)	{
			final String action = intent.getAction();
			if ("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so the comparison uses the list the
				// service was sharing with this screen.
				final boolean updateRequired = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				final Playlist playlist1 = Audio243517_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;

					// The loaded list's modes are overwritten with the persisted ones, so the
					// user's current choice wins over what was saved with the file.
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the list back through the manager now that it carries the current
					// modes.
					savePlaylist();

					// Update playlist of the current AudioService
					if (updateRequired) {
						audioService.setPlaylist(playlist);
						audioService.playbackFlags = 0;
					}
					updateSeekBar();
					// If the service holds this playlist and is paused, blinking resumes for the
					// newly installed list.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//  expand the playlist
				expandPlaylist();
			} else if ("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateRequired = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist playlist1 = Audio243517_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;

					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update playlist of the current AudioService
					if (updateRequired) {
						audioService.setPlaylist(playlist);
						audioService.playbackFlags = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner always stops
				// after an expansion.
				stopRefreshAnimation();
			} else if ("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TalsaBex.TalsaBex.Audio243517.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.TalsaBex.TalsaBex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, @NonNull final Intent intent)	{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, @NonNull final Intent intent)	{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service holds another playlist, so this screen only
			// reflects its own list.
			if (isPlayingCurrentPlaylist()) {
				if ("com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED".equals(action)) {
					final String state_name = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.STATE");
					intent.getIntExtra("com.TalsaBex.TalsaBex.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlayerState.valueOf(state_name)) {
						// Preparing resets the time to 0:00, shows pause and stops blinking before
						// the new track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it shows the "no track" message,
							// which is kept.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								// Do not remove "No current track" message
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Update colors on the screen
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.TalsaBex.TalsaBex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes the "no track" string. Non-empty text that
					// arrives while the service is stopped is cleared instead, unless "no track"
					// is already shown.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// Clear the message if the service is stopped
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlayerState.Stopped) {
								if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
									// Do not remove "No current track" message
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.TalsaBex.TalsaBex.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	//endregion

	// Brings the cache states of the playlist items in line with the player state
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by the cache connection before execute. The background thread reads the activity's
		 * playlist and services through it.
		 */
		Audio243517 activity;

		@Override
		protected final Boolean doInBackground(final Object[] nothing) {
			boolean changed;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				final boolean canKeepOffline = CacheSettings.isCacheEnabled();
				final boolean canAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// service item. Every match below is also gated on serviceHasPlaylist.
					final AudioItem serviceItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean matchesItem = item.isSameAs(serviceItem);

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Unpin any items that are pinned but not available offline
								if (cacheItem.cached && !(canKeepOffline && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								if (canAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.source.isLiveStream())) {
										activity.audioCacheService.enqueueDownload(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										!(serviceHasPlaylist && matchesItem)) {
									// The cached item thinks it is playing but the service is not playing it.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state is written from the service last, so it
							// overrides the STOPPED correction above.
							if (serviceHasPlaylist && matchesItem) {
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
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// Unpin any items that are pinned but not available offline
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(canKeepOffline && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
			// Do nothing: silently return without updating.
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The rows are redrawn only when the task ran to completion and changed something.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
