/*
 * Runs the jobs that both audio screens offer, as a user would, against a running screen, its
 * AudioService and a local page server. Subclasses name the screen class, its title, its row
 * titles and which rows are an asset, a remote file and a live stream; every test here then runs
 * against each subclass. Before each test the screen is launched and laid out, and the test waits
 * until the list holds every row. The helpers drive the screen the way a user does: taps, long
 * presses, menu picks and dialog buttons. They then wait on the host or on the main looper so that
 * the screen and the service have caught up before anything is asserted. pageRequests counts
 * fetches of the stream page, which lets tests prove that a result was cached.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs both audio screens offer, each run as a user runs it, through the real services. */
@Config(shadows = DeviceDialogs.class)
public abstract class ScreenJobs {
	/**
	 * Shared by every helper: it launches the screen, serves pages, gives access to the running
	 * service and waits for conditions.
	 */
	final Host host = new Host();
	final AtomicInteger pageRequests = new AtomicInteger();
	ActivityController<? extends Activity> controller;
	Activity activity;

	abstract Class<? extends Activity> screen();

	abstract String title();

	/** The titles of the rows once the list is there. */
	abstract String[] rows();

	/** Rows of an asset, a remote file and a live stream. */
	abstract int assetRow();

	abstract int remoteRow();

	abstract int liveRow();

