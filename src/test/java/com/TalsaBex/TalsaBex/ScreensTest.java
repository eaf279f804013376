/*
 * Runs every test once per listed screen, and open prepares each run before the activity exists.
 * It redirects java.io.tmpdir, starts a local HTTP server that every plain http request reaches
 * through the proxy properties, and registers a duration for each row's source with
 * ShadowMediaPlayer. It then builds the screen and waits until its rows are shown. The requests
 * list records every path the server saw, so tests count fetches by suffix. close undoes the
 * system properties and stops the server, because these settings are process-wide and would
 * otherwise leak into the next run.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives each screen as a user does: Host plays the system's part for its services, MediaPlayer's shadow the
 * device's, and a local server (behind the JVM's proxy setting) the hosts of its remote rows. What a screen
 * holds (remote rows, a stream, a file) comes from its track arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each parameter is a screen name such as "Audio243455". It serves both as the prefix of the
	 * screen's resource names and as the activity's simple class name, and "{0}" labels each run
	 * with it.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String id : new String[] {"243455", "243492", "243495", "243497", "243511", "243513", "243517", "243519",
				"243522", "243527", "243529", "243532", "243533", "243538", "243641"})
			screens.add(new Object[] {"Audio" + id});
		return screens;
	}

	/**
	 * A one-item feed, so every podcast row is expected to expand to "Episode 1", whose enclosure
	 * URL open registers with the media shadow.
	 */
	private static final String FEED = "<rss><channel><item><title>Episode 1</title><description>One</description>"
		+ "<enclosure url=\"http://feeds.example.com/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
	/**
	 * Returned for every path ending neither in .mp3 nor in .rss; the stream info check expects
	 * its numbers and its "Artist - Song" text in the dialog.
	 */
	private static final String STATUS = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server's handler adds from its own threads while the test thread reads, hence a
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private String[] files, titles, descriptions, types;
	private List<String> rows;
	/**
	 * The original java.io.tmpdir, kept so that close can restore it.
	 */
	private String tmpDir;
	private HttpServer server;
	private Host host;
	private ActivityController<? extends Activity> controller;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	/**
	 * Resolves an array by name at run time, for example "Audio243455" + "_track_files", so one
	 * test class serves every screen.
	 */
	private String[] array(String name) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + name, "array", app.getPackageName()));
	}

	/**
	 * First row of this type, or -1; tests use -1 to skip the checks that need such a row.
	 */
	private int row(String type) {
		return Arrays.asList(types).indexOf(type);
	}

	@Before
	@SuppressWarnings("unchecked")
	public void open() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		// File.createTempFile uses this property, so temporary files made during the run land in
		// the app's cache directory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port, and binding to the loopback address keeps the
		// server local.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			boolean audio = path.endsWith(".mp3");
			// An .mp3 gets 20000 zero bytes as audio/mpeg; any other path gets the feed or the
			// status page as text/html. A positive length makes sendResponseHeaders announce a
			// fixed Content-Length instead of chunked transfer.
			byte[] body = audio ? new byte[20000] : (path.endsWith(".rss") ? FEED : STATUS).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// HttpURLConnection sends plain http requests through this proxy, so every example host is
		// answered here. getPath drops the absolute URI's host, which keeps the suffix checks
		// working.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		files = array("_track_files");
		titles = array("_track_titles");
		descriptions = array("_track_descriptions");
		types = array("_track_types");
		rows = new ArrayList<>();
		for (int i = 0; i < types.length; i++) {
			// A podcast row is expected to show the feed item's title instead of its own title.
			rows.add(types[i].equals("podcast") ? "Episode 1" : titles[i]);
			DataSource source;
			// Assets must be registered as file descriptors and other rows by URL, with podcast
			// rows registered by the enclosure URL they expand to. Otherwise ShadowMediaPlayer
			// would not recognise the source the player prepares.
			if (types[i].equals("asset")) {
				try (AssetFileDescriptor afd = app.getAssets().openFd(files[i])) {
					source = DataSource.toDataSource(afd);
				}
			} else {
				source = DataSource.toDataSource(types[i].equals("podcast") ? "http://feeds.example.com/e1.mp3" : files[i]);
			}
			// Row i lasts 61000 + 1000·i ms: row 0 lasts 61 s ("1:01") and row 1 lasts 62 s
			// ("1:02"), which the playback test checks.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(61000 + 1000 * i, 0));
		}

		// Made before the activity is built, so the first await and the service lookups have it.
		host = new Host();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
		controller = Robolectric.buildActivity(type).setup();
		await(() -> rows.equals(shownRows()));
		// Podcast screens must fetch their feed exactly once while opening, and other screens
		// never fetch one.
		assertEquals(row("podcast") < 0 ? 0 : 1, count(".rss"));
	}

	@After
	public void close() {
		// Clears the proxy so later runs make no requests to a stopped server, and puts the saved
		// tmpdir back.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.setProperty("java.io.tmpdir", tmpDir);
		server.stop(0);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// host.run keeps checking the condition with a limit of 10000, and the test fails if the
		// condition never holds.
		assertTrue(host.run(done, 10000));
	}

	private Activity activity() {
		return controller.get();
	}

	private AudioService player() {
		// The AudioService instance the Host started for the screen, looked up by class name.
		return host.service(AudioService.class.getName());
	}

	private long count(String suffix) {
		return requests.stream().filter(p -> p.endsWith(suffix)).count();
	}

	/**
	 * Reads only the attached child views, so a row counts only once it has been laid out.
	 */
	private List<String> shownRows() {
		RecyclerView list = activity().findViewById(R.id.recycler);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return shown;
	}

	private View rowView(int position) {
		RecyclerView list = activity().findViewById(R.id.recycler);
		// Returns the holder only for a row that has been laid out; other positions yield null.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity().findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		assertTrue(activity().findViewById(id).performClick());
	}

	private Menu menu() {
		return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
	}

	private void menuItem(int id) {
		menu().performIdentifierAction(id, 0);
	}

	/** Long-presses the row and picks the entry with this title from its context menu. */
	private void contextEntry(int position, int title) {
		assertTrue(rowView(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the menu belongs to the pressed row before choosing an entry in it.
		assertEquals(titles[position], shadowOf(menu).getTitle().toString());
		int index = 0;
		// Scans the adapter until an entry's text equals the string resource; an absent entry runs
		// past the end and throws.
		while (!shadowOf(menu).getAdapter().getItem(index).toString().equals(app.getString(title)))
			index++;
		shadowOf(menu).clickOnItem(index);
		// Runs the work that the click posted to the main looper before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shared() {
		// getNextStartedActivity consumes the intent, so each call sees the next share in order.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String expectedShare(int position) {
		// The track title, followed by a space and the URL for every type except assets, which
		// share only the title.
		return app.getString(R.string.listening_to, titles[position] + (types[position].equals("asset") ? "" : " " + files[position]));
	}

	private boolean playing(int position) {
		// Playing means the row's title is shown, with pause visible and play hidden.
		return text(R.id.track_title).equals(titles[position]) && shows(R.id.pause) && !shows(R.id.play);
	}

	@Test
	public void opensListsRefreshesAndPlaysPausesSkipsAndStops() throws Exception {
		assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
			((Toolbar) activity().findViewById(R.id.toolbar)).getTitle().toString());
		if (row("podcast") >= 0) {
			// While the feed reloads, the refresh item shows an expanded action view. The wait
			// ends at the second feed request, once the view has collapsed and the rows are
			// unchanged.
			menuItem(R.id.refresh);
			assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
			await(() -> count(".rss") == 2 && !menu().findItem(R.id.refresh).isActionViewExpanded());
			assertEquals(rows, shownRows());
		} else {
			assertNull(menu().findItem(R.id.refresh));
		}

		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(rowView(0).performClick());
		await(() -> playing(0));
		SeekBar seekBar = activity().findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// Row 0 lasts 61000 ms, so the seek bar's maximum is 61000 and the total reads "1:01".
		assertEquals(61000, seekBar.getMax());
		assertEquals("1:01", text(R.id.time_total));
		assertTrue(rowView(0).findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
		// Advancing the main looper by 2000 ms moves the clock to "0:02" and the progress to 2000
		// / 1000 = 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, seekBar.getProgress() / 1000);

		click(R.id.pause);
		await(() -> shows(R.id.play) && !shows(R.id.pause));
		assertTrue(player().isPaused());

		click(R.id.next);
		await(() -> playing(1));
		// Row 1 lasts 62000 ms, so the total now reads "1:02".
		assertEquals("1:02", text(R.id.time_total));
		click(R.id.prev);
		await(() -> playing(0));

		menuItem(R.id.stop);
		// Stopping clears the title and resets the current time to "0:00".
		await(() -> shows(R.id.play) && text(R.id.track_title).isEmpty());
		assertTrue(player().isStopped());
		assertEquals("0:00", text(R.id.time_current));

		// closed while paused, the screen no longer blinks the time
		assertTrue(rowView(0).performClick());
		await(() -> playing(0));
		click(R.id.pause);
		await(() -> shows(R.id.play));
		View time = activity().findViewById(R.id.time_current);
		controller.pause().stop().destroy();
		// The visibility is recorded after destroy, and must be unchanged after another 1500 ms of
		// looper time.
		int visibility = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(visibility, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAfterRecreation() throws Exception {
		// Each change is read back from the service, and each indicator click is also confirmed by
		// its toast.
		menuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// The first repeat click from the start sets ONE_TRACK; after the menu sets ALL_TRACKS, a
		// click turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		// The modes live in the service, so the recreated screen must show them checked in its new
		// menu.
		controller.recreate();
		await(() -> rows.equals(shownRows()));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void sharesFromMenuAndRowAndShowsTrackInfo() throws Exception {
		// Before anything plays, the menu shares row 0; once row 1 plays, it shares row 1. A row's
		// context entry shares that row whatever is playing.
		menuItem(R.id.share);
		assertEquals(expectedShare(0), shared());
		assertTrue(rowView(1).performClick());
		await(() -> playing(1));
		menuItem(R.id.share);
		assertEquals(expectedShare(1), shared());
		contextEntry(0, R.string.audio_context_menu_share);
		assertEquals(expectedShare(0), shared());

		contextEntry(0, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo(titles[0]);
		// Row 0's dialog shows its description from the array, while the stream status and artist
		// views stay hidden.
		assertEquals(descriptions[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// a second row's info (the live stream's where there is one) starts only once the first removed its progress dialog
		assertTrue(((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick());
		// Robolectric prepares a managed dialog only when it creates it (a device, on every show)
		activity().removeDialog(2);
		int stream = row("stream");
		// Screens without a stream use row 1 instead.
		contextEntry(Math.max(stream, 1), R.string.audio_context_menu_track_info);
		if (stream < 0) {
			trackInfo(titles[1]);
		} else {
			String nl = System.lineSeparator();
			// A stream's title gains two line separators and the song text from STATUS, after
			// exactly one request for that status page.
			info = trackInfo(titles[stream] + nl + nl + "Artist - Song");
			assertEquals(1, count("/7.html"));
			// The expected lines take STATUS's numbers: 12 and 9 for listeners, 40 for the peak,
			// 100 for the maximum and 128 for the bitrate.
			assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
				app.getString(R.string.metadata_current_listeners, 12, 9), app.getString(R.string.metadata_peak_listeners, 40),
				app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)),
				((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
		}

		// turned while an asset's info is fetched, a screen whose playlist loads anew prepares the fetch's dialog again
		// (as a device restores it; Robolectric restores no managed dialog) before the playlist is there
		if (row("podcast") >= 0) {
			activity().removeDialog(2);
			// An executor that drops every task leaves the asset's info fetch unfinished while the
			// screen is recreated.
			ShadowPausedAsyncTask.overrideExecutor(task -> {});
			contextEntry(row("asset"), R.string.audio_context_menu_track_info);
			controller.recreate();
			activity().showDialog(3);
			// The recreated screen must still show its rows after the dialog has been prepared.
			await(() -> rows.equals(shownRows()));
		}
	}

	/** Waits for the track info dialog (2) with this title; returns its view. */
	private Dialog trackInfo(String title) throws InterruptedException {
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView field = dialog == null ? null : dialog.findViewById(R.id.title_text);
			// Matches on the latest dialog's title_text, so it waits through any dialog shown
			// before the info dialog.
			return dialog.isShowing() && field != null && field.getText().toString().equals(title);
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileOnceDownloadedAndAtOnceWhenCached() throws Exception {
		// Only screens with a downloadable file row run this check.
		int file = row("file");
		if (file < 0)
			return;
		List<DataSource> played = new CopyOnWriteArrayList<>();
		// Records every source the player prepares, so the last entry is what download-and-play
		// actually played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(61000, 0);
		});
		AudioCacheService cache = host.service(AudioCacheService.class.getName());
		// The first pass (download = 1) must fetch one more .mp3; the second finds the file cached
		// and fetches none. Both passes must play the cache's file path rather than stream.
		for (int download = 1; download >= 0; download--) {
			menuItem(R.id.stop);
			await(() -> player().isStopped());
			long requested = count(".mp3");
			contextEntry(file, R.string.audio_context_menu_download_and_play);
			await(() -> playing(file));
			assertEquals(requested + download, count(".mp3"));
			assertEquals(DataSource.toDataSource(cache.getFilePath(files[file])), played.get(played.size() - 1));
			assertFalse(player().isStreaming());
		}
	}

	@Test
	public void setsANotificationSoundCachesAFileAndRefusesWhatItCannotDo() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String notification = app.getString(R.string.notification_sound);
		// With storage removed, the request is refused with a toast that names the notification
		// sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextEntry(0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, notification), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears older broadcasts, so the wait sees only the broadcast from this request.
		shadowOf(app).clearBroadcastIntents();
		contextEntry(0, R.string.audio_context_menu_notification_sound);
		await(() -> shadowOf(app).getBroadcastIntents().stream()
			.anyMatch(i -> "com.TalsaBex.TalsaBex.SetRingtoneService.RINGTONE_SET".equals(i.getAction())));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		int stream = row("stream");
		if (stream >= 0) {
			contextEntry(stream, R.string.audio_context_menu_notification_sound);
			// A live stream cannot become a sound, and the refusal comes as a toast.
			assertEquals(app.getString(R.string.unable_to_set_live_stream, notification), ShadowToast.getTextOfLatestToast());
		}

		int file = row("file");
		if (file >= 0) {
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			contextEntry(file, R.string.audio_context_menu_queue_download);
			await(() -> cache.isCached(files[file]));
			File cached = new File(cache.getFilePath(files[file]));
			// The cached copy holds exactly the 20000 bytes the server sends for an .mp3.
			assertEquals(20000, cached.length());
			contextEntry(file, R.string.audio_context_menu_delete_from_cache);
			await(() -> !cache.isCached(files[file]));
			assertFalse(cached.exists());
		}
	}
}
