/*
 * Holds two process-wide flags in package-private static fields, so classes of the package may set
 * them while all others can only read them.
 */
package com.PelriRen.berkah;

/** Whether tracks may be cached, and whether queued tracks are downloaded without being asked. */
public final class CacheSettings
{
	static boolean enabled = true;
	static boolean autoDownload = false;

	private CacheSettings()
	{
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean isAutoDownload()
	{
		return autoDownload;
	}
}