	/** Serves what the screen's data points at. */
	void serve() throws Exception {
		// The live stream's info page: a comma-separated row of figures whose last field is the
		// stream title. showsTrackInfoOfFilesAndOfTheLiveStreamsServer reads 12 and 25 from it and
		// the title Morning.
		host.serve("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			Host.send(exchange, "text/html", "<html><body>12,1,30,100,25,128,Morning</body></html>".getBytes());
		});
	}

	@Before
	public void open() throws Exception {
		// Every source the shadow player opens reports 3000 ms length and no preparation delay.
		// This is why the seek bar max is 3000 and the total time reads 0:03; it must be set
		// before anything plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The pages are served before launch, so the screen finds them on first use.
		serve();
		controller = host.launch(screen());
		activity = controller.get();
		// Waits until the adapter exists and holds every row. layout() then binds the rows,
		// because findViewHolderForAdapterPosition gives null for a row that is not laid out.
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows().length);
		layout();
	}

	/** The screen goes, with the receivers it registered in the local broadcast manager. */
	@After
	public void close() {
		// A test may already have torn the screen down; destroying it a second time would fail.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		host.stop();
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	void layout() {
		View decor = activity.getWindow().getDecorView();
		// No window draws in a test, so the decor is measured and laid out by hand at 480 x 1600.
		// Only rows that fall within that height get view holders. Idling the looper afterwards
		// runs work that the layout posted.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		// After the click, the host gets a turn and the main looper clock moves on 100 ms, so
		// updates that the click posted or delayed have run before the test asserts.
		activity.findViewById(id).performClick();
		host.runUntil(() -> true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	void tapRow(int position) {
		layout();
		// Lays out again first, because playing a row or changing the list may have changed the
		// layout and left no holder for this position.
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** Long-presses a row: its context menu. */
	RoboMenu contextMenu(int position) {
		layout();
		// Stands in for a long press. A RoboMenu collects the items, and a ContextMenu proxy wraps
		// it: setHeader* calls do nothing and return the proxy, while every other call goes to
		// RoboMenu's method of the same name. A ContextMenu-only call such as clearHeader has no
		// RoboMenu match, so getMethod would throw. The row's own listener then fills the menu.
		View row = list().findViewHolderForAdapterPosition(position).itemView;
		RoboMenu menu = new RoboMenu(activity);
		ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> method.getName().startsWith("setHeader")
						? proxy : RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args));
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, row, null);
		return menu;
	}

	void select(RoboMenu menu, int group) {
		// Picks the first item whose group matches. The tests use the group as the action: 1 sets
		// the ringtone, 2 the notification sound, 3 the alarm, 4 shares the row, and 6 shows track
		// info.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no context menu item of group " + group);
	}

	void contextItem(int position, int group) {
		select(contextMenu(position), group);
	}

	void menu(int id) {
		// Idles before the click so that the options menu has been created, and after it so the
		// chosen action has run.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String sharedText() {
		// Takes the next activity the screen started, which must be the share intent, and returns
		// its text.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	AudioService player() {
		return host.service(AudioService.class);
	}

	void play(int position) {
		tapRow(position);
		// A tap only asks the service to play, so the test waits for playback and then idles until
		// the controls show it.
		host.runUntil(() -> player().isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String next() {
		// Returns the title the service now plays, so the caller can see which row Next chose.
		click(R.id.next);
		host.runUntil(() -> player().isPlaying());
		return player().getTrackTitle();
	}

	@Test
	public void opensWithItsTitleRowsAndIdleControls() {
		assertEquals(title(), activity.getTitle().toString());
		for (int i = 0; i < rows().length; i++)
			assertEquals(rows()[i], ((TrackAdapter) list().getAdapter()).getItem(i).title);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		// Before anything plays, the seek bar stays disabled.
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void playsATappedTrackAndFollowsTheControls() {
		play(assetRow());
		assertEquals(rows()[assetRow()], text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));

		// Acts as a user drag to 1500 ms (fromUser is true). The player keeps running, so the
		// position ends between 1500 and 1999, and the clock shows 0:01 because 1.5 s counts as
		// one whole second.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player().getPosition() >= 1500 && player().getPosition() < 1999);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(player().isPlaying());
		// Play after pause resumes from where it was, not from 0.
		assertTrue(player().getPosition() >= 1500);

		// Requires the row below assetRow() to exist, since Next without shuffle plays the
		// following row.
		assertEquals(rows()[assetRow() + 1], next());
		click(R.id.prev);
		host.runUntil(() -> player().isPlaying());
		assertEquals(rows()[assetRow()], player().getTrackTitle());

		menu(R.id.stop);
		host.runUntil(() -> player().isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aTappedRowPlaysItsOwnTrackInShuffleAndNextPlaysTheRowBelowWithout() {
		// With shuffle on, a tapped row must still play its own track and be shown in bold.
		click(R.id.indicator_shuffle);
		int last = rows().length - 1;
		for (int row = 0; row <= last; row++) {
			play(row);
			assertEquals(rows()[row], player().getTrackTitle());
			layout();
			TextView title = list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
			assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		}
		Set<String> played = new HashSet<>();
		// From the last row, last - 1 presses of Next must play every other row once and never
		// come back to the last one. With 4 rows, for example, 3 presses give 3 different titles,
		// none of them row 3.
		for (int i = 0; i < last; i++)
			played.add(next());
		assertFalse(played.contains(rows()[last]));
		assertEquals(last, played.size());

		menu(R.id.shuffle_mode_off);
		// Once shuffle is off, Next from row 0 plays row 1.
		play(0);
		assertEquals(rows()[1], next());
	}

	private String storedMode(String key) {
		// Both screens keep their modes in the same preferences file, and the modes are stored
		// there by name.
		return activity.getSharedPreferences("com.PelriRen.berkah.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	private int repeatIcon() {
		// The drawable resource the repeat button now shows, to tell repeat-one from repeat-all.
		return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theModeButtonsAndMenusChangeAndKeepTheModes() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
		// Each press of the repeat button moves the mode on one step: off, then the current track,
		// then all tracks. Each step shows a toast and stores the mode.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

		menu(R.id.repeat_mode_off);
		assertEquals("OFF", storedMode("REPEAT_MODE"));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", storedMode("PLAYLIST_MODE"));
		menu(R.id.repeat_mode_single);
		// The menu reaches the service as well as the preferences.
		assertEquals("ONE_TRACK", player().getRepeatMode().name());
	}

	@Test
	public void sharesTheListeningToTextAndGoesToTheCurrentTrack() {
		menu(R.id.share);
		assertTrue(sharedText().startsWith("Listening to "));
		// Group 4 shares the long-pressed row: "Listening to", then its title, and ending with its
		// URI.
		contextItem(remoteRow(), 4);
		String text = sharedText();
		assertTrue(text, text.startsWith("Listening to " + rows()[remoteRow()]));
		assertTrue(text, text.endsWith(((TrackAdapter) list().getAdapter()).getItem(remoteRow()).uri));
		menu(R.id.goto_current_track);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	Dialog trackInfo(int position) {
		Dialog shown = ShadowDialog.getLatestDialog();
		// A dialog still open from an earlier call is closed with its positive button. The shadow
		// is reset so that getLatestDialog cannot return the old dialog while the test waits for
		// the new one.
		if (shown instanceof AlertDialog && shown.isShowing()) {
			((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		ShadowDialog.reset();
		contextItem(position, 6);
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field gives null, which tells a field the screen left out from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsTrackInfoOfFilesAndOfTheLiveStreamsServer() {
		TrackAdapter adapter = (TrackAdapter) list().getAdapter();
		String remote = adapter.getItem(remoteRow()).uri;
		// Tags are registered for the remote row's exact URI, the same source the screen reads.
		// The asset row gets none, so its artist field stays hidden.
		DataSource source = DataSource.toDataSource(remote);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog info = trackInfo(remoteRow());
		assertEquals("Artist", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(adapter.getItem(remoteRow()).description, text(info, R.id.description_text));

		info = trackInfo(assetRow());
		assertEquals(rows()[assetRow()], text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.artist_text));

		info = trackInfo(liveRow());
		// The live row reads its title and listener figures from the served page. The page is
		// fetched only once for this test.
		assertTrue(text(info, R.id.title_text).endsWith("Morning"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 of 25"));
		assertEquals(1, pageRequests.get());

		// Pointing the asset row at a file that does not exist makes the info lookup fail, and the
		// screen then shows a toast instead of a dialog.
		adapter.getItem(assetRow()).uri = "missing.wav";
		ShadowToast.reset();
		contextItem(assetRow(), 6);
		host.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get the track info"));
	}

	@Test
	public void aBadStreamPageIsRememberedAndNotFetchedAgain() throws Exception {
		// The old handler is removed first so that the new one can take the same path. The new
		// page has none of the figures.
		host.server.removeContext("/7.html");
		host.serve("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			Host.send(exchange, "text/html", "<html><body>Not found</body></html>".getBytes());
		});
		Dialog info = trackInfo(liveRow());
		assertEquals(null, text(info, R.id.shoutcast_text));
		// The second request shows the plain row title without fetching again: the request count
		// stays at 1, so the bad page's result is kept.
		info = trackInfo(liveRow());
		assertEquals(rows()[liveRow()], text(info, R.id.title_text));
		assertEquals(1, pageRequests.get());
	}

	void canWrite(boolean allowed) {
		// Sets the write-settings app op for this app's uid. Allowed or errored decides whether
		// the screen first sends the user to the system's write-settings page.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheRingtoneAfterThePermissionSteps() {
		// The steps run in order. Without write-settings permission, group 1 asks in a dialog and
		// then opens ACTION_MANAGE_WRITE_SETTINGS for a result. The returned result leads to a
		// request for storage permission, and granting it under request code 1 lets
		// SetRingtoneService set the ringtone and broadcast RINGTONE_SET.
		canWrite(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(assetRow(), 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWrite(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.listen("com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET");
		host.runUntilHeard("com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		// With both permissions now held, the alarm (group 3) is set with no dialog.
		contextItem(assetRow(), 3);
		host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void refusesALiveStreamNoStorageAndNoPhone() {
		canWrite(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(liveRow(), 2);
		assertEquals("A live stream can't be the notification sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(assetRow(), 3);
		assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The menu is built while the phone type still has its default, and only then is the phone
		// type set to none. The refusal therefore comes when the item is chosen.
		RoboMenu menu = contextMenu(assetRow());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(menu, 1);
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackAskedForAtTheStartPlaysAndIsNotAskedForAgainWhenTheDeviceTurns() {
		// Replaces the launched screen with one started with the AutoPlayTrack extra set to the
		// asset row, which must start playing by itself.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screen(), new Intent(Intent.ACTION_MAIN).setClass(host.app, screen())
				.putExtra("AutoPlayTrack", assetRow())).setup();
		activity = controller.get();
		host.runUntil(() -> player().isPlaying());
		assertEquals(rows()[assetRow()], player().getTrackTitle());
		menu(R.id.stop);
		host.runUntil(() -> player().isStopped());
		// After a recreate, the intent still carries AutoPlayTrack. The extra host turn gives a
		// wrongful replay the chance to happen, and the player must still be stopped.
		controller.recreate();
		activity = controller.get();
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows().length);
		host.runUntil(() -> true);
		assertTrue(player().isStopped());
	}

	@Test
	public void turningTheDeviceKeepsTheTrackInfoAndTheStatusText() {
		play(assetRow());
		// An info dialog is left open before the recreate. The new activity must show it again as
		// its own, still with the remote row's title, and the playing track's title must survive
		// too.
		trackInfo(remoteRow());
		controller.recreate();
		activity = controller.get();
		host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows().length);
		assertEquals(rows()[assetRow()], text(R.id.track_title));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(activity, info.getOwnerActivity());
		assertEquals(rows()[remoteRow()], text(info, R.id.title_text));
	}
}
