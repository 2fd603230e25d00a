/*
 * Static helpers that resolve theme attributes, and derive semi-transparent colours from a base
 * colour by swapping its alpha byte.
 */
package com.PelriRen.berkah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours read from the theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** @return the resource a theme attribute points to, or 0 */
	public static int resolveThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveAttribute follows references to the final value; resourceId is 0 when that value
		// isn't a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** @return the primary text colour of a style, such as the toolbar's theme */
	public static int getThemeResource(Context context, int styleId)
	{
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.textColorPrimary });
		// Opaque white when the style sets no primary text colour; recycle() hands the array back.
		int color = a.getColor(0, 0xffffffff);
		a.recycle();
		return color;
	}

	/** The primary text colour at the alpha of the controls. */
	public static int getAccentColor(int textColor)
	{
		// Keeps the RGB and sets alpha 0xdf: 0xff212121 becomes 0xdf212121.
		return (textColor & 0x00ffffff) | 0xdf000000;
	}

	/** The accent at the alpha of secondary text, against the same text colour. */
	public static int getSecondaryColor(int textColor, int accentColor)
	{
		// Alpha 0x8a on the accent's RGB: 0xdf3366ff becomes 0x8a3366ff.
		return (accentColor & 0x00ffffff) | 0x8a000000;
	}

	public static int getThemeColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
