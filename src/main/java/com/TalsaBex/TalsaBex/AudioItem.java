/*
 * Describes one playlist track and carries it between components as a Parcelable; the field order
 * in writeToParcel and in the Parcel constructor must match. The source decides how it plays,
 * ASSET through the asset manager and anything else by uri, and only http(s) uris count as remote.
 * isSameAs and areSame decide whether a newly chosen item is the one already loaded.
 */
package com.TalsaBex.TalsaBex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is an asset path relative to the playlist's folder, or an
 * http(s) URL.
 */
public class AudioItem implements Parcelable
{
	/** A row's kind; PODCAST (an RSS feed) only occurs while rows are read, never in an item. */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream()
		{
			// Only STREAM counts as live.
			return this == STREAM;
		}
	}

	/**
	 * Shared fallback returned by empty(); every caller gets the same instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", TrackType.FILE, "", "");

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description = "";
	public String uri = "";
	public TrackType source = TrackType.FILE;

	public AudioItem(String uri, TrackType source, String title, String description)
	{
		this.uri = uri;
		this.source = source;
		this.title = title;
		this.description = description;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		// source is written by name, so the string read here must be a TrackType constant or
		// valueOf throws.
		source = TrackType.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; a null against an item does not.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isAsset()
	{
		return source == TrackType.ASSET;
	}

	public boolean isDownloadable()
	{
		return (source != TrackType.ASSET) && isHttp();
	}

	public boolean isRemote()
	{
		return (source != TrackType.ASSET) && isHttp();
	}

	private boolean isHttp()
	{
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem o)
	{
		// Requires a non-empty uri, so two empty items never match even with equal fields; artist,
		// album, year and description are not compared.
		return (o != null) && (uri != null) && !uri.isEmpty() && uri.equals(o.uri) &&
			(source == o.source) && ((title == null) ? (o.title == null) : title.equals(o.title));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(source.name());
	}
}
