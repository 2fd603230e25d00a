/*
 * Runs the screens' background jobs directly, without a screen. ShoutcastFetchTask turns the
 * stream server's comma-separated page into a LoadResult, and gives the single empty result for a
 * bad page or no server. AssetInfoTask and StreamInfoFetchTask read tags through the shadow
 * metadata retriever. SetRingtoneService copies an asset or a downloaded file into a public
 * folder, sets it as the default sound and broadcasts the outcome. Every callback result goes into
 * the shared results list. The host listens for both ringtone broadcasts from the start.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String RINGTONE = "com.PelriRen.berkah.SetRingtoneService.";
	private final Host host = new Host().listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
	private final List<Object> results = new ArrayList<>();
	private final List<String> resolved = new ArrayList<>();

	@After
	public void stop() {
		host.stop();
	}

	private LoadResult fetch(String uri) {
		results.clear();
		// Records every file the task resolves, with its code. The resolved list is never cleared,
		// so it keeps the history of the whole test.
		new ShoutcastFetchTask(new ShoutcastFetchTask.PlaylistLoadListener() {
			@Override public void onTaskFinished(LoadResult result) { results.add(result); }
			@Override public void onFileResolved(String uri, int code) { resolved.add(uri + " " + code); }
		}).execute(uri);
		// Waits for the finish callback and returns the first result, which fetch cleared
		// beforehand.
		host.runUntil(() -> !results.isEmpty());
		return (LoadResult) results.get(0);
	}

	@Test
	public void readsTheStreamServersFigures() throws Exception {
		host.serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Morning, live</body></html>".getBytes());
		// The figures come from /7.html on the stream's host and port, even though the stream is
		// at /live. They are mapped in order: current, status, peak, max, unique, bitrate.
		// Everything after the sixth comma is the name, commas included.
		LoadResult result = fetch("http://127.0.0.1:18080/live");
		assertEquals("Morning, live", result.getName());
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(25, result.uniqueListeners);
		assertEquals(128, result.bitrate);
	}

	@Test
	public void aBadPageOrNoServerGivesTheEmptyResult() throws Exception {
		host.serve("/7.html", "text/html", "<html><body>Not found</body></html>".getBytes());
		// assertSame shows that empty() is one shared instance. The resolved codes tell the cases
		// apart: -3 when the page has no figures, -1 when the server is gone.
		assertSame(LoadResult.empty(), fetch("http://127.0.0.1:18080/live"));
		host.stop();
		assertSame(LoadResult.empty(), fetch("http://127.0.0.1:18080/live"));
		assertEquals("[http://127.0.0.1:18080/live -3, http://127.0.0.1:18080/live -1]", resolved.toString());
	}

	private void registerTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private TrackMetadata await() {
		host.runUntil(() -> !results.isEmpty());
		// Removes the result it returns, so successive calls yield successive results.
		return (TrackMetadata) results.remove(0);
	}

	@Test
	public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio539342/intro.wav");
		// The data source must match the descriptor, offset and length the task reads, or the
		// shadow retriever finds no tags.
		registerTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		new AssetInfoTask(results::add).execute(afd);
		TrackMetadata asset = await();
		assertArrayEquals(new String[] {"Tagged", "Artist", "Album", "1999"},
				new String[] {asset.title, asset.artist, asset.album, asset.year});

		registerTags(DataSource.toDataSource("http://127.0.0.1:18080/song.mp3"));
		new StreamInfoFetchTask(results::add).execute("http://127.0.0.1:18080/song.mp3");
		assertEquals("Artist", await().artist);

		// The shadow throws for this URI. The task then hands null to its callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:18080/bad.mp3"), new IllegalArgumentException("unreadable"));
		new StreamInfoFetchTask(results::add).execute("http://127.0.0.1:18080/bad.mp3");
		assertNull(await());
	}

	private Intent ringtone(AudioItem item, int type) {
		// The asset folder given here is the one the asset lives under, as in
		// Audio539342/intro.wav.
		return new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
				.putExtra(RINGTONE + "AUDIO_FOLDER", "Audio539342").putExtra(RINGTONE + "RINGTONE_TYPE", type);
	}

	@Test
	public void setsAnAssetOrARemoteFileAsTheDefaultSound() throws Exception {
		host.app.startService(ringtone(new AudioItem("intro.wav", "Intro", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_ALARM));
		host.runUntilHeard(RINGTONE + "RINGTONE_SET");
		File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "intro.wav");
		assertEquals(4044, alarm.length());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

		// The earlier broadcast is cleared, so the next wait needs a fresh RINGTONE_SET.
		host.heard.clear();
		host.serve("/song.mp3", "audio/mpeg", "ID3 song".getBytes());
		host.app.startService(ringtone(new AudioItem("http://127.0.0.1:18080/song.mp3", "Song", "", AudioItem.Kind.FILE), RingtoneManager.TYPE_NOTIFICATION));
		host.runUntilHeard(RINGTONE + "RINGTONE_SET");
		File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.mp3");
		// A remote file is downloaded byte for byte into the public notifications folder, under
		// its URL's file name.
		assertEquals("ID3 song", new String(Files.readAllBytes(notification.toPath())));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

		host.heard.clear();
		host.app.startService(ringtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_RINGTONE));
		// A missing asset ends with the ERROR broadcast and leaves the ringtone unset.
		host.runUntilHeard(RINGTONE + "ERROR");
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
