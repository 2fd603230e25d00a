/*
 * Keeps one CacheItem per key in a concurrent map. Setters create entries lazily through obtain,
 * while getters return a fresh empty item for an unknown key and never add one. The loader, saver
 * and updater services move the map to and from disk with read and write. Of the setters, only
 * setState notifies statusCallback.
 */
package com.PelriRen.berkah;

import com.PelriRen.berkah.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem for each track uri the cache knows. Downloads go to the cache
 * directory, each under a name made from its uri. Kept on disk as a JSON object keyed by uri.
 */
public class AudioCacheMap
{
	public interface DeleteResultListener
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteResultListener deleteListener;
	public AudioCacheController.StatusCallback statusCallback;

	/**
	 * A ConcurrentHashMap, so entries can be set and read from several threads; it takes no null
	 * keys or values.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Adds an empty item for an unknown key, so a setter always has an item to change. A null key
	 * throws, because the map refuses nulls.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public void setState(String key, CacheState state)
	{
		obtain(key).state = state;
		if(statusCallback != null)
			statusCallback.onStatusChanged(key, state);
	}

	public void setSaved(String key, boolean saved)
	{
		obtain(key).saved = saved;
	}

	public void setPath(String key, String path)
	{
		CacheItem item = obtain(key);
		item.path = path;
		// filename is the last path segment: "/c/audio_cache/a.mp3" gives "a.mp3".
		item.filename = new File(path).getName();
	}

	public CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// A null or unknown key gives a new empty item each time. It is not added to the map, so
		// writing to it changes nothing.
		return item != null ? item : CacheItem.empty();
	}

	// The map knows the key.
	public boolean isDownloaded(String key)
	{
		return key != null && items.containsKey(key);
	}

	// A downloaded file is kept for the key.
	public boolean isInCache(String key)
	{
		CacheItem item = getItem(key);
		// Both conditions must hold: an entry marked saved but with an empty path counts as not
		// cached.
		return item.saved && item.path.length() > 0;
	}

	// The path of the key's file; a key the map does not know, such as a cached file's name, is
	// looked for under its download path.
	public String getPath(String key)
	{
		CacheItem item = getItem(key);
		return item.path.length() > 0 ? item.path : getDownloadPath(key);
	}

	public String getCacheDirectory()
	{
		// Android sets java.io.tmpdir to the app's cache directory.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	// The same name for the same uri: every character that a file name should not hold becomes '_'.
	public String getDownloadPath(String uri)
	{
		return new File(getCacheDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	// Entries of the other map replace those of this one.
	public void mergeFrom(AudioCacheMap other)
	{
		// putAll copies references, so the two maps then share the same CacheItem objects, and a
		// later change to one shows in both.
		items.putAll(other.items);
	}

	public static AudioCacheMap read(File file) throws IOException, JSONException
	{
		// The buffer is sized from the file length. The loop reads again because one read may
		// return fewer bytes than asked for, and it stops at end of stream.
		byte[] data = new byte[(int)file.length()];
		try(InputStream in = new FileInputStream(file))
		{
			int done = 0;
			while(done < data.length)
			{
				int count = in.read(data, done, data.length - done);
				if(count < 0)
					break;
				done += count;
			}
		}
		// Every entry needs all five fields and a CacheState name. A missing field throws
		// JSONException and an unknown state throws IllegalArgumentException, so one bad entry
		// fails the whole read.
		JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
		// The map that is read has no delete listener and no status callback.
		AudioCacheMap map = new AudioCacheMap(null);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.path = entry.getString("path");
			item.filename = entry.getString("filename");
			item.state = CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			item.saved = entry.getBoolean("saved");
			map.items.put(key, item);
		}
		return map;
	}

	public void write(File file) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
							.put("path", item.path)
							.put("filename", item.filename)
							.put("state", item.state.name())
							.put("progress", item.progress)
							.put("saved", item.saved));
		}
		// FileOutputStream truncates the file first, so the new JSON replaces the whole old index.
		try(OutputStream out = new FileOutputStream(file))
		{
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
