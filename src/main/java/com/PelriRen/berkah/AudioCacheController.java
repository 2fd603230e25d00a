/*
 * Declares what clients may ask of the audio cache, keyed by track uri or cache file name, and the
 * callback that reports state changes of an entry.
 */
package com.PelriRen.berkah;

import android.app.PendingIntent;

/** What a client of the audio cache may ask of it. */
public interface AudioCacheController
{
	/** Told of every change of an entry's state. */
	interface StatusCallback
	{
		/**
		 * key is the entry's key in AudioCacheMap, as passed to setState.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean queueDownload(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	boolean deleteCached(String uri);

	void changeCurrent(String desiredFilename);

	void loadIfMissing(String filename);

	CacheItem getCacheItem(String uri);

	boolean isDownloaded(String uri);

	boolean isInCache(String uri);

	String getCachePath(String uri);
}
