/*
 * ShoutcastFetchTask fills the public figures after construction. When a fetch fails it returns
 * the shared empty() instance instead, with every figure 0 and an empty name.
 */
package com.PelriRen.berkah;

/** The figures a live stream's server gives on its 7.html page. */
public class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult("");

	public int currentListeners;
	/** 1 when the stream is up */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String name;

	LoadResult(String name)
	{
		this.name = name;
	}

	/** The one result that stands for no figures. */
	public static LoadResult empty()
	{
		return EMPTY;
	}

	/** The title the server gives. */
	public String getName()
	{
		return name;
	}
}
