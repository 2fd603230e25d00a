/*
 * Runs the screen tests inherited from ScreenJobs against Audio539342, giving its expected title,
 * its three row titles in list order, and the row indexes that assetRow, remoteRow and liveRow
 * refer to.
 */
package com.PelriRen.berkah;

import android.app.Activity;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio539342Test extends ScreenJobs {
	@Override Class<? extends Activity> screen() { return Audio539342.class; }

	@Override String title() { return "Berkah audio"; }

	@Override String[] rows() { return new String[] {"Intro", "Song", "Live radio"}; }

	@Override int assetRow() { return 0; }

	@Override int remoteRow() { return 1; }

	@Override int liveRow() { return 2; }
}
