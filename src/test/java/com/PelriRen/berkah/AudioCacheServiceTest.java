/*
 * Tests AudioCacheService by calling onStartCommand directly and waiting on its local broadcasts
 * through Host, with audio served from a loopback HTTP server. The cases cover a download into the
 * cache with an autoplay PendingIntent, refusal of a non-audio response, skipping an already
 * cached file, cancelling a slow download, and deletion. They also cover writing and reading the
 * index through AudioCacheSaver and AudioCacheLoader. The last test drives the bound service to
 * switch index files, merge one in, and record a download broadcast in the index that broadcast
 * names.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import com.PelriRen.berkah.CacheItem.CacheState;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.PelriRen.berkah.AudioCache.broadcast.";
	private static final String EXTRA = "com.PelriRen.berkah.extra.";
	/**
	 * Registered in the field initializer, so every broadcast the tests wait for is heard from the
	 * first command on; Host.stop unregisters it after each test.
	 */
	private final Host host = new Host().listen(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
			BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED",
			"com.PelriRen.berkah.AudioCacheLoader.broadcast.LOADED");
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	private final byte[] song = "ID3 a song".getBytes();

	@After
	public void stop() {
		host.stop();
	}

	private void command(String action, String extra, String value) {
		// Every command sent through here carries exactly one string extra and start id 1.
		Intent intent = new Intent("com.PelriRen.berkah.AudioCache.action." + action).putExtra(EXTRA + extra, value);
		cache.onStartCommand(intent, 0, 1);
	}

	private String download() throws Exception {
		String uri = host.serve("/song.mp3", "audio/mpeg", song);
		// The autoplay intent is an immutable broadcast with action test.PLAY, which the first
		// test expects to find among the application's sent broadcasts once the download finishes.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		cache.onStartCommand(new Intent("com.PelriRen.berkah.AudioCache.action.DOWNLOAD")
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		host.runUntilHeard(BROADCAST + "DOWNLOADED");
		return uri;
	}

	@Test
	public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
		String uri = download();
		Intent done = host.heard(BROADCAST + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
		// The path in the DOWNLOADED broadcast must equal getCachePath for the same URI and lie
		// inside the cache map's directory.
		assertEquals(cache.getCachePath(uri), file.getPath());
		assertTrue(file.getPath().startsWith(cache.cacheMap.getCacheDirectory()));
		assertEquals("ID3 a song", new String(Files.readAllBytes(file.toPath())));
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.saved);
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aPageServedInPlaceOfAudioIsRefused() throws Exception {
		// The body is HTML with a text/html type, so the download must end in ERROR and leave
		// nothing in the cache.
		String uri = host.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		command("DOWNLOAD", "FROM_URI", uri);
		host.runUntilHeard(BROADCAST + "ERROR");
		assertEquals(CacheState.ERROR, cache.getCacheItem(uri).state);
		assertFalse(cache.isInCache(uri));
	}

	@Test
	public void aCachedFileIsNotDownloadedAgainAndACancelledDownloadStops() throws Exception {
		String uri = download();
		command("DOWNLOAD", "FROM_URI", uri);
		host.runUntilHeard(BROADCAST + "ALREADY_IN_CACHE");
		assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
		// Finding the file already cached also ends the service's foreground state.
		assertTrue(shadowOf(cache).isForegroundStopped());

		String slow = host.serve("/slow.mp3", exchange -> {
			// Declares 1 MiB but writes 200 blocks of 1 KiB, one every 20 ms, so the transfer
			// lasts about 4 seconds and is still DOWNLOADING when the cancel arrives. Any write
			// failure ends the handler quietly.
			exchange.sendResponseHeaders(200, 1 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception ignored) {
			}
		});
		cache.queueDownload(slow);
		host.runUntil(() -> cache.getCacheItem(slow).state == CacheState.DOWNLOADING);
		cache.cancelDownload(slow);
		host.runUntil(() -> cache.getCacheItem(slow).state == CacheState.CANCELLED);
		// A cancelled download leaves no partial file at the cache path.
		assertFalse(new File(cache.getCachePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = download();
		File file = new File(cache.getCachePath(uri));
		command("DELETE", "FROM_URI", uri);
		host.runUntilHeard(BROADCAST + "DELETED");
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).saved);
		// Deleting keeps the entry but returns it to READY with the saved flag cleared.
		assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
		assertEquals(file.getPath(), host.heard(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void theIndexIsSavedAndLoadedBack() throws Exception {
		// The state, saved flag and progress set here are exactly the values checked after the
		// reload.
		cache.setStatus("http://127.0.0.1/a.mp3", CacheState.PAUSED);
		cache.setSavedFlag("http://127.0.0.1/a.mp3", true);
		cache.setProgress("http://127.0.0.1/a.mp3", 42);
		command("SAVE_CACHE", "FILENAME", "index.dat");
		host.runUntilHeard(BROADCAST + "SAVED");
		// Dropping the in-memory map for index.dat forces LOAD_CACHE to read the file instead of
		// reusing the map.
		AudioCacheService.putCacheMap("index.dat", null);

		command("LOAD_CACHE", "FILENAME", "index.dat");
		host.runUntilHeard("com.PelriRen.berkah.AudioCacheLoader.broadcast.LOADED");
		CacheItem loaded = AudioCacheService.getCacheMap("index.dat").getItem("http://127.0.0.1/a.mp3");
		assertEquals(CacheState.PAUSED, loaded.state);
		assertTrue(loaded.saved);
		assertEquals(42, loaded.progress);

		// A missing index file is reported with the ERROR broadcast.
		command("LOAD_CACHE", "FILENAME", "missing.dat");
		host.runUntilHeard(BROADCAST + "ERROR");
	}

	@Test
	public void aChangeMadeWhileTheIndexIsSavedIsSavedNextTime() throws Exception {
		command("SAVE_CACHE", "FILENAME", "index.dat");
		File index = host.app.getFileStreamPath("index.dat");
		// Hands the saver its start intent directly, so the write begins before the change below.
		// The loop waits for the file to appear, and the sleep lets the write get under way.
		host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		while (!index.exists()) Thread.sleep(5);
		Thread.sleep(50);
		// This change lands while the save is in progress, so it may be missing from the file
		// written by that save.
		cache.setStatus("http://127.0.0.1/b.mp3", CacheState.PAUSED);
		host.runUntilHeard(BROADCAST + "SAVED");

		host.heard.clear();
		cache.onStartCommand(new Intent("com.PelriRen.berkah.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "index.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		// With ONLY_IF_CHANGED a new save is still started, because the change made during the
		// earlier save has not been written yet; the next wait runs that save.
		assertNotNull(shadowOf(host.app).peekNextStartedService());
		host.runUntilHeard(BROADCAST + "SAVED");
		assertEquals(CacheState.PAUSED, AudioCacheMap.read(index).getState("http://127.0.0.1/b.mp3"));
	}

	@Test
	public void theBinderSwitchesMergesAndUpdatesIndexFiles() throws Exception {
		// The binder's service field yields, through get(), the running AudioCacheService that the
		// rest of the test drives.
		AudioCacheService bound = (AudioCacheService) ((AudioCacheBinder<?>) cache.onBind(new Intent())).service.get();
		bound.setStatus("zero", CacheState.READY);
		bound.changeCurrent("first.dat");
		bound.setStatus("one", CacheState.READY);
		bound.changeCurrent("second.dat");
		// Switching to second.dat writes first.dat. That file must then hold both the entry set
		// before the first switch and the one set after it, and the current map no longer knows
		// "one".
		host.runUntil(() -> host.app.getFileStreamPath("first.dat").exists() && host.heard(BROADCAST + "SAVED") != null);
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("first.dat")).isDownloaded("one"));
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("first.dat")).isDownloaded("zero"));
		assertFalse(bound.isDownloaded("one"));

		AudioCacheMap other = new AudioCacheMap(null);
		other.setState("two", CacheState.DOWNLOADED);
		other.write(host.app.getFileStreamPath("other.dat"));
		bound.setStatus("three", CacheState.READY);
		// loadIfMissing merges other.dat into the current map and deletes the file, and it keeps
		// "three", which was set before the merge.
		bound.loadIfMissing("other.dat");
		host.runUntil(() -> bound.isDownloaded("two") && !host.app.getFileStreamPath("other.dat").exists());
		assertTrue(bound.isDownloaded("three"));

		// a download that belongs to first.dat is recorded there
		host.heard.clear();
		// A FileDownloader broadcast that names first.dat as its index must be written into
		// first.dat rather than the current map, with state DOWNLOADED and the given path. It must
		// also be echoed as the cache's own DOWNLOADED broadcast.
		android.support.v4.content.LocalBroadcastManager.getInstance(host.app).sendBroadcast(
				new Intent("com.PelriRen.berkah.FileDownloader.broadcast.DOWNLOADED")
						.putExtra(EXTRA + "FROM_URI", "four").putExtra(EXTRA + "TO_PATH", "/cache/four")
						.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "first.dat"));
		host.runUntilHeard(BROADCAST + "DOWNLOADED");
		CacheItem four = AudioCacheMap.read(host.app.getFileStreamPath("first.dat")).getItem("four");
		assertEquals(CacheState.DOWNLOADED, four.state);
		assertEquals("/cache/four", four.path);
		assertNotNull(host.heard(BROADCAST + "DOWNLOADED"));
	}
}
