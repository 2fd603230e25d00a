/*
 * Finds the app's launcher activity whose class name ends in "." plus the screen property
 * (Audio539342 by default), and fails if there is none. It serves the feed and the stream page,
 * launches the screen and waits for its first rows. It then lays the screen out at 480 x 800 and
 * prints the title, each row's two texts, the playing track, the times and the control states.
 * Finally it draws the screen into a PNG under target/.
 */
package com.PelriRen.berkah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens a launcher screen (-Dscreen, Audio539342 by default) as the device
 * would, prints what it shows and writes a screenshot to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String screen = System.getProperty("screen", "Audio539342");
		Class<? extends Activity> launcher = null;
		// Looks only at this app's launcher entries. If several names match, the last one wins.
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0))
			if (info.activityInfo.name.endsWith("." + screen))
				launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		if (launcher == null) throw new AssertionError("no launcher screen " + screen);
		// what the track data points at: the podcast feed and the live stream's server
		host.serve("/feed.xml", "application/rss+xml", Host.FEED.getBytes());
		host.serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Morning</body></html>".getBytes());
		Activity activity = host.launch(launcher).get();
		RecyclerView rows = activity.findViewById(R.id.recycler);
		host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);

		System.out.println("Screen: " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		// Lays the screen out by hand. Only rows within the 800 px height become children, so only
		// those are printed.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			// Assumes each row's first two children are TextViews: the title, then the second
			// text.
			System.out.println("Row " + i + ": " + ((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
		System.out.println("Play button: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", pause button: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", seek bar: " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream throws if target/ does not exist. The bitmap has the same 480 x 800
		// size as the layout.
		File file = new File("target/screen-" + screen + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		host.stop();
	}
}
