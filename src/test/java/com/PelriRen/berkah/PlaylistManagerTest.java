/*
 * Tests the two playlist managers through startService intents that Host.runUntil delivers,
 * checking their static current playlists and their local broadcasts. Audio539342's manager saves
 * and loads a playlist file and reports a missing or too-old file by status. Audio547710's manager
 * expands a playlist with episodes from a served RSS feed plus fixed resource tracks, saves the
 * result, and can be cancelled mid-fetch.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX_539342 = "com.PelriRen.berkah.Audio539342.PlaylistManager.";
	private static final String PREFIX_547710 = "com.PelriRen.berkah.Audio547710.PlaylistManager.";
	private static final String EXTRA = "com.PelriRen.berkah.PlaylistManager.extra.";
	/**
	 * Every broadcast the tests wait on is registered up front, so none is missed while a command
	 * runs.
	 */
	private final Host host = new Host().listen(PREFIX_539342 + "broadcast.PLAYLIST_LOADED", PREFIX_539342 + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX_539342 + "broadcast.PLAYLIST_SAVED", PREFIX_539342 + "broadcast.ERROR", PREFIX_547710 + "broadcast.PLAYLIST_EXPANDED",
			PREFIX_547710 + "broadcast.PLAYLIST_SAVED", PREFIX_547710 + "broadcast.ERROR");

	@Before
	public void noPlaylist() {
		// The managers hold their current playlists statically, so each test starts from none.
		Audio539342_PlaylistManager.setCurrentPlaylist(null);
		Audio547710_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stop() {
		host.stop();
	}

	private Intent intent(String prefix, String action, String filename) {
		// Picks the manager by which prefix constant was passed and builds an explicit intent, so
		// Host routes it by component class name.
		Class<?> manager = prefix == PREFIX_539342 ? Audio539342_PlaylistManager.class : Audio547710_PlaylistManager.class;
		return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	private Playlist tracks() {
		// Builds three tracks from the Audio539342 resource arrays; index 2 is the Live radio
		// stream.
		return new Playlist.PlaylistBuilder(host.app).setTracks(host.app,
				R.array.Audio539342_track_files, R.array.Audio539342_track_titles,
				R.array.Audio539342_track_descriptions, R.array.Audio539342_track_types).build();
	}

	@Test
	public void savesAndLoadsAFreshPlaylist() {
		Playlist playlist = tracks();
		// The index set before saving is the one the loaded playlist must report.
		playlist.setCurrentIndex(2);
		Audio539342_PlaylistManager.setCurrentPlaylist(playlist);
		host.app.startService(intent(PREFIX_539342, "SAVE", "list.json"));
		host.runUntilHeard(PREFIX_539342 + "broadcast.PLAYLIST_SAVED");

		Audio539342_PlaylistManager.setCurrentPlaylist(null);
		// A 60-second maximum age makes the file just written FRESH.
		host.app.startService(intent(PREFIX_539342, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		host.runUntilHeard(PREFIX_539342 + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = Audio539342_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertEquals("Live radio", loaded.itemAt(2).title);
		assertEquals(AudioItem.Kind.STREAM, loaded.itemAt(2).kind);
		assertEquals(2, loaded.currentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio539342_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void anOldOrMissingFileIsNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(tracks()).save(host.app, "old.json");
		// Sleeping 20 ms makes the file older than the 10 ms maximum age below, so it is reported
		// STALE.
		Thread.sleep(20);
		host.app.startService(intent(PREFIX_539342, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		host.runUntilHeard(PREFIX_539342 + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", host.heard(PREFIX_539342 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		host.heard.clear();
		// No maximum age is given here; a missing file gives NOT_FOUND and leaves the current
		// playlist null.
		host.app.startService(intent(PREFIX_539342, "LOAD", "none.json"));
		host.runUntilHeard(PREFIX_539342 + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", host.heard(PREFIX_539342 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio539342_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void savingNoPlaylistIsAnError() {
		// Nothing is current after the @Before reset, so SAVE has no playlist and reports
		// ERROR_SAVING.
		host.app.startService(intent(PREFIX_539342, "SAVE", "list.json"));
		host.runUntilHeard(PREFIX_539342 + "broadcast.ERROR");
		assertEquals("ERROR_SAVING", host.heard(PREFIX_539342 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expand() {
		// Starts from an empty playlist with an id and folder path. The extras name the resource
		// arrays for the fixed tracks and ask for a save once the feed has been added.
		Audio547710_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
				"com.PelriRen.berkah.Audio547710", "Audio547710/playlist").build());
		return intent(PREFIX_547710, "EXPAND", "feed.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547710_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547710_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547710_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547710_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandingFetchesTheFeedAndSavesTheList() throws Exception {
		host.serve("/feed.xml", "application/rss+xml", Host.FEED.getBytes());
		Intent expand = expand();
		AudioService player = (AudioService) ((AudioCacheBinder<?>) host.service(AudioService.class).onBind(null)).service.get();
		// The bound player is given the manager's playlist beforehand, and afterwards it must hold
		// the same instance the manager reports.
		player.setPlaylist(Audio547710_PlaylistManager.getCurrentPlaylist());
		host.app.startService(expand);
		host.runUntil(() -> host.heard(PREFIX_547710 + "broadcast.PLAYLIST_EXPANDED") != null && host.heard(PREFIX_547710 + "broadcast.PLAYLIST_SAVED") != null);
		Playlist expanded = Audio547710_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, player.getPlaylist());
		// The four items are the two feed episodes first, then welcome.wav and the stream from the
		// resource arrays.
		assertEquals(4, expanded.size());
		assertEquals("Episode 2", expanded.itemAt(0).title);
		assertEquals("http://127.0.0.1:18080/e1.mp3", expanded.itemAt(1).uri);
		assertEquals(AudioItem.Kind.FILE, expanded.itemAt(1).kind);
		assertEquals("welcome.wav", expanded.itemAt(2).uri);
		assertEquals("Audio547710", expanded.folder);
		// Reading feed.json back must keep the stream kind of the last item.
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(host.app, "feed.json");
		assertEquals(AudioItem.Kind.STREAM, saved.getPlaylist(host.app).itemAt(3).kind);
	}

	@Test
	public void aCancelStopsTheExpansion() throws Exception {
		host.serve("/feed.xml", exchange -> {
			// Delaying the feed by 500 ms keeps the expansion running long enough for the CANCEL
			// below to reach it.
			try { Thread.sleep(500); } catch (InterruptedException ignored) { }
			Host.send(exchange, "application/rss+xml", Host.FEED.getBytes());
		});
		host.app.startService(expand());
		// Waiting until the manager reports that it is expanding ensures the cancel hits a running
		// expansion.
		host.runUntil(() -> Audio547710_PlaylistManager.isExpanding(host.app));
		host.app.startService(intent(PREFIX_547710, "CANCEL", null));
		host.runUntilHeard(PREFIX_547710 + "broadcast.ERROR");
		assertEquals("CANCELLED_EXPANDING", host.heard(PREFIX_547710 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNotNull(Audio547710_PlaylistManager.getCurrentPlaylist());
		// After the cancel, a current playlist is still present and still has no items.
		assertEquals(0, Audio547710_PlaylistManager.getCurrentPlaylist().size());
	}
}
