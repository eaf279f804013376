/*
 * Holds tracks in list order, plus an order list with one entry per track that maps play positions
 * to list indices and is used for navigation only in SHUFFLE mode. PlaylistExpander turns the
 * parallel resource arrays into a new Playlist, fetching podcast feeds along the way; the result
 * has identity order and the first track current. PlaylistLoader reads and writes that playlist,
 * with its modes, order and current index, as JSON in app-private storage. Both helpers carry a
 * volatile LoadState, so another thread can cancel a running expand or load between read chunks.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An ordered list of tracks with a current index and a play order. next() and previous() walk the
 * play order, which shuffle() re-randomises; getItem() keeps list order.
 */
public class Playlist
{
	public enum ExpandMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a user's step; TRACK_ENDED is the player's step at the end of a track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	/** Asset paths are relative to this folder, or to the assets root when it is empty. */
	public String folder;
	public long timestamp;
	/**
	 * Not saved by PlaylistLoader, so a loaded playlist starts Stopped; PlaylistAdapter reads it
	 * to draw the current row's icon.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Maps play position to list index; it is kept the same length as items and only consulted in
	 * SHUFFLE mode.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track; otherwise it is a valid index into items.
	 */
	private int currentIndex = -1;

	/** Has no effect: the sync code calls it before comparing playlists. */
	public static void prepare()
	{
	}

