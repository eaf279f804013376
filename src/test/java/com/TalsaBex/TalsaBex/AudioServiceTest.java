/*
 * Tests AudioService through its start intents. setUp creates the service, registers and binds its
 * binder, and hands it a playlist built from the resource arrays. send delivers one action to
 * onStartCommand and idles the main looper. Assertions read the broadcasts recorded since that
 * send, the service's state and the playlist's current index. ShadowMediaPlayer is told each of
 * the three sources' durations, which the tests use to tell tracks apart and to reach a track's
 * end by advancing the clock.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String B = "com.TalsaBex.TalsaBex.broadcast.";
	private static final String X = "com.TalsaBex.TalsaBex.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audioService;
	private AudioService created;
	private Playlist playlist;

	@Before
	public void bindAndHandOverScreenPlaylist() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("audio/Audio243455_1.wav");
		// Duration 1000 ms and no preparation delay for the asset track at index 0; 2000 and 3000
		// ms go to the sources at indices 1 and 2.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
		afd.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/Audio243455/track2.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/Audio243455"), new ShadowMediaPlayer.MediaInfo(3000, 0));

		// Created directly rather than through Host; onStartCommand is called on this object, so
		// the binding must resolve to it as well.
		created = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent("com.TalsaBex.TalsaBex.audio.action.START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
		// The binder is registered for this exact intent, so bindService connects without a
		// running system.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, AudioService.class), created.onBind(start));
		app.bindService(start, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		// Runs onServiceConnected, which sets audioService.
		idle();
		// Drops any start recorded so far, so the next started service that send reads is its own
		// intent.
		shadowOf(app).clearStartedServices();
		assertSame(created, audioService);
		// -1 is the position before any track is loaded.
		assertEquals(-1, audioService.getPosition());

		playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio243455_track_files,
			R.array.Audio243455_track_titles, R.array.Audio243455_track_descriptions, R.array.Audio243455_track_types).build();
		audioService.setPlaylist(playlist);
		assertTrue(audioService.isStopped());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action, int trackIndex) {
		// Cleared first, so indexes into sent() count from this command's broadcasts.
		shadowOf(app).clearBroadcastIntents();
		app.startService(new Intent(action, null, app, audioService.getClass()).putExtra(X + "TRACK_INDEX", trackIndex));
		// startService only records the intent, so it is taken back and handed to created with
		// start id 1.
		created.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Idling runs the player's prepared and completion callbacks and delivers the broadcasts.
		idle();
	}

	private List<Intent> sent() {
		return shadowOf(app).getBroadcastIntents();
	}

	private void assertPlaying(int index) {
		assertEquals(AudioService.PlayerState.Playing, audioService.getState());
		assertEquals(index, playlist.getCurrentIndex());
		assertSame(playlist.getItem(index), audioService.getCurrentItem());
		// The playlist mirrors the service's state, so both must say Playing.
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
	}

	@Test
	public void playsPausesSeeksAndStopsWithItsBroadcasts() {
		send(audioService.getPlayAction(), 0);
		assertPlaying(0);
		assertTrue(audioService.hasTrack());
		assertFalse(audioService.isStreaming());
		assertEquals(1000, audioService.getDuration());
		// After play the broadcasts come in this order: text, track change, Preparing, then
		// Playing.
		assertEquals(B + "NOW_PLAYING_TEXT_CHANGED", sent().get(0).getAction());
		assertEquals("Track 1", sent().get(0).getStringExtra(X + "NOW_PLAYING_TEXT"));
		assertEquals(B + "TRACK_CHANGED", sent().get(1).getAction());
		assertEquals("Preparing", sent().get(2).getStringExtra(X + "STATE"));
		Intent playing = sent().get(3);
		assertEquals(B + "STATE_CHANGED", playing.getAction());
		assertEquals("Playing", playing.getStringExtra(X + "STATE"));
		assertEquals(0, playing.getIntExtra(X + "PLAYER_TYPE", -1));
		assertTrue(playlist.getItem(0).isSameAs(playing.getParcelableExtra(X + "CURRENT_ITEM")));

		send(audioService.getPauseAction(), 0);
		assertTrue(audioService.isPaused());
		assertEquals("Paused", sent().get(0).getStringExtra(X + "STATE"));

		audioService.seekTo(400);
		idle();
		assertEquals(400, audioService.getPosition());
		// seekTo does not clear sent(), so index 0 is still the Paused broadcast and index 1 is
		// the seek.
		assertEquals(400, sent().get(1).getIntExtra(X + "SEEK_POSITION", 0));

		send(audioService.getPlayAction(), 0);
		assertPlaying(0);
		assertEquals(400, audioService.getPosition());
		// Resuming the same paused track sends only the state change and no new track or text
		// broadcasts.
		assertEquals(1, sent().size());

		send(audioService.getPlayAction(), 1);
		assertPlaying(1);
		// Index 1 is an HTTP source, so it counts as streaming; its 2000 ms duration shows that
		// the player switched sources.
		assertTrue(audioService.isStreaming());
		assertEquals(2000, audioService.getDuration());

		send(audioService.getStopAction(), 0);
		assertTrue(audioService.isStopped());
		assertFalse(audioService.hasTrack());
		// Stop unloads the track, which returns the position to -1.
		assertEquals(-1, audioService.getPosition());
		assertEquals("Stopped", sent().get(0).getStringExtra(X + "STATE"));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
		send(audioService.getPlayAction(), 2);
		// Before any repeat mode is set, next on the last track stays on it.
		send(audioService.getNextAction(), 0);
		assertPlaying(2);
		audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		send(audioService.getNextAction(), 0);
		assertPlaying(0);
		send(audioService.getPreviousAction(), 0);
		assertPlaying(2);
		audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps next on the current track, yet previous still steps back from 2 to 1.
		send(audioService.getNextAction(), 0);
		assertPlaying(2);
		send(audioService.getPreviousAction(), 0);
		assertPlaying(1);
		audioService.setRepeatMode(Playlist.RepeatMode.OFF);
		send(audioService.getPreviousAction(), 0);
		// With repeat off, previous goes from 1 to 0 and then stays at 0.
		send(audioService.getPreviousAction(), 0);
		assertPlaying(0);
	}

	@Test
	public void theEndOfATrackReplaysWrapsOrStopsByRepeatMode() {
		audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(audioService.getPlayAction(), 2);
		// 3000 ms covers track 2's full duration, so its end is reached and ONE_TRACK restarts it
		// at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertPlaying(2);
		assertEquals(0, audioService.getPosition());

		audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Another 3000 ms ends track 2 again, and ALL_TRACKS wraps it to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertPlaying(0);

		audioService.setRepeatMode(Playlist.RepeatMode.OFF);
		send(audioService.getPlayAction(), 2);
		// With repeat off, the end of the last track stops playback but leaves the index at 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(audioService.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		send(audioService.getPlayAction(), 0);
		// After 1000 ms track 0 has ended with no playlist set, and the service stops.
		audioService.setPlaylist(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(audioService.isStopped());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		// No media info was added for this source, so the player cannot open it.
		playlist.getItem(1).uri = "http://media.example.com/missing.mp3";
		send(audioService.getPlayAction(), 1);
		assertTrue(audioService.isStopped());
		Intent error = sent().get(sent().size() - 1);
		assertEquals(B + "ERROR", error.getAction());
		// The message names the item by its title, Track 2 for index 1.
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").startsWith("Cannot play Track 2"));
	}
}
