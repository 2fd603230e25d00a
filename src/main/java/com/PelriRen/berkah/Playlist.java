/*
 * Keeps an ordered track list with a current index, and works out from the shuffle and repeat
 * modes where previous() and advance() go. PlaylistBuilder turns a screen's parallel string arrays
 * into that list, fetching each podcast feed on the calling thread; its volatile state lets
 * another thread cancel between entries. PlaylistLoader writes every field and track to a private
 * app file as one JSON object, and later rebuilds a new Playlist from it. getPlaylist() returns
 * null until load() has succeeded. The shuffled order is never saved, so a loaded playlist in
 * shuffle mode draws a new one on first use.
 */
package com.PelriRen.berkah;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The tracks of one screen, with the current index and the play modes. Built from the screen's
 * string arrays by a PlaylistBuilder, kept on disk as JSON by a PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_FINISHED }

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The assets folder that holds the asset tracks. */
	public String folder = "";
	public String playlistId = "";
	public String playlistName = "";
	public String sourceUrl = "";
	public String description = "";
	public String sourceTag = "";
	public String thumbnailUrl = "";

	/**
	 * Nothing here adds to or removes from this list. build() passes a copy, so later builder
	 * calls leave a built playlist alone.
	 */
	private final List<AudioItem> items;
	/**
	 * Indexes items, not the play order, and starts at 0.
	 */
	private int index;
	/** the play order of the indexes while shuffled, drawn by shuffle() */
	private List<Integer> order;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	public int size()
	{
		return items.size();
	}

	public int currentIndex()
	{
		// An empty list reports -1, which itemAt turns into null, so currentItem() is then null.
		return items.isEmpty() ? -1 : index;
	}

	public AudioItem currentItem()
	{
		return itemAt(currentIndex());
	}

	public void setCurrentIndex(int index)
	{
		// A drawn shuffle order is left as it is, so the new current track keeps its place there
		// instead of coming first.
		if(isValidIndex(index))
			this.index = index;
	}

	public AudioItem itemAt(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == this.index;
	}

	/**
	 * Goes back one track in the play order; before the first it goes to the last only when all
	 * tracks repeat.
	 */
	public void previous()
	{
		// Positions are taken in the play order: with shuffled order [2,0,1] at index 0, position
		// 1 steps back to index 2.
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(index);
		// Position 0, or -1 for an index not in the order, wraps to the last entry only under
		// ALL_TRACKS; otherwise the index stays. items.size() - 1 is that last position because
		// the order holds every index once.
		if(position > 0)
			index = playOrder.get(position - 1);
		else if(repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			index = playOrder.get(items.size() - 1);
	}

	/**
	 * Moves to the track that plays next in the play order. A finished track plays again when one
	 * track repeats, and after the last one the order starts over when asked by hand or when all
	 * tracks repeat.
	 * @return false when nothing is to play next
	 */
	public boolean advance(AdvanceReason reason)
	{
		if(items.isEmpty())
			return false;
		// A finished track under ONE_TRACK returns true without moving, so the same index plays
		// again. A MANUAL skip ignores ONE_TRACK.
		if(reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		List<Integer> playOrder = playOrder();
		// An index missing from the order gives -1, so the next position is 0.
		int position = playOrder.indexOf(index);
		if(position + 1 < items.size())
		{
			index = playOrder.get(position + 1);
			return true;
		}
		// At the end of the order, as with [2,0,1] at index 1, MANUAL or ALL_TRACKS wraps to index
		// 2; otherwise the method returns false and the index is unchanged.
		if(reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
		{
			index = playOrder.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Draws a new random play order of the tracks; they keep their places in the list. The current
	 * track stays current and comes first in the order.
	 */
	public void shuffle()
	{
		order = listOrder();
		// The Integer cast selects remove(Object), which deletes the value index rather than the
		// entry at that position. It finds nothing when index is out of range, as in an empty
		// list.
		boolean hasCurrent = order.remove((Integer)index);
		Collections.shuffle(order);
		// With four tracks at index 2, [0,1,3] shuffles to, say, [3,0,1] and becomes [2,3,0,1], so
		// advance() plays the other three before reaching the end.
		if(hasCurrent)
			order.add(0, index);
	}

	// The indexes in the order they play: the drawn order while shuffled, else the list order.
	private List<Integer> playOrder()
	{
		// List order is rebuilt on each call. The shuffled order is drawn once, on first use, and
		// kept until shuffle() runs again, even across a switch to SEQUENTIAL and back.
		if(shuffleMode == ShuffleMode.SEQUENTIAL)
			return listOrder();
		if(order == null)
			shuffle();
		return order;
	}

	private List<Integer> listOrder()
	{
		List<Integer> indexes = new ArrayList<>();
		for(int i = 0; i < items.size(); i++)
			indexes.add(i);
		return indexes;
	}

	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOf(String uri)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** The uri of the track at the index, which is also its key in the audio cache. */
	public String trackIdAt(int index)
	{
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	public boolean isSameInstance(Playlist other)
	{
		return this == other;
	}

	/** The same list: the same id and the same tracks, in any order. */
	public boolean isSame(Playlist other)
	{
		// Ids and sizes must match first. Then each uri of the other list must be among this
		// list's uris, whatever its position.
		if(other == null || !playlistId.equals(other.playlistId) || size() != other.size())
			return false;
		HashSet<String> uris = new HashSet<>();
		for(AudioItem item : items)
			uris.add(item.uri);
		for(AudioItem item : other.items)
		{
			if(!uris.contains(item.uri))
				return false;
		}
		return true;
	}

	/** The same list with its tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if(!isSame(other))
			return false;
		// isSame already matched the sizes, so other.items.get(i) is in range.
		for(int i = 0; i < items.size(); i++)
		{
			if(!items.get(i).uri.equals(other.items.get(i).uri))
				return false;
		}
		return true;
	}

	/** The same list in the same order, at the same track. */
	public boolean isEqualTo(Object other)
	{
		// Two empty lists with the same id both report -1 as their current index, so they count as
		// equal.
		return other instanceof Playlist && hasSameOrder((Playlist)other) && currentIndex() == ((Playlist)other).currentIndex();
	}

	/** Waits until no other thread is inside a synchronized playlist method. */
	public static synchronized void checkConsistency()
	{
	}

	/** A list is expandable when one of its tracks is a podcast feed. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		// Only entries with both a type and a file are checked: 5 types and 3 files means types 0
		// to 2 are checked.
		int count = Math.min(types.length, resources.getStringArray(filesRes).length);
		for(int i = 0; i < count; i++)
		{
			if(kindOf(types[i]) == AudioItem.Kind.FEED)
				return true;
		}
		return false;
	}

	static AudioItem.Kind kindOf(String type)
	{
		// " feed " maps to FEED after trim and upper-case. A name that matches no Kind makes
		// valueOf throw IllegalArgumentException.
		return AudioItem.Kind.valueOf(type.trim().toUpperCase());
	}

	/** Builds a playlist from the four parallel arrays of a screen. */
	public static class PlaylistBuilder
	{
		/** the playlist's name; its first path segment names the assets folder */
		public String key = "";
		/** the playlist's id: the class name of the screen that shows it */
		public String id = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String sourceUrl = "";
		public String description = "";
		public String sourceTag = "";
		public String thumbnailUrl = "";

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the addItems loop between
		 * entries.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String key)
		{
			this.id = id;
			this.key = key;
		}

		/** Takes the tracks from the string arrays as they are, fetching nothing. */
		public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// Titles, descriptions and types must be at least as long as files. Feeds stay single
			// FEED items, and state stays PENDING, which build() accepts.
			for(int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], kindOf(types[i])));
			return this;
		}

		/**
		 * Adds the tracks of the arrays; each podcast feed is fetched and its episodes take its
		 * place. A cancel is seen between entries. A feed that can't be read fails the build.
		 */
		public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Each call starts over as RUNNING, so a cancel made before the call is lost. Items
			// from earlier calls stay, and new ones are appended.
			state = PlaylistLoader.LoaderState.RUNNING;
			// A cancel or a failed feed ends the loop. Tracks already added stay in items, but
			// build() then returns null.
			for(int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++)
			{
				AudioItem.Kind kind = kindOf(types[i]);
				if(kind != AudioItem.Kind.FEED)
				{
					items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
					continue;
				}
				try
				{
					// This does network I/O on the calling thread, so addItems belongs off the
					// main thread. Episodes land where the feed entry sits, and a cancel during
					// the fetch counts only after it returns.
					readFeed(files[i]);
				}
				catch(IOException | XmlPullParserException e)
				{
					// HTTP error statuses make getInputStream throw, so they end up here as well.
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			if(state == PlaylistLoader.LoaderState.RUNNING)
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		// Each <item> of an RSS feed with an <enclosure url> becomes a remote file.
		private void readFeed(String address) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
			try(InputStream in = connection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem episode = null;
				for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					// Tags before the first item, such as the channel's own title, are skipped
					// because episode is still null.
					if(event == XmlPullParser.START_TAG && "item".equals(parser.getName()))
					{
						episode = new AudioItem("", "", "", AudioItem.Kind.FILE);
					}
					else if(event == XmlPullParser.START_TAG && episode != null)
					{
						// nextText() leaves the parser on the matching end tag, so the loop's
						// next() moves past it.
						if("enclosure".equals(parser.getName()))
							episode.uri = parser.getAttributeValue(null, "url");
						else if("title".equals(parser.getName()))
							episode.title = parser.nextText();
						else if("description".equals(parser.getName()))
							episode.description = parser.nextText();
					}
					else if(event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
					{
						// Only an episode with a non-empty enclosure url is kept. Its title and
						// description stay empty when the item has none.
						if(episode != null && episode.uri != null && episode.uri.length() > 0)
							items.add(episode);
						episode = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** @return the playlist, or null when the build failed or was cancelled */
		public Playlist build()
		{
			if(state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			// A copy of the items, so later addItems calls don't reach this playlist. Its index
			// starts at 0.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.playlistId = id;
			playlist.playlistName = key;
			// The folder is the text before the first slash: "music/list1" gives "music", while
			// "list1" or "/list1" give an empty folder.
			playlist.folder = key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.sourceUrl = sourceUrl;
			playlist.description = description;
			playlist.sourceTag = sourceTag;
			playlist.thumbnailUrl = thumbnailUrl;
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/** Saves a playlist to an app file as JSON, with the time of the save, and loads it back. */
	public static class PlaylistLoader
	{
		/** The state of a build, a load or a save. */
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** when the loaded file was saved */
		public long loadedAtMillis;
		private Playlist playlist;
		/**
		 * Kept by load() and turned into a Playlist only in getPlaylist().
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String file) throws IOException
		{
			state = LoaderState.RUNNING;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try(InputStream in = context.openFileInput(file))
			{
				byte[] buffer = new byte[8192];
				// Reads 8 KB at a time, and stops early once another thread moves state off
				// RUNNING.
				for(int count; (count = in.read(buffer)) >= 0 && state == LoaderState.RUNNING; )
					data.write(buffer, 0, count);
			}
			// A stopped read leaves json and loadedAtMillis as they were.
			if(state != LoaderState.RUNNING)
				return;
			try
			{
				json = new JSONObject(data.toString("UTF-8"));
				// A file without savedAt fails here too. Tracks aren't read yet, so a bad track
				// shows only as null from getPlaylist().
				loadedAtMillis = json.getLong("savedAt");
				state = LoaderState.DONE;
			}
			catch(JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String file) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
									.put("description", item.description).put("artist", item.artist)
									.put("album", item.album).put("year", item.year).put("kind", item.kind.name()));
				}
				// savedAt is this save's wall-clock time, which load() reads back into
				// loadedAtMillis. These keys must match the ones getPlaylist() reads.
				JSONObject saved = new JSONObject().put("savedAt", System.currentTimeMillis())
								.put("id", playlist.playlistId).put("name", playlist.playlistName)
								.put("folder", playlist.folder).put("index", playlist.index)
								.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
								.put("playerState", playlist.playerState.name()).put("sourceUrl", playlist.sourceUrl)
								.put("description", playlist.description).put("sourceTag", playlist.sourceTag)
								.put("thumbnailUrl", playlist.thumbnailUrl).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try(OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE))
				{
					out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			}
			catch(JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/** @return the loaded playlist, or null before a load has succeeded */
		public Playlist getPlaylist(Context context)
		{
			// Each call builds a new Playlist from json, so two calls give separate instances.
			if(json == null)
				return null;
			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for(int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
									track.getString("description"), AudioItem.Kind.valueOf(track.getString("kind")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.playlistId = json.getString("id");
				loaded.playlistName = json.getString("name");
				loaded.folder = json.getString("folder");
				loaded.index = json.getInt("index");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				loaded.sourceUrl = json.getString("sourceUrl");
				loaded.description = json.getString("description");
				loaded.sourceTag = json.getString("sourceTag");
				loaded.thumbnailUrl = json.getString("thumbnailUrl");
				return loaded;
			}
			catch(JSONException e)
			{
				return null;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}
}
