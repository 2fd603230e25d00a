/*
 * Holds one track's text fields and its Kind, and is parcelled as a single string array. Kind
 * decides how a track is opened and whether it may be cached or shared; matches and sameTrack
 * compare tracks by uri alone.
 */
package com.PelriRen.berkah;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. The uri is the file name of an asset, or the address of the rest. */
public class AudioItem implements Parcelable
{
	/** The track types of the *_track_types arrays, written there in lower case. */
	public enum Kind
	{
		/** a file packed with the app, under the playlist's folder */
		ASSET,
		/** a remote file */
		FILE,
		/** a live stream */
		STREAM,
		/** a podcast feed, whose episodes take its place when the playlist is expanded */
		FEED;

		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	public String title = "";
	public String description = "";
	public String uri = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public Kind kind = Kind.ASSET;

	public AudioItem()
	{
	}

	public AudioItem(String uri, String title, String description, Kind kind)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.kind = kind;
	}

	public static AudioItem none()
	{
		return new AudioItem();
	}

	public boolean isAsset()
	{
		return kind == Kind.ASSET;
	}

	public boolean isCacheable()
	{
		// Only remote files are cached; streams, feeds and assets are not.
		return kind == Kind.FILE;
	}

	// Anything but an asset has an address that can be shared.
	public boolean isShareable()
	{
		return kind != Kind.ASSET;
	}

	public boolean matches(AudioItem other)
	{
		// An empty uri never matches, so two blank items such as none() are not the same track.
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b)
	{
		// A null on either side gives false.
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The array order is the order createFromParcel reads: title 0, description 1, uri 2,
		// artist 3, album 4, year 5, kind 6. Both must change together.
		out.writeStringArray(new String[] { title, description, uri, artist, album, year, kind.name() });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] fields = in.createStringArray();
			// The constructor takes the uri first, so fields[2] comes before fields[0].
			AudioItem item = new AudioItem(fields[2], fields[0], fields[1], Kind.valueOf(fields[6]));
			item.artist = fields[3];
			item.album = fields[4];
			item.year = fields[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
