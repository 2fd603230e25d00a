/*
 * Looks up the app's label: getAppIndex reads the label's resource id from the application info,
 * and getAppTitle turns such an id into its string.
 */
package com.PelriRen.berkah;

import android.content.Context;

/** The app's name. */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** @return the id of the app-name string */
	public static int getAppIndex(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppTitle(Context context, int index)
	{
		return context.getString(index);
	}
}
