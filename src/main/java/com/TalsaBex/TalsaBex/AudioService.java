/*
 * Plays one MediaPlayer at a time for the playlist a bound screen hands over. Control arrives as
 * start commands (play, pause, stop, next, previous), as cache broadcasts naming a downloaded
 * file, and as direct calls on the bound instance. Every new play tears down the old player,
 * builds a fresh one and waits for onPrepared. State, title, track and errors go out as
 * broadcasts, and each state is also copied into the playlist's playerState; onCompletion advances
 * the playlist according to its repeat mode.
 */
package com.TalsaBex.TalsaBex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of the playlist a screen hands over with setPlaylist, answering the play,
 * pause, stop, next and previous actions, and broadcasts its state, text, position and errors.
 * A track the cache reports downloaded with AUTOPLAY plays from its local file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from creating a player until onPrepared; Stopped also follows errors and
	 * failed opens.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_START = "com.TalsaBex.TalsaBex.audio.action.START";
	private static final String ACTION_PLAY = "com.TalsaBex.TalsaBex.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.TalsaBex.TalsaBex.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.TalsaBex.TalsaBex.audio.action.STOP";
	private static final String ACTION_NEXT = "com.TalsaBex.TalsaBex.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.TalsaBex.TalsaBex.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.TalsaBex.TalsaBex.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.TalsaBex.TalsaBex.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.TalsaBex.TalsaBex.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.TalsaBex.TalsaBex.extra.CURRENT_ITEM";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.TalsaBex.TalsaBex.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.TalsaBex.TalsaBex.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.TalsaBex.TalsaBex.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.TalsaBex.TalsaBex.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.TalsaBex.TalsaBex.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.TalsaBex.TalsaBex.extra.AUTOPLAY";
	private static final String BROADCAST_CACHE_DOWNLOADED = "com.TalsaBex.TalsaBex.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_CACHE_ALREADY_IN_CACHE = "com.TalsaBex.TalsaBex.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATE_CHANGED = "com.TalsaBex.TalsaBex.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TalsaBex.TalsaBex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.TalsaBex.TalsaBex.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.TalsaBex.TalsaBex.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.TalsaBex.TalsaBex.broadcast.ERROR";

	/** Callers reset it to 0 with every handover; the track to play travels in TRACK_INDEX. */
	public int playbackFlags;

	private Playlist playlist;
	private AudioItem currentItem;
	/** The cached file the current item plays from; null when it plays from its uri or asset. */
	private String localPath;
	private MediaPlayer player;
	/**
	 * True from onPrepared until release; guards every call that needs a ready player, such as
	 * position and seek.
	 */
	private boolean prepared;
	private boolean autoPlay;
	/**
	 * -1 until onPrepared reads it, and reset by release.
	 */
	private int duration = -1;
	/**
	 * Taken from the play action and echoed in every state broadcast; a missing extra keeps the
	 * last value.
	 */
	private int playerType;
	private String nowPlayingText = "";
	private PlayerState state = PlayerState.Stopped;

	/** Plays a playlist item from its cached file once the cache has it, when asked to play it. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Without AUTOPLAY the broadcast is ignored, so a finished background download does
			// not replace the current track.
			if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && (playlist != null)) {
				// The uri is matched back to a playlist index; a uri this playlist lacks gives a
				// negative index and nothing plays.
				final int index = playlist.indexOf(intent.getStringExtra(EXTRA_FROM_URI));
				if (index >= 0) {
					play(index, intent.getStringExtra(EXTRA_TO_PATH));
				}
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		final IntentFilter filter = new IntentFilter(BROADCAST_CACHE_DOWNLOADED);
		filter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered for the whole service lifetime; DOWNLOADED and ALREADY_IN_CACHE are handled
		// alike.
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder wraps this instance, which is how screens reach setPlaylist and the getters.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is treated as no action.
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A missing TRACK_INDEX gives -1, which play replaces with the current or first item.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && (playlist != null)) {
			if (ACTION_NEXT.equals(action)) {
				// The playlist moves its own current index; play then starts whatever it now
				// points at.
				playlist.next(Playlist.AdvanceReason.MANUAL);
			} else {
				playlist.previous();
			}
			play(playlist.getCurrentIndex());
		}
		// NOT_STICKY: a killed process does not bring the service back to resume playback.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Unregistering before release keeps a late cache broadcast from building a new player on
		// a service being destroyed.
		unregisterReceiver(cacheReceiver);
		release();
		super.onDestroy();
	}

	private void play(int index)
	{
		play(index, null);
	}

	/**
	 * Plays the item at index, else the list's current item, else the first, from localPath when
	 * given. The paused current track resumes, unless a local file is given.
	 */
	private void play(int index, String localPath)
	{
		if (playlist == null) {
			sendError("No playlist");
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Index -1 with current index 2 plays item 2; with no valid current index item 0 is
			// tried, and if getItem returns null for it, "No track" is sent.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			sendError("No track");
			return;
		}
		playlist.setCurrentIndex(index);
		// Only a paused, prepared player holding the same item resumes in place; a given local
		// file always rebuilds the player, so playback switches to the download.
		if ((localPath == null) && (state == PlayerState.Paused) && prepared && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}

		// Resets prepared and duration, so the getters report no track until the new player is
		// prepared.
		release();
		currentItem = item;
		this.localPath = localPath;
		setNowPlayingText(item.title);
		// TRACK_CHANGED goes out before Preparing, so receivers learn the new item before its
		// first state.
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (localPath != null) {
				player.setDataSource(localPath);
			} else if (item.isAsset()) {
				// Asset uris are relative to the playlist folder: folder "music" with uri "a.mp3"
				// opens "music/a.mp3"; an empty folder opens "a.mp3".
				final String path = ((playlist.folder == null) || playlist.folder.isEmpty()) ? item.uri : playlist.folder + "/" + item.uri;
				final AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd);
				} finally {
					// MediaPlayer takes its own hold on the descriptor during setDataSource, so it
					// can be closed right away.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation runs asynchronously so network sources do not block the calling thread;
			// playback starts in onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure while opening the source leaves the service Stopped with no player, and
			// the error names the track's title.
			release();
			setState(PlayerState.Stopped);
			sendError("Cannot play " + item.title + ": " + e.getMessage());
		}
	}

	private void pause()
	{
		// Does nothing unless playing; a player that is still Preparing is not paused.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		release();
		setState(PlayerState.Stopped);
	}

	private void release()
	{
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		duration = -1;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// MediaPlayer gives -1 when the length is unknown, as for live streams, which matches this
		// field's unknown value.
		duration = mp.getDuration();
		mp.start();
		setState(PlayerState.Playing);
	}

	/** ONE_TRACK replays, ALL_TRACKS wraps, OFF stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist == null) {
			stop();
			return;
		}
		// The index before advancing tells whether next() moved at all.
		final int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		// An unchanged index alone does not stop playback; under ONE_TRACK the same index is
		// expected and is played again, and only OFF ends here.
		if ((playlist.getCurrentIndex() == index) && (playlist.repeatMode == Playlist.RepeatMode.OFF)) {
			stop();
		} else {
			// The state is still Playing, not Paused, so play rebuilds the player even for the
			// same track.
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		sendError("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state so holders of the same object can read it without the
			// service.
			playlist.playerState = newState;
		}
		final Intent bc = newBroadcast(BROADCAST_STATE_CHANGED);
		bc.putExtra(EXTRA_STATE, newState.name());
		bc.putExtra(EXTRA_PLAYER_TYPE, playerType);
		if (currentItem != null) {
			// Left out before any track has been chosen.
			bc.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		}
		sendBroadcast(bc);
	}

	private void setNowPlayingText(String text)
	{
		// A null title is stored and broadcast as empty text.
		nowPlayingText = (text != null) ? text : "";
		final Intent bc = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		bc.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(bc);
	}

	private void sendError(String message)
	{
		final Intent bc = newBroadcast(BROADCAST_ERROR);
		bc.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(bc);
	}

	private static Intent newBroadcast(String action)
	{
		final Intent bc = new Intent(action);
		// Every broadcast here carries DEFAULT, so a receiver's filter must list that category to
		// match.
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		return bc;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps the very object; playback starts only from the play action. */
	public void setPlaylist(Playlist p)
	{
		// The same object is shared, so repeat mode set here changes the screen's playlist too,
		// and the other way round.
		playlist = p;
		if (p != null) {
			// The incoming playlist learns the current state at once.
			p.playerState = state;
		}
	}

	/** Callers always pass false: after a handover the service waits for the play action. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/** The current item plays from the network. */
	public boolean isStreaming()
	{
		// A cached local file counts as not streaming, even for an http item.
		return (state != PlayerState.Stopped) && (currentItem != null) && !currentItem.isAsset() && (localPath == null);
	}

	public boolean hasTrack()
	{
		// True only after onPrepared, so a Preparing player reports no track.
		return prepared;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** Milliseconds; -1 when no track is loaded. */
	public int getPosition()
	{
		// Requires prepared, because MediaPlayer has no position before preparation.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds; -1 when unknown. */
	public int getDuration()
	{
		return duration;
	}

	public void seekTo(int position)
	{
		if (prepared) {
			player.seekTo(position);
			// Announces the requested position, not where the player actually lands.
			final Intent bc = newBroadcast(BROADCAST_POSITION_CHANGED);
			bc.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(bc);
		}
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// OFF when no playlist has been handed over.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL when no playlist has been handed over.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		// Exposed so callers can build start intents that onStartCommand recognizes.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
