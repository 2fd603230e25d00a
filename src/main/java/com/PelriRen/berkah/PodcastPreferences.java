/*
 * Reads player_mode from the default shared preferences, or STREAM when unset. A stored name that
 * is no PlayerMode makes valueOf throw.
 */
package com.PelriRen.berkah;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerMode getPlayerMode(Context context)
	{
		return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
						.getString("player_mode", PlayerMode.STREAM.name()));
	}
}
