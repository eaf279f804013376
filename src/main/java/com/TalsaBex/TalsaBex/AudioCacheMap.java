/*
 * Keeps the audio cache index as a LinkedHashMap from uri to CacheItem, so entries keep their
 * insertion order through parcelling. Setters create entries on demand through item(), while
 * getters go through getItem and fall back to the shared empty item, so reads never add entries.
 * Only setState notifies the listener, and only on a real change. writeToParcel and CREATOR must
 * keep the same field order: key, state name, cached flag, path, value.
 */
package com.TalsaBex.TalsaBex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache index. It travels between AudioCacheService and its saver and loader
 * as a Parcelable; the status listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create used by every setter; an unknown uri gets a fresh CacheItem with state NONE,
	 * cached false, path "" and value 0.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// The platform points java.io.tmpdir at the app's cache directory when the app starts.
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setValue(String uri, int status) {
		item(uri).value = status;
	}

	@Override
	public void setValue(String uri, int status, CacheItem.CacheState state) {
		// The value alone never notifies; only the state change through setState can.
		setValue(uri, status);
		setState(uri, state);
	}

	@Override
	public void setState(String uri, CacheItem.CacheState state) {
		final CacheItem item = item(uri);
		// Same-state calls are dropped so the listener hears only transitions: setting DOWNLOADING
		// twice notifies once.
		if (item.state != state) {
			item.state = state;
			if (listener != null)
				listener.onStatusChanged(uri, state);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setFlag(String uri, boolean flag) {
		item(uri).cached = flag;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getUri(String path) {
		// Linear scan in insertion order; the first entry whose path matches wins.
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (e.getValue().path.equals(path))
				return e.getKey();
		return "";
	}

	@Override
	public String createFilePath(String uri) {
		// the uri's last segment, kept to safe characters, numbered until no file or other entry
		// has it
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		File file = new File(getCacheDirPath(), name);
		// A candidate is skipped while its file exists or another uri's entry claims that path; a
		// path claimed by this same uri is reused. Two clashes in a row give "1_a_b.mp3", then
		// "2_a_b.mp3".
		for (int i = 1; file.exists() || !"".equals(getUri(file.getPath())) && !uri.equals(getUri(file.getPath())); i++)
			file = new File(getCacheDirPath(), i + "_" + name);
		return file.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count goes first so createFromParcel knows how many records follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			out.writeString(e.getKey());
			// The state travels by name, so enum constants may be reordered but not renamed; an
			// unknown name makes valueOf throw when reading.
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.value);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				// Going through item() keeps the stored order; a repeated key in the data
				// overwrites the earlier record's fields.
				final CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				item.path = in.readString();
				item.value = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
