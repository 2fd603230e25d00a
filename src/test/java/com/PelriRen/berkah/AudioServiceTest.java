/*
 * Tests AudioService, taken from its binder, against the three Audio539342 tracks, with
 * Robolectric's ShadowMediaPlayer in place of a real player. Each command goes through
 * onStartCommand and then advances the main looper's clock, so preparation delays and track
 * completions happen on a controlled timeline. The service's local broadcasts are checked for
 * state, text, position and errors. The cases cover transport controls, repeat modes at the end of
 * a track, a pause during preparation, a source that fails to open, and a play request for a
 * playlist not yet loaded.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String BROADCAST = "com.PelriRen.berkah.broadcast.";
	private final Host host = new Host().listen(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
			BROADCAST + "TRACK_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every source reports a 3000 ms duration and takes 100 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		service = (AudioService) ((AudioCacheBinder<?>) host.service(AudioService.class)
				.onBind(new Intent("com.PelriRen.berkah.audio.action.START"))).service.get();
		playlist = new Playlist.PlaylistBuilder("com.PelriRen.berkah.Audio539342", "Audio539342/playlist")
				.setTracks(host.app, R.array.Audio539342_track_files, R.array.Audio539342_track_titles,
						R.array.Audio539342_track_descriptions, R.array.Audio539342_track_types).build();
		service.setPlaylist(playlist);
	}

	@After
	public void stop() {
		host.stop();
	}

	private void command(String action, int index) {
		service.onStartCommand(new Intent("com.PelriRen.berkah.audio.action." + action)
				.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", index), 0, 1);
		// 200 ms of looper time is longer than the 100 ms preparation delay, so a PLAY has reached
		// the playing state when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private String lastState() {
		// Returns the STATE extra of the last STATE_CHANGED broadcast heard, or null if none has
		// arrived.
		String state = null;
		for (Intent intent : host.heard)
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) state = intent.getStringExtra("com.PelriRen.berkah.extra.STATE");
		return state;
	}

	@Test
	public void playsPausesStopsAndMovesBetweenTracks() {
		command("PLAY", 0);
		assertEquals("Playing", lastState());
		assertEquals("Intro", service.getTrackTitle());
		assertEquals("Intro", host.heard(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.PelriRen.berkah.extra.NOW_PLAYING_TEXT"));
		assertEquals(3000, service.getDuration());
		assertTrue(service.getPosition() >= 0);

		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, host.heard(BROADCAST + "POSITION_CHANGED").getIntExtra("com.PelriRen.berkah.extra.SEEK_POSITION", 0));

		command("PAUSE", -1);
		assertTrue(service.isPaused());
		command("PLAY", 0);
		assertTrue(service.isPlaying());
		// Resuming after the pause continues from the seek position instead of starting the track
		// again.
		assertTrue(service.getPosition() >= 1500);

		command("NEXT", -1);
		assertEquals("Song", service.getTrackTitle());
		assertTrue(service.isStreaming());
		command("PREVIOUS", -1);
		assertEquals(0, playlist.currentIndex());
		command("STOP", -1);
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aFinishedTrackMovesOnByTheRepeatMode() {
		command("PLAY", 2);
		// 3500 ms is longer than the 3000 ms duration, so track 2 finishes; with no repeat mode
		// set, playback stops there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(service.isPlaying());
		assertEquals(2, playlist.currentIndex());

		// Track 2 is the last of three, so ALL_TRACKS wraps the next finish to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.currentIndex());
	}

	@Test
	public void aPauseWhilePreparingHoldsTheTrackUntilAPlay() {
		// A 1000 ms preparation delay keeps the track preparing through the 200 ms each command
		// idles, so the PAUSE arrives mid-preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 1000));
		command("PLAY", 0);
		command("PAUSE", -1);
		assertEquals("Paused", lastState());
		command("PLAY", 0);
		assertTrue(service.isPreparing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPlaying());

		command("NEXT", -1);
		command("PAUSE", -1);
		// The pause given while the next track prepares holds it at position 0 once preparation
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPaused());
		assertEquals(0, service.getPosition());
		command("PLAY", 1);
		assertTrue(service.isPlaying());
		assertEquals("Song", service.getTrackTitle());
	}

	@Test
	public void aSourceThatCannotBeOpenedIsAnError() {
		// Opening the Song URL throws, so a PLAY of index 1 must stop the service and report the
		// exception's message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18080/song.mp3"), new IOException("no such file"));
		command("PLAY", 1);
		assertTrue(service.isStopped());
		assertTrue(host.heard(BROADCAST + "ERROR").getStringExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE").contains("no such file"));
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItToBeLoaded() {
		Playlist other = new Playlist.PlaylistBuilder("other", "Audio539342/other").setTracks(host.app, R.array.Audio539342_track_files,
				R.array.Audio539342_track_titles, R.array.Audio539342_track_descriptions,
				R.array.Audio539342_track_types).build();
		service.onStartCommand(new Intent("com.PelriRen.berkah.audio.action.PLAY")
				.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", 1)
				.putExtra("com.PelriRen.berkah.extra.PLAYLIST_ID", "other"), 0, 1);
		// The request names a playlist other than the current one, so nothing is chosen until
		// onPlaylistLoaded delivers it; the service then switches playlists and plays index 1.
		assertNull(service.getCurrentItem());
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(other, service.getPlaylist());
		assertEquals("Song", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}