	/** True when any row of the types array, up to the files array's length, is not "asset". */
	public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId)
	{
		final String[] types = c.getResources().getStringArray(trackTypesResId);
		final String[] files = c.getResources().getStringArray(trackFilesResId);
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			// Types are trimmed and compared case-insensitively, so one non-asset row among the
			// first min(types, files) rows makes the list expandable; extra rows in the longer
			// array are ignored.
			if (!"asset".equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i)
	{
		return (i >= 0) && (i < items.size());
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int i)
	{
		// An out-of-range index, including -1, is ignored and the current track stays.
		if (isValidIndex(i)) {
			currentIndex = i;
		}
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i)
	{
		// With no current track this is true only for -1.
		return i == currentIndex;
	}

	public int indexOf(AudioItem a)
	{
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match in list order, so this method never finds a later duplicate.
			if (items.get(i).isSameAs(a)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if ((uri != null) && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int i)
	{
		final AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	/**
	 * One step forward in play order. At the end it wraps only with ALL_TRACKS; at the end of a
	 * track ONE_TRACK stays on the same track.
	 */
	public void next(AdvanceReason r)
	{
		// TRACK_ENDED under ONE_TRACK leaves the index alone so the player replays the track; a
		// MANUAL step still moves on.
		if (items.isEmpty() || ((r != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK))) {
			return;
		}
		// With no current track orderPosition is -1, so this starts at play position 0. Example in
		// SHUFFLE with order [2,0,1]: current 0 sits at position 1, so next goes to track 1. From
		// track 1, position 3 equals size and wraps to track 2 only under ALL_TRACKS; otherwise
		// nothing changes.
		final int position = orderPosition() + 1;
		if (position < items.size()) {
			currentIndex = trackAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
		}
	}

	/** One step back in play order. At the start it wraps only with ALL_TRACKS. */
	public void previous()
	{
		if (items.isEmpty()) {
			return;
		}
		// With no current track this is -2, which wraps to the last play position under ALL_TRACKS
		// and otherwise changes nothing.
		final int position = orderPosition() - 1;
		if (position >= 0) {
			currentIndex = trackAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(items.size() - 1);
		}
	}

	public void shuffle()
	{
		// Only reorders the play order; the current track and list order are kept, and the result
		// matters only while shuffleMode is SHUFFLE.
		Collections.shuffle(order);
	}

	/** The play order's position of the current track; -1 when there is none. */
	private int orderPosition()
	{
		// In SEQUENTIAL mode, play position and list index are the same number.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
	}

	private int trackAt(int position)
	{
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
	}

	/** The very same object. */
	public boolean isEqualTo(Object o)
	{
		return this == o;
	}

	/** The same playlist identity. */
	public boolean isSameAs(Playlist p)
	{
		// Two playlists without an id are never the same.
		return (p != null) && (id != null) && id.equals(p.id);
	}

	/** The same tracks in the same list order and the same play order. */
	public boolean hasSameOrder(Playlist p)
	{
		if (this == p) {
			return true;
		}
		// Play order is compared even in SEQUENTIAL mode, where it is not used for navigation.
		if ((p == null) || (p.size() != size()) || !order.equals(p.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Builds a Playlist from the four parallel track arrays. */
	public static class PlaylistExpander
	{
		public String playlistId;
		public String name;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String folder;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Reuses PlaylistLoader's states; volatile so that a cancel() from another thread is seen
		 * by the loops here.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(Context c)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.playlistId = id;
			this.name = name;
		}

		/** Adds the rows that need no network; podcast rows are skipped. */
		public PlaylistExpander fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			// start only moves PENDING to RUNNING, so a cancel made earlier stays in force.
			start();
			final String[] files = c.getResources().getStringArray(filesResId);
			final String[] titles = c.getResources().getStringArray(titlesResId);
			final String[] descriptions = c.getResources().getStringArray(descriptionsResId);
			final String[] types = c.getResources().getStringArray(typesResId);
			for (int i = 0; i < Math.min(files.length, types.length); i++) {
				// An unknown type name makes valueOf throw IllegalArgumentException, which ends
				// the whole call. Titles and descriptions shorter than files become empty strings
				// via at().
				final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US));
				if (type != AudioItem.TrackType.PODCAST) {
					items.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
				}
			}
			return this;
		}

		/**
		 * Adds every row; a podcast row is fetched and becomes one file item per enclosure. A feed
		 * that cannot be fetched or parsed is left out.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			start();
			// Cancellation is checked before each row; rows already added stay, but build() will
			// return null. An unknown type throws out of expand, because valueOf sits outside the
			// feed's try.
			for (int i = 0; (i < Math.min(files.length, types.length)) && !isCancelled(); i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US));
				if (type != AudioItem.TrackType.PODCAST) {
					items.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
				} else {
					try {
						addFeed(files[i], at(titles, i), at(descriptions, i));
					} catch (Exception e) {
						// A feed that cannot be read adds no tracks.
						Log.w("Playlist", "Could not read the feed " + files[i], e);
					}
				}
			}
			return this;
		}

		private void addFeed(String url, String title, String description) throws Exception
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				final InputStream in = connection.getInputStream();
				final byte[] buffer = new byte[8192];
				int n;
				// Checking for cancel between chunks lets a slow download stop early; the partial
				// body is then discarded below.
				while (((n = in.read(buffer)) > 0) && !isCancelled()) {
					body.write(buffer, 0, n);
				}
				in.close();
			} finally {
				connection.disconnect();
			}
			if (isCancelled()) {
				return;
			}
			final Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.toByteArray()));
			// Every item element at any depth is taken, and each enclosure inside it becomes its
			// own FILE track, so an entry with two enclosures yields two tracks sharing its title.
			final NodeList entries = feed.getElementsByTagName("item");
			for (int i = 0; i < entries.getLength(); i++) {
				final Element entry = (Element) entries.item(i);
				final NodeList enclosures = entry.getElementsByTagName("enclosure");
				for (int j = 0; j < enclosures.getLength(); j++) {
					items.add(new AudioItem(((Element) enclosures.item(j)).getAttribute("url"), AudioItem.TrackType.FILE,
						text(entry, "title", title), text(entry, "description", description)));
				}
			}
		}

		private static String text(Element entry, String tag, String fallback)
		{
			final NodeList nodes = entry.getElementsByTagName(tag);
			// Only the first matching element is used, trimmed; a missing tag takes the feed row's
			// own title or description.
			return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : fallback;
		}

		private static String at(String[] values, int i)
		{
			// Lets the title and description arrays be shorter than files.
			return (i < values.length) ? values[i] : "";
		}

		private void start()
		{
			if (state == PlaylistLoader.LoadState.PENDING) {
				state = PlaylistLoader.LoadState.RUNNING;
			}
		}

		/** The built playlist; null after cancel(). */
		public Playlist build()
		{
			if (isCancelled()) {
				return null;
			}
			// Items are copied into the new playlist. Order starts as the identity, e.g. [0,1,2]
			// for three tracks, and the first track is current, or none when the list is empty.
			final Playlist p = new Playlist();
			p.id = playlistId;
			p.name = name;
			p.title = title;
			p.description = description;
			p.author = author;
			p.imageUrl = imageUrl;
			p.folder = folder;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.timestamp = System.currentTimeMillis();
			p.items.addAll(items);
			for (int i = 0; i < items.size(); i++) {
				p.order.add(i);
			}
			p.currentIndex = items.isEmpty() ? -1 : 0;
			state = PlaylistLoader.LoadState.DONE;
			return p;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}

	/** Reads a playlist from, or writes one to, its JSON file in the app's files folder. */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can set CANCELLED; load checks it between chunks
		 * and before parsing.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** The saved playlist's build time, valid after load. */
		public long timestamp;

		/**
		 * The playlist to save when one is given to the constructor, or the one read by load.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist p)
		{
			this.playlist = p;
		}

		/** A missing file throws FileNotFoundException; any other failure an IOException. */
		public void load(Context c, String filename) throws IOException
		{
			// A CANCELLED state set before this call is overwritten, so cancelling only works
			// while the load runs.
			state = LoadState.RUNNING;
			try {
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final InputStream in = c.openFileInput(filename);
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while (((n = in.read(buffer)) > 0) && (state != LoadState.CANCELLED)) {
						body.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (state == LoadState.CANCELLED) {
					return;
				}
				final Playlist p = fromJson(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
				timestamp = p.timestamp;
				playlist = p;
				// A cancel that arrives during parsing keeps CANCELLED, so toPlaylist still
				// returns null even though playlist was set.
				if (state != LoadState.CANCELLED) {
					state = LoadState.DONE;
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				if (state != LoadState.CANCELLED) {
					state = LoadState.FAILED;
				}
				// JSON errors and unknown enum names are wrapped, so callers only need to handle
				// IOException.
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		public Playlist toPlaylist(Context c)
		{
			// Returns null unless load finished; a playlist given to the constructor is not
			// returned here.
			return (state == LoadState.DONE) ? playlist : null;
		}

		/** Writes a temporary file, then renames it over the playlist's file. */
		public void save(Context c, String filename) throws IOException
		{
			final byte[] json;
			try {
				json = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			final File file = new File(c.getFilesDir(), filename);
			// Writing beside the real file and then renaming keeps the old file intact if the
			// write fails. openFileOutput writes in getFilesDir, the same folder as temp.
			final File temp = new File(c.getFilesDir(), filename + ".tmp");
			final FileOutputStream out = c.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
			try {
				out.write(json);
			} finally {
				out.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Cannot rename " + temp + " to " + file);
			}
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			final JSONObject o = new JSONObject();
			o.put("version", 1);
			o.put("timestamp", p.timestamp);
			// putOpt skips null fields, and fromJson reads absent ones back as null.
			o.putOpt("id", p.id);
			o.putOpt("name", p.name);
			o.putOpt("title", p.title);
			o.putOpt("description", p.description);
			o.putOpt("author", p.author);
			o.putOpt("imageUrl", p.imageUrl);
			o.putOpt("folder", p.folder);
			o.put("shuffleMode", p.shuffleMode.name());
			o.put("repeatMode", p.repeatMode.name());
			o.put("currentIndex", p.currentIndex);
			o.put("order", new JSONArray(p.order));
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				// The source is stored in lower case and upper-cased again on load; version is
				// written but never read back.
				items.put(new JSONObject()
					.put("uri", item.uri)
					.put("source", item.source.name().toLowerCase(Locale.US))
					.put("title", item.title)
					.put("description", item.description)
					.put("artist", item.artist)
					.put("album", item.album)
					.put("year", item.year));
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException
		{
			final Playlist p = new Playlist();
			p.timestamp = o.optLong("timestamp", 0);
			p.id = o.optString("id", null);
			p.name = o.optString("name", null);
			p.title = o.optString("title", null);
			p.description = o.optString("description", null);
			p.author = o.optString("author", null);
			p.imageUrl = o.optString("imageUrl", null);
			p.folder = o.optString("folder", null);
			p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
			// items is the only required key; without it, or without an item's uri or source, a
			// JSONException fails the load.
			final JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);
				final AudioItem a = new AudioItem(item.getString("uri"),
					AudioItem.TrackType.valueOf(item.getString("source").toUpperCase(Locale.US)),
					item.optString("title", ""), item.optString("description", ""));
				a.artist = item.optString("artist", "");
				a.album = item.optString("album", "");
				a.year = item.optString("year", "");
				p.items.add(a);
			}
			final JSONArray order = o.optJSONArray("order");
			for (int i = 0; i < items.length(); i++) {
				// A saved order is used only when its length matches items; otherwise play order
				// falls back to list order.
				p.order.add((order != null) && (order.length() == items.length()) ? order.getInt(i) : i);
			}
			// A saved index outside the items becomes -1, meaning no current track.
			p.currentIndex = p.isValidIndex(o.optInt("currentIndex", -1)) ? o.optInt("currentIndex", -1) : -1;
			return p;
		}
	}
}
