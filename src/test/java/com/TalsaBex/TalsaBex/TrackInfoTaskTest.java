/*
 * Tests the three TrackInfoTask subclasses end to end. MetadataFetchTask reads a comma-separated
 * status line from /7.html on a local HttpServer. FileTrackInfoTask and AssetMetadataTask read
 * tags that ShadowMediaMetadataRetriever was given for a path or a descriptor range. Every task
 * goes through run(), which waits for the background work and then drains the main looper so the
 * result reaches the listener. A plain listener gets TrackMetadata.empty() when there is nothing
 * to report, while a FailureListener gets the input string and the exception.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** Records each call, and whether it came on the main thread. */
	static class Recorder implements TrackInfoTask.FailureListener {
		/**
		 * A result adds one entry and a failure adds two (the URL or path, then the exception), so
		 * size checks tell the two paths apart.
		 */
		final List<Object> calls = new ArrayList<>();
		/**
		 * Only onTrackInfo can clear this, so it stays true unless a metadata callback ran off the
		 * main looper's thread.
		 */
		boolean onMainThread = true;

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			calls.add(metadata);
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onFailure(String url, Exception error) {
			calls.add(url);
			calls.add(error);
		}
	}

	@SafeVarargs
	private static <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static HttpServer serve(final String page) throws IOException {
		// Port 0 lets the system pick a free port, read back through getAddress().getPort(); only
		// /7.html has a handler.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// The length is the UTF-8 byte count, which Content-Length needs, not the character
			// count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void streamStatusLineFromSevenHtmlAtTheStreamsHostAndPort() throws Exception {
		HttpServer server = serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
		try {
			Recorder recorder = new Recorder();
			// The URL names /stream;mount, yet the status is served only at /7.html, so the task
			// must build that path from the stream's host and port.
			run(new MetadataFetchTask(recorder), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;mount");
			assertEquals(1, recorder.calls.size());
			assertTrue(recorder.onMainThread);
			TrackMetadata metadata = (TrackMetadata) recorder.calls.get(0);
			// Field order in the line: current 12, status 1, peak 40, max 100, unique 9, bitrate
			// 128; everything after the sixth comma is the title.
			assertEquals(1, metadata.onlineStatus);
			assertEquals(12, metadata.currentListeners);
			assertEquals(9, metadata.uniqueListeners);
			assertEquals(40, metadata.peakListeners);
			assertEquals(100, metadata.maxListeners);
			assertEquals(128, metadata.bitrate);
			// The comma inside the title survives and the title is not split at " - ", so the
			// artist stays empty.
			assertEquals("Artist - Song, Live", metadata.getSongTitle());
			assertEquals("", metadata.getArtist());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pageWithoutStatusAndClosedPortTakeTheFailurePath() throws Exception {
		HttpServer server = serve("<html><body>Not a status page</body></html>");
		String noStatus = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// A plain listener gets the shared empty instance; a FailureListener gets the stream URL.
			final List<TrackMetadata> plain = new ArrayList<>();
			run(new MetadataFetchTask(plain::add), noStatus);
			assertEquals(1, plain.size());
			// assertSame, not equals: the plain listener is handed the one shared empty instance.
			assertSame(TrackMetadata.empty(), plain.get(0));

			Recorder recorder = new Recorder();
			run(new MetadataFetchTask(recorder), noStatus);
			assertEquals(noStatus, recorder.calls.get(0));
			assertTrue(recorder.calls.get(1) instanceof IOException);
		} finally {
			server.stop(0);
		}
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port that very likely has no
		// listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String closed = "http://127.0.0.1:" + closedPort + "/live";
		Recorder recorder = new Recorder();
		run(new MetadataFetchTask(recorder), closed);
		// Exactly two entries means the failure path ran and onTrackInfo did not.
		assertEquals(2, recorder.calls.size());
		assertEquals(closed, recorder.calls.get(0));
		assertTrue(recorder.calls.get(1) instanceof IOException);
	}

	@Test
	public void fileTagsOrEmptyWhenUntaggedOrMissing() throws Exception {
		File tagged = File.createTempFile("tagged", ".mp3");
		File untagged = File.createTempFile("untagged", ".mp3");
		// The shadow serves tags keyed by data source string, here the temp file's path; the
		// untagged file exists but has none.
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String url = "http://podcast.example.com/episode.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode");

		List<TrackMetadata> results = new ArrayList<>();
		run(new FileTrackInfoTask(results::add), tagged.getPath());
		run(new FileTrackInfoTask(results::add), url);
		run(new FileTrackInfoTask(results::add), untagged.getPath());
		TrackMetadata tags = results.get(0);
		assertEquals("Title", tags.getSongTitle());
		assertEquals("Artist", tags.getArtist());
		assertEquals("Album", tags.getAlbum());
		assertEquals("1999", tags.getYear());
		assertEquals("Episode", results.get(1).getSongTitle());
		// A tag with no entry comes back as an empty string, not null.
		assertEquals("", results.get(1).getYear());
		// An existing but untagged file gets the shared empty instance rather than a failure.
		assertSame(TrackMetadata.empty(), results.get(2));

		// This file is never created, so opening it fails and the FailureListener gets the path
		// and a FileNotFoundException.
		String missing = new File(untagged.getParent(), "missing.mp3").getPath();
		Recorder recorder = new Recorder();
		run(new FileTrackInfoTask(recorder), missing);
		assertEquals(missing, recorder.calls.get(0));
		assertTrue(recorder.calls.get(1) instanceof FileNotFoundException);
	}

	@Test
	public void assetTagsAndTheDescriptorIsClosed() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/Audio243455_1.wav");
		// Tags are registered for this descriptor's offset and length only; the second openFd
		// gives a separate descriptor that has none.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged.getFileDescriptor(),
				tagged.getStartOffset(), tagged.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/Audio243455_1.wav");

		List<TrackMetadata> results = new ArrayList<>();
		run(new AssetMetadataTask(results::add), tagged);
		run(new AssetMetadataTask(results::add), untagged);
		assertEquals("Album", results.get(0).getAlbum());
		assertEquals("", results.get(0).getSongTitle());
		assertSame(TrackMetadata.empty(), results.get(1));
		// Both descriptors are invalid afterwards, so the task closes them whether or not tags
		// were found.
		assertFalse(tagged.getFileDescriptor().valid());
		assertFalse(untagged.getFileDescriptor().valid());
	}

	@Test
	public void cancelledTaskNeverCallsItsListener() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		Recorder cancelled = new Recorder();
		AsyncTask<String, Void, TrackMetadata> task = new FileTrackInfoTask(cancelled).execute(file.getPath());
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so this listener is
		// never reached.
		task.cancel(true);
		// The serial executor runs the next task only after the cancelled one has finished.
		Recorder next = new Recorder();
		// run drains the main looper after this task, so any callback the cancelled task had
		// queued would already have reached cancelled.
		run(new FileTrackInfoTask(next), file.getPath());
		assertTrue(cancelled.calls.isEmpty());
		assertEquals(1, next.calls.size());
	}
}
