/*
 * Exercises Playlist and AudioItem without any screen. It covers stepping with each repeat mode,
 * shuffling, building from resource arrays, JSON save and load, cancelling an expander, and a
 * Parcel round trip. Most tests build their playlist with the playlist helper, which expands
 * synthetic http rows directly rather than reading resources. Only the resource and file tests use
 * the Robolectric application held in app.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Robolectric's application, needed for resource arrays and the private files that
	 * PlaylistLoader reads and writes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist of size rows, each with a numbered http URL and type "file". The URLs
	 * serve as both files and titles, and the descriptions array is empty.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "http://media.example.com/" + i + ".mp3";
			types[i] = "file";
		}
		// Constructed from a path string and null rather than from a Context, so it is independent
		// of the application.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist", null);
		return expander.expand(files, files, new String[0], types).build();
	}

	/**
	 * Makes steps calls of next (with reason MANUAL) or previous, then returns the index reached,
	 * so callers can assert where a run of steps ends.
	 */
	private static int walk(Playlist p, int steps, boolean forward) {
		for (int i = 0; i < steps; i++) {
			if (forward) {
				p.next(Playlist.AdvanceReason.MANUAL);
			} else {
				p.previous();
			}
		}
		return p.getCurrentIndex();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeatsAndAnEndedTrackRepeatsWithOneTrack() {
		Playlist p = playlist(3);
		assertEquals(0, p.getCurrentIndex());
		// With repeat off, the ends do not wrap: five forward steps from 0 stop at 2, and five
		// back stop at 0.
		assertEquals(2, walk(p, 5, true));
		assertEquals(0, walk(p, 5, false));
		// ONE_TRACK does not hold a manual step, which goes from 0 to 1, but TRACK_ENDED keeps the
		// index at 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(1, walk(p, 1, true));
		p.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 1, two forward steps go 2 then 0, and one back from 0
		// lands on 2.
		assertEquals(0, walk(p, 2, true));
		assertEquals(2, walk(p, 1, false));
		// A playlist with no rows reports index -1.
		assertEquals(-1, new Playlist.PlaylistExpander(app).build().getCurrentIndex());
	}

	@Test
	public void shuffleWalksEveryTrackOnceInANewOrderThatHasSameOrderTells() {
		// Two playlists built alike start with the same order; after shuffle only the shuffled one
		// differs.
		Playlist p = playlist(20);
		Playlist same = playlist(20);
		assertTrue(p.hasSameOrder(same));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertFalse(p.hasSameOrder(same));
		Set<Integer> seen = new HashSet<>();
		int start = p.getCurrentIndex();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			seen.add(p.getCurrentIndex());
			order.append(p.getCurrentIndex()).append(',');
			// Twenty forward steps under ALL_TRACKS must visit all 20 indices once and come back
			// to the start, which checks that shuffle makes a permutation.
			p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(20, seen.size());
		assertEquals(start, p.getCurrentIndex());
		assertNotEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,", order.toString());
		// isSameAs still matches because the tracks are unchanged, while isEqualTo tells the two
		// apart after the shuffle.
		assertTrue(p.isSameAs(same));
		assertFalse(p.isEqualTo(same));
	}

	@Test
	public void aListIsExpandableWhenAnyRowIsNotAnAssetAndFromResourcesSkipsPodcasts() {
		// Audio243455 counts as expandable and Audio243492 does not, which matches the rule that
		// any non-asset row makes a list expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Audio243455_track_types, R.array.Audio243455_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio243492_track_types, R.array.Audio243492_track_files));
		Playlist p = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio243455_track_files,
			R.array.Audio243455_track_titles, R.array.Audio243455_track_descriptions, R.array.Audio243455_track_types).build();
		// The screen's podcast row is left out, leaving three rows: an asset, a downloadable file,
		// and a remote live stream.
		assertEquals(3, p.size());
		assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isRemote() && !p.getItem(0).isDownloadable());
		assertTrue(p.getItem(1).isDownloadable() && !p.getItem(1).source.isLiveStream());
		assertTrue(p.getItem(2).isRemote() && p.getItem(2).source.isLiveStream());
		// indexOf finds a row by its URL or by the item itself; an empty item is never found.
		assertEquals(1, p.indexOf("http://media.example.com/Audio243455/track2.mp3"));
		assertEquals(2, p.indexOf(p.getItem(2)));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
	}

	@Test
	public void theJsonFileKeepsTracksOrderIndexModesAndTimestampAndRefusesMissingOrBrokenFiles() throws Exception {
		Playlist p = playlist(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The saved state includes the shuffled order, index 3, both modes, an edited artist and a
		// Playing state.
		p.shuffle();
		p.setCurrentIndex(3);
		p.getItem(3).artist = "Artist";
		p.playerState = AudioService.PlayerState.Playing;
		new Playlist.PlaylistLoader(p).save(app, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist q = loader.toPlaylist(app);
		// The loader exposes the saved timestamp itself, before any playlist is built from it.
		assertEquals(p.timestamp, loader.timestamp);
		assertTrue(q.isSameAs(p) && q.hasSameOrder(p));
		assertEquals(3, q.getCurrentIndex());
		assertEquals("Artist", q.getItem(3).artist);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		// The player state is not restored: Playing was saved and Stopped comes back.
		assertEquals(AudioService.PlayerState.Stopped, q.playerState);

		try {
			new Playlist.PlaylistLoader().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Writes JSON whose items value is a number, so parsing fails after the file has opened.
		app.openFileOutput("broken.json", Context.MODE_PRIVATE).write("{\"items\": 3}".getBytes());
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		try {
			broken.load(app, "broken.json");
			fail();
		} catch (IOException expected) {
			// After a failed load the loader reports isFailed and toPlaylist returns null instead
			// of a partial playlist.
			assertTrue(broken.isFailed());
			assertNull(broken.toPlaylist(app));
		}
	}

	@Test
	public void aCancelledExpanderBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist", null);
		// cancel comes before expand, and build still returns null even though a podcast row was
		// given.
		expander.cancel();
		assertNull(expander.expand(new String[] {"http://feeds.example.com/x.rss"}, new String[0], new String[0], new String[] {"podcast"}).build());
	}

	@Test
	public void anAudioItemSurvivesAParcelAndSameTrackNeedsUriSourceAndTitle() {
		AudioItem item = new AudioItem("http://media.example.com/a.mp3", AudioItem.TrackType.STREAM, "A", "Desc");
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		// The data position must be rewound to 0 before reading, or readParcelable would start
		// past the written item.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(copy.isSameAs(item) && AudioItem.areSame(item, copy));
		assertEquals("Desc", copy.description);
		assertEquals("1999", copy.year);
		// Changing only the title breaks isSameAs, so the title is part of track identity
		// alongside URI and source.
		copy.title = "B";
		assertFalse(copy.isSameAs(item));
		// areSame fails with one null side and holds for two nulls, while two empty items never
		// count as the same.
		assertFalse(AudioItem.areSame(item, null) || AudioItem.empty().isSameAs(AudioItem.empty()));
		assertTrue(AudioItem.areSame(null, null));
	}
}
