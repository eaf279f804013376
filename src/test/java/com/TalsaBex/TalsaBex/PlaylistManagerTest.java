/*
 * Runs Audio243455_PlaylistManager's intent handling synchronously by calling onHandleIntent on
 * fresh instances. It then checks the recorded broadcasts, the static current playlist and the
 * saved file. A local server, set as the HTTP proxy, answers every request with the same two-item
 * RSS feed and remembers the last requested URL. The first test chains expand, save, load, a stale
 * load and a cancelled load, and each step relies on the file and static playlist that the step
 * before left behind.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts use this prefix; extras use the shorter one below.
	 */
	private static final String P = "com.TalsaBex.TalsaBex.Audio243455.PlaylistManager.";
	private static final String X = "com.TalsaBex.TalsaBex.PlaylistManager.extra.";
	private static final String FILE = "Audio243455_playlist.json";
	/**
	 * Two episodes, and only the first has a description.
	 */
	private static final String FEED = "<rss><channel><item><title>Episode 1</title><description>One</description>"
		+ "<enclosure url=\"http://feeds.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
		+ "<item><title>Episode 2</title><enclosure url=\"http://feeds.example.com/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String requested;

	@Before
	public void startFeedServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line carries the absolute URL, so this holds the full
			// feed address.
			requested = exchange.getRequestURI().toString();
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// The body length is sent up front, so the client reads exactly the feed bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Plain HTTP to any host now goes to the local server, whatever host the feed URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopFeedServer() {
		// Cleared so that later tests reach their hosts directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private Audio243455_PlaylistManager handle(Audio243455_PlaylistManager manager, Intent intent) {
		// Runs on the calling thread, so broadcasts are already recorded when it returns and no
		// looper idling is needed.
		manager.onHandleIntent(intent);
		return manager;
	}

	private Audio243455_PlaylistManager newManager() {
		// A fresh instance per step; only the static current playlist and the saved file carry
		// over between steps.
		return Robolectric.buildService(Audio243455_PlaylistManager.class).create().get();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Intent load(long maxAge) {
		return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandsThePodcastRowSavesAndLoadsItBackThenReportsStaleAndCancelled() throws Exception {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.playlistId = "Audio243455/playlist";
		// A playlist with only an id is made current, and EXPAND then fills it from the resource
		// arrays and the feed.
		Audio243455_PlaylistManager.setCurrentPlaylist(base.build());

		handle(newManager(), new Intent(P + "action.EXPAND")
			.putExtra(X + "FILES_RES_ID", R.array.Audio243455_track_files)
			.putExtra(X + "TITLES_RES_ID", R.array.Audio243455_track_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio243455_track_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio243455_track_types)
			.putExtra(X + "FILENAME", FILE)
			.putExtra(X + "SAVE_AFTER_EXPANDING", true));
		// The feed was fetched from the URL named in the resource arrays.
		assertEquals("http://feeds.example.com/Audio243455.rss", requested);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("Audio243455/playlist", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio243455_PlaylistManager.getStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		Playlist expanded = Audio243455_PlaylistManager.getCurrentPlaylist();
		// Items 3 and 4 are the feed's two episodes, in feed order, after the resource rows.
		assertEquals(5, expanded.size());
		assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).source);
		assertEquals("http://feeds.example.com/e1.mp3", expanded.getItem(3).uri);
		assertEquals("Episode 1", expanded.getItem(3).title);
		assertEquals(AudioItem.TrackType.FILE, expanded.getItem(4).source);
		// Episode 2 has no description in FEED, so this text does not come from the feed.
		assertEquals("Podcast episodes", expanded.getItem(4).description);

		// One day of allowed age; the file was just written, so it loads.
		handle(newManager(), load(86400000L));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio243455_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		// A new object, but equal in content and order, with the saved timestamp kept.
		assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
		assertEquals(expanded.timestamp, loaded.timestamp);

		// Makes sure the file is older than the 1 ms allowed next.
		Thread.sleep(5);
		handle(newManager(), load(1));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));

		Audio243455_PlaylistManager cancelled = newManager();
		// CANCEL goes through onStartCommand, not onHandleIntent, and the next load on this
		// instance reports CANCELLED_LOADING instead of loading.
		cancelled.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		handle(cancelled, load(0));
		assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
	}

	@Test
	public void aMissingFileIsNotFound() {
		// A fresh test environment has no saved playlist file.
		handle(newManager(), load(0));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));
	}
}
