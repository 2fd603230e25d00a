/*
 * Gives every screen the same setup: onCreate calls the subclass's setContentView, then makes the
 * layout's toolbar the action bar and shows the Up arrow only when the screen says a parent is
 * reachable and names at least one. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady. onDelayedAdLoad is posted to the window's decor view, so it runs on a
 * later main-thread turn and not inside onCreate. Pressing Up opens the first parent named and
 * finishes this screen.
 */
package com.PelriRen.berkah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content view, makes the toolbar the action bar, tells
 * the screen the toolbar's colour, and goes Up to the first parent screen the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Whether a screen's theme is named with a word, such as "material". */
	public static class ParentChecker
	{
		/**
		 * Takes the activity's own manifest theme when it has one, else the application theme; an
		 * unknown component keeps the application theme. Case is ignored on both sides, and with
		 * no theme at all (id 0) the result is false.
		 */
		public boolean check(Activity activity, String word)
		{
			int theme = activity.getApplicationInfo().theme;
			try
			{
				int own = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				if(own != 0)
					theme = own;
			}
			catch(PackageManager.NameNotFoundException ignored)
			{
			}
			return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(word.toLowerCase());
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	/** The toolbar's colour, and the accent, or -1 to take the accent from the toolbar theme. */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
	}

	/** Called once the screen is shown, for the ads. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// With no toolbar view in the layout, or with the toolbar turned off, the screen gets no
		// support action bar and no Up arrow.
		if(isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// Uses the same non-empty check as onOptionsItemSelected, so the arrow is only shown
			// when pressing it leads somewhere.
			if(actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate has finished, so its views exist when it
		// is told the colour.
		if(isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/** The base adds no items of its own, whatever addOwnItems says. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String[] parents = getParentClassNamesArray();
		if(item.getItemId() == android.R.id.home && parents.length > 0)
		{
			// CLEAR_TOP reuses a parent already in the task and finishes the screens above it,
			// instead of stacking a new copy. Only the first name in the array is used, and
			// finishing keeps this screen off the back stack.
			startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
