// Stand-in for the ad service, which is not rebuilt here: no ad is loaded, and the banner space
// stays empty and hidden.
package com.PelriRen.berkah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout layout)
	{
		if(layout != null)
			layout.setVisibility(View.GONE);
	}

	public static void resume()
	{
	}
}
