/*
 * Runs the ScreenJobs screen tests against Audio547710, whose list has four rows: two episodes
 * from a served RSS feed, then the Welcome and Live radio tracks. The feed handler counts requests
 * and can be held back by a latch. This lets the tests check that a relaunch reuses the saved list
 * without a fetch, that Refresh keeps its action view expanded while the feed is pending, and that
 * stopping the screen writes the playlist file.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio547710Test extends ScreenJobs {
	private static final String SAVED = "com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * Starts at count zero so the feed answers at once. It is volatile because the test thread
	 * swaps in a new latch while the HTTP server thread awaits it.
	 */
	private volatile CountDownLatch feedGate = new CountDownLatch(0);

	@Override Class<? extends Activity> screen() { return Audio547710.class; }

	@Override String title() { return "Berkah podcast"; }

	@Override String[] rows() { return new String[] {"Episode 2", "Episode 1", "Welcome", "Live radio"}; }

	@Override int assetRow() { return 2; }

	@Override int remoteRow() { return 0; }

	@Override int liveRow() { return 3; }

	@Override
	void serve() throws Exception {
		// Clears the manager's static playlist first, so a list left in memory by an earlier test
		// cannot stand in for the one loaded or fetched here.
		Audio547710_PlaylistManager.setCurrentPlaylist(null);
		super.serve();
		host.serve("/feed.xml", exchange -> {
			feedRequests.incrementAndGet();
			// Waits at most 10 seconds and then answers regardless, so a latch that is never
			// counted down cannot hold the server thread for good.
			try { feedGate.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
			Host.send(exchange, "application/rss+xml", Host.FEED.getBytes());
		});
	}

	private MenuItem refresh() {
		// Idles the main looper first so pending menu work has run before the Refresh item is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void expandsTheFeedOnceSavesItAndRefreshesOnRequest() {
		// The launch before this test body is expected to have fetched the feed exactly once.
		assertEquals(1, feedRequests.get());
		assertTrue(activity.getFileStreamPath("Audio547710_playlist.json").exists());
		assertFalse(refresh().isActionViewExpanded());

		// a second start loads the saved list, younger than a day, without fetching the feed
		controller.pause().stop().destroy();
		controller = host.launch(Audio547710.class);
		activity = controller.get();
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows().length);
		assertEquals(1, feedRequests.get());

		// Refresh fetches it again, with the spinner until the list is expanded
		feedGate = new CountDownLatch(1);
		menu(R.id.refresh);
		host.runUntil(() -> feedRequests.get() == 2);
		assertTrue(refresh().isActionViewExpanded());
		feedGate.countDown();
		host.runUntil(() -> !refresh().isActionViewExpanded());
		assertEquals("Episode 1", ((TrackAdapter) list().getAdapter()).getItem(1).title);
	}

	@Test
	public void theListIsSavedWhenTheScreenStops() {
		// Deleting the file first means that its existence afterwards proves the stop wrote it.
		activity.deleteFile("Audio547710_playlist.json");
		host.listen(SAVED);
		controller.pause().stop();
		host.runUntilHeard(SAVED);
		assertTrue(activity.getFileStreamPath("Audio547710_playlist.json").exists());
		controller.destroy();
	}
}
