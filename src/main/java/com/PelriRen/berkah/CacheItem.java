/*
 * A mutable record that AudioCacheMap sets field by field and writes to JSON under these field
 * names, so the fields and CacheState names form the stored format.
 */
package com.PelriRen.berkah;

/** One entry of an AudioCacheMap: where a track is cached and how far it got. */
public class CacheItem
{
	public enum CacheState
	{
		/**
		 * Stored with name() and read back with valueOf, so renaming a constant makes saved index
		 * files fail to read.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String path = "";
	// the name of the cached file in the cache directory
	public String filename = "";
	public CacheState state = CacheState.NONE;
	public int progress;
	// true while the downloaded file is kept
	public boolean saved;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
