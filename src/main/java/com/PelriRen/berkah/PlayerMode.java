/*
 * Has a single value, STREAM, the fallback PodcastPreferences returns when unset.
 */
package com.PelriRen.berkah;

/** How podcast episodes are played. */
public enum PlayerMode
{
	STREAM
}
