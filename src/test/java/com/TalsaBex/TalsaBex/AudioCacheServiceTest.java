/*
 * Each test sends intents to AudioCacheService through startService. Host then delivers them and
 * idles the main looper until a broadcast of interest arrives. The test asserts on the recorded
 * broadcast sequence, the cached file and the service's state. A local HTTP server serves fixed
 * audio bytes, an HTML page or a slow trickle, and records Accept headers. setUp binds through the
 * binder Host registered, so cache is the same instance that Host delivers started intents to, and
 * tearDown stops the server and restores the temp directory property.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its intents and binder; Host plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.TalsaBex.TalsaBex.";
	/**
	 * 20000 bytes, filled with 7 in setUp, so a file of zeros would fail the content check.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	/**
	 * Built at field initialisation, before setUp binds, so the AudioCacheService binder is
	 * already registered when bindService connects.
	 */
	private final Host host = new Host();
	/**
	 * Server threads append while the test thread reads, hence the copy-on-write list.
	 */
	private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private String tmpDir;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// as the platform does when the app starts
		tmpDir = System.getProperty("java.io.tmpdir");
		// The old value is kept in tmpDir and put back in tearDown, so other tests see the usual
		// directory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		Arrays.fill(AUDIO, (byte) 7);

		// Port 0 lets the system choose a free port, and base is built from the one it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(serverThreads);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Any path not ending in .mp3 is served as HTML, which is what makes the /page
			// download fail.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			// Length 0 sends the body chunked, with no size known ahead.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// /slow.mp3 trickles for up to 10 s, long enough to be cancelled while running
				for (int i = 0; i < (path.startsWith("/slow") ? 500 : 1); i++) {
					out.write(AUDIO);
					out.flush();
					if (path.startsWith("/slow"))
						Thread.sleep(20);
				}
			}
			catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"SAVED", "LOADED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE"})
			filter.addAction(P + "AudioCache.broadcast." + a);
		// Lets broadcasts that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String a = intent.getAction().substring((P + "AudioCache.broadcast.").length());
				// heard mixes action names with the status values of STATUS_CHANGE broadcasts, so
				// one name can appear twice in a row.
				heard.add(a.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : a);
			}
		}, filter);

		// bind as the screens do
		app.bindService(new Intent(P + "AudioCache.action.START").setClass(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// cache stays null until the looper is idled below.
				cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs onServiceConnected, so cache is set by the time setUp returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop(0);
		serverThreads.shutdownNow();
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private void send(String action, String uri) {
		// Robolectric only records this start; the intent reaches the service when run lets Host
		// deliver it.
		app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
	}

	/** Delivers started intents and broadcasts until done holds (10 s at most). */
	private void run(BooleanSupplier done) throws Exception {
		if (!host.run(done, 10000))
			throw new AssertionError("timed out; heard " + heard);
	}

	private boolean heard(String what) {
		return heard.contains(what);
	}

	@Test
	public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		String uri = base + "/a.mp3";
		send("DOWNLOAD", uri);
		run(() -> heard("DOWNLOADED"));

		// Two entries per step, since heard keeps both the status value and the action name.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), heard);
		File file = new File(cache.getFilePath(uri));
		// The file lands in the cache dir's audio folder, named after the URL's last path segment.
		assertEquals(new File(app.getCacheDir(), "audio/a.mp3"), file);
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(uri));
		assertTrue(cache.getItem(uri).cached);
		// Exactly one request was made, and it asked for audio only.
		assertEquals(Arrays.asList("audio/*"), acceptHeaders);

		heard.clear();
		send("DOWNLOAD", uri);
		run(() -> heard("ALREADY_IN_CACHE"));
		assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), heard);
		// Still one request: a cached URI is answered without downloading again.
		assertEquals(1, acceptHeaders.size());

		heard.clear();
		send("DELETE", uri);
		run(() -> heard("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// Deleting returns the item to READY rather than dropping it.
		assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
	}

	@Test
	public void anHtmlAnswerEndsInErrorWithNoFileKept() throws Exception {
		String uri = base + "/page";
		send("DOWNLOAD", uri);
		run(() -> heard("ERROR"));

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), heard);
		// The HTML body is not kept at the path a download would use.
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cancellingARunningDownloadEndsInCancelled() throws Exception {
		String uri = base + "/slow.mp3";
		send("DOWNLOAD", uri);
		// /slow.mp3 takes about 10 s, so the state stays DOWNLOADING long enough to cancel
		// mid-transfer.
		run(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING);

		// Called on the service directly, not sent as an intent.
		cache.cancelDownload(uri);
		run(() -> heard("CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void requestCacheSavesTheCurrentIndexAndLoadsTheNewOne() throws Exception {
		String uri = base + "/a.mp3";
		cache.requestCache("Audio1_cache.dat");
		run(() -> heard("LOADED"));
		send("DOWNLOAD", uri);
		run(() -> heard("DOWNLOADED"));
		cache.setValue(uri, 5);
		String path = cache.getFilePath(uri);

		heard.clear();
		// Switching index files saves the loaded one first, so SAVED comes before LOADED.
		cache.requestCache("Audio2_cache.dat");
		run(() -> heard("LOADED"));
		assertEquals(Arrays.asList("SAVED", "LOADED"), heard);
		assertTrue(new File(app.getFilesDir(), "Audio1_cache.dat").exists());
		// The new index does not contain the URI downloaded under the first one.
		assertFalse(cache.hasItem(uri));

		cache.requestCache("Audio1_cache.dat");
		heard.clear();
		run(() -> heard("LOADED"));
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(path, cache.getFilePath(uri));
		// The value set before switching survived the save and the reload.
		assertEquals(5, item.value);
		// getUri maps the stored path back to the same URI.
		assertEquals(uri, cache.getUri(path));

		// the loaded index still reports state changes
		cache.setState(uri, CacheItem.CacheState.PLAYING);
		// The status broadcast arrives only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard("PLAYING"));
	}
}
