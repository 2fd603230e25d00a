/*
 * Drives the playlist screen of the audio player: it shows the tracks in a RecyclerView, binds to
 * AudioService for playback, and listens for local broadcasts from the audio service and the
 * playlist manager service to keep the seek bar, time labels, play and pause buttons and list in
 * step. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved through the playlist manager service, whose broadcasts replace the shared
 * playlist field and sync it into the audio service. Shuffle and repeat choices persist in shared
 * preferences and are applied to both the activity's and the service's playlist. Context-menu
 * actions fetch track info into managed dialogs, share, drive the download cache, or set system
 * sounds after a WRITE_SETTINGS step and a storage permission step that keep the request in
 * pendingRequestCode and pendingTrackIndex. onStart binds the service and registers the three
 * receivers, and onStop unbinds and unregisters them.
 */
package com.PelriRen.berkah;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the player buttons and the adapter's item-click and
 * context-menu callbacks, so a tap on a row goes to onItemClick and a long press builds its menu
 * through onCreateContextMenu with the row position.
 */
public class Audio547710 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener
{
	/**
	 * Codes 1 to 3 are passed to requestPermissions for storage access, and the code that comes
	 * back picks which system sound to set. Code 50 is the activity request code for the
	 * WRITE_SETTINGS screen and must stay distinct from them, since onActivityResult and
	 * onRequestPermissionsResult tell the flows apart only by these values.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills or starts
	 * work for.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_OBTAINING_TRACK_INFO = 3;

	/**
	 * Group ids of context menu items: the group picks the action and the item id carries the row
	 * position, which is how onContextItemSelected decodes a selection. onCreateContextMenu adds
	 * items only for groups 1 to 4 and 6; the other groups are still handled when a selected item
	 * carries them.
	 */
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION = 2;
	private static final int GROUPID_ALARM = 3;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_TRACK_INFO = 6;
	private static final int GROUPID_PLAY_CACHED = 11;
	private static final int GROUPID_CACHE = 12;
	private static final int GROUPID_UNCACHE = 13;
	private static final int GROUPID_PLAY = 14;
	private static final int GROUPID_PLAY_ALTERNATE = 15;
	private static final int GROUPID_PAUSE = 16;
	private static final int GROUPID_STOP = 17;
	private static final int GROUPID_RESET_POSITION = 18;
	private static final int GROUPID_DELETE = 19;

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();	// used to check for material themes...

	/**
	 * Index passed to AppInfo.getAppTitle for the fallback share text; -1 until onCreate looks it
	 * up.
	 */
	int appTitleIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The playlist shown in the list. It is replaced by the manager's playlist on load or expand,
	 * and after onServiceConnected it may be the very object the audio service holds.
	 */
	private Playlist playlist;

	/**
	 * Last text put into the track title view. It is saved in instance state and compared with the
	 * no_track string to decide whether the service title or a blank should replace it.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;

	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * The running track info loader and the item it loads. Cancelling the progress dialog or
	 * destroying the activity cancels the task, and pendingItem is written to saved state so a
	 * recreated activity knows a lookup was under way.
	 */
	LoaderTask pendingTask;
	AudioItem pendingItem;
	/**
	 * Uri of the last live stream whose info lookup reported code -3 or -1. It is written from the
	 * loader listener, hence volatile, and a matching uri skips a new fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean progressPending;
	private AudioCacheController progressHelper;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and autoPlayFirst asks
	 * for track 0. Each is consumed once both the playlist and the service are present, in
	 * onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;

	/**
	 * True for an expandable playlist, and then the refresh menu item is kept.
	 */
	private boolean refreshNeeded;
	private int toolbarColor;
	/**
	 * activeTint colors enabled icons and texts; inactiveTint colors the shuffle and repeat
	 * indicators when their mode is off. Both start as a mostly opaque white until
	 * applyToolbarTheme replaces them.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	private PlayerMode playerMode = PlayerMode.STREAM;

	// Request code and track index kept while a permission needed for setting a ringtone is requested.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Set while the activity instance is being retained across a configuration change.
	private boolean retaining;

	// status text view
	private TextView trackTitleView;

	// data shown in the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	// These are used to update the time elapsed and seekbar:
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Toast used for displaying messages:
	private Toast toast = null;

	/**
	 * Switches for the context-menu entries and the toolbar share action; each starts true and no
	 * method of this class assigns them again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Flipped on every blink tick so the elapsed-time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from loader callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    boolean showingTrackInfo;
	/**
	 * The refresh item from the last built options menu, or null when the menu dropped it; used to
	 * expand and collapse its action view as a progress indicator.
	 */
	private MenuItem refreshItem;

	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;

	/**
	 * Lowercases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio547710_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Handles the results of permission request dialogs.
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from setRingtoneWithPermission, so each one maps back to one ringtone
		// type. pendingTrackIndex holds the track index stored there. The pending values are
		// cleared after every result, including denial and codes handled by the superclass.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				// An empty result array is treated like a denial, and nothing is set.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// The write-external storage permission has been granted! Save the ringtone.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// The write-external storage permission has been granted! Save the notification sound.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// The write-external storage permission has been granted! Save the alarm sound.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// With both values cleared here, a later return from the settings screen finds no request
		// to resume.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// The user has returned from the system screen for the WRITE_SETTINGS permission, which is
	// requested when the user has tried to set some type of ringtone. If the permission was not
	// granted, the pending request is dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// Only the current permission state decides the outcome; resultCode from the settings
			// screen is not consulted.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					// Resumes the same request with the same code and track, which may now ask for
					// storage permission as well.
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Write settings permission not granted
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The superclass receives every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Shows a dialog that allows the user to grant or deny use of the WRITE_SETTINGS system
	 * permission. If OK is clicked, the user is taken to the system screen for modifying
	 * system settings.
	 */
	private void requestWriteSettingsAccess(int requestCode, int trackIndex)
	{
		// Stored before the dialog opens so onActivityResult can resume the request after the
		// settings screen returns; every path that ends the dialog without OK clears them again.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Points the settings screen at this app's own package entry.
						intent.setData(Uri.parse("package:com.PelriRen.berkah"));
						// The outcome comes back through onActivityResult under request code 50.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Shows a dialog asking the user to grant a necessary permission.
	 * @param message the message describing the feature that requires the permission
	 * @param listener the listener to be notified if the user selects the OK or Cancel button
	 * @param cancelListener the listener to be notified if the user cancels the dialog by pressing the back button
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Before API 23 the check returns true; from API 23 on, Settings.System.canWrite reports
	 * whether the user has granted the permission on the system screen.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    allowed = Settings.System.canWrite(this);
		else
	        allowed = true;

		return allowed;
	}

	/**
	 * Reports whether the device has a phone radio; it gates the ringtone menu entry and setting a
	 * ringtone. A missing TelephonyManager counts as a phone, so the option stays available.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track info lookup with interruption so its result is not shown after
		// the activity ends.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
	 * the request is kept in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapses the action view and drops any remembered request, so a later menu rebuild does not
	 * restart the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Builds "Title (Album, Artist, Year)", leaving out missing parts together with their commas.
	 * For example, a title with only an artist gives "Title (Artist)". URL items get the uri
	 * appended after a space. Without a title, only the uri is used. A result that is not empty is
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String trackTitle = item.title;

			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String albumName = item.album;
				String artistName =  item.artist;
				String year = item.year;
				boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
				boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				nowPlayingText = trackTitle;

				if (hasAlbumName || hasArtistName || hasYear)
				{
					nowPlayingText += " (";

					if (hasAlbumName)
					{
						nowPlayingText += albumName;
						if (hasArtistName)
						{
							nowPlayingText += ", ";
							nowPlayingText += artistName;
						}
						if (hasYear)
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (hasArtistName)
					{
						nowPlayingText += artistName;
						if (hasYear)
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// For a shareable item the uri follows after a space; for example, title "Song"
				// with artist "Band" gives "Song (Band)", a space, then the uri.
				if (item.isShareable())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// A track without a title falls back to its uri; with neither, the result stays
				// empty and is not wrapped.
				String path = item.uri;
				if ((path != null) && (path.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}

		if (nowPlayingText.length() > 0)
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every broadcast receiver of this screen registers with this manager, so only broadcasts
		// sent inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio547710_activity_title);

		// The controls stub is given View.NO_ID as its inflated id, so the inflated layout keeps
		// the id set in its own layout file; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not yet cached, and each one found sends its clicks to
		// onClick; any missing from the layout is skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler view, since later code calls it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; the saved index is reused for the share fallback title.
		if (appTitleIndex == -1)
			appTitleIndex = AppInfo.getAppIndex(this);

		// Becomes true when the info dialog was showing or a lookup was in progress at save time;
		// it sets the playlist age limit to zero further down.
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// If the track info is being loaded, restore the dialog which has the progress message
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;

			// Restore previous track info data
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text at once; statusText stays set, so updatePlayerUi keeps it
			// unless it equals the no_track placeholder.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen had its track asked for already.
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is busy, its broadcast delivers the list. Otherwise an expandable
		// playlist is loaded asynchronously through the manager service and arrives in
		// PlaylistManagerReceiver, while a fixed one is built from the resource arrays right here.
		// The load uses a one-day age limit (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 while the
		// track info dialog is shown or being fetched.
		if (!Audio547710_PlaylistManager.isLoading(this))
		{
			// Determine if this is a one-page type.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547710_track_types, R.array.Audio547710_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAgeMillisecs = ((!showingTrackInfo) && (!gettingTrackInfo)) ? AlarmManager.INTERVAL_DAY : 0L;
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			}
			else
			{
				// Builds a fixed playlist from four parallel resource arrays indexed by track,
				// taking the shuffle and repeat modes from preferences so it starts with the
				// user's last choice, and shows it straight away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio547710/playlist_980711_495624_547710";
				Playlist.PlaylistBuilder loadedBuilder = builder.setTracks(this, R.array.Audio547710_track_files,
					R.array.Audio547710_track_titles, R.array.Audio547710_track_descriptions, R.array.Audio547710_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = loadShuffleMode();
				loadedBuilder.repeatMode = loadRepeatMode();
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation they come from the saved
			// state read above.
			if (savedInstanceState == null)
			{
				// Activity is being created and the playlist manager has a saved playlist,
				// so determine if this is a one-page type.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio547710_track_types, R.array.Audio547710_track_files);
			}

			// The list the manager holds is shown until its broadcast delivers the new one.
			playlist = Audio547710_PlaylistManager.getCurrentPlaylist();
			refreshAdapter();

			// If the manager is still expanding, the spinner is requested again so it reflects the
			// work in progress.
			if (Audio547710_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 means no accent color is given, so the tint comes from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Inflated once per created dialog and kept in trackInfoView so onPrepareDialog
				// can fill it and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag means saved state no longer marks the dialog as
						// showing.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case DIALOG_OBTAINING_TRACK_INFO:
			{
				// An indeterminate spinner only; the lookup itself is started from onPrepareDialog
				// each time this dialog is shown.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the dialog instead of keeping
						// it, so the next showDialog creates a fresh one. With no task running,
						// cancelling only dismisses it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_OBTAINING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar as an icon when shareActionVisible is set,
		// otherwise removed from the menu.
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// remove share menu item
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			// The refresh item is kept only for expandable playlists, and a spinner asked for
			// before the menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			// remove refresh menu item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens, so the
		// marks follow changes made through the indicator buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem checkedItem = shuffleMenu.findItem(menuItemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode)
                {
                    // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = repeatMenu.findItem(menuItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Returns true for items handled here. The shuffle entries act but leave the result false, so
	 * onOptionsItemSelected also passes them to the superclass.
	 */
	protected boolean onCustomOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The list position and player state are stored before the manager rebuilds the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat entries act only when a playlist is loaded; without one they fall through
				// to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlayingText = "";

				// The service's own title and item come first, unless the title is the no_track
				// placeholder. Without a track in the service, the activity's current item is
				// formatted by getNowPlayingText, and if both give nothing the text names the app.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
						nowPlayingText = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
                    nowPlayingText = getNowPlayingText(playlist.currentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Commands reach the service as startService intents carrying the service's
					// own action string.
					Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = onCustomOptionsItemSelected(item);
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void applyToolbarTheme(int accentColor)
	{
		// With -1, the accent comes from the toolbar theme when the attribute resolves, and
		// otherwise activeTint keeps its value; any other value is used as given.
		if (accentColor == -1)
		{
			int themeStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeStyleId != 0)
			{
				accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeResource(this, themeStyleId));
				this.activeTint = accentColor;
			}
		}
		else
			this.activeTint = accentColor;

		// inactiveTint equals activeTint unless the toolbar theme yields a secondary color derived
		// from it.
		inactiveTint = activeTint;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeResource(this, themeId), activeTint);
		}

		// Play, pause, previous, next and the two time labels and title take the active tint,
		// while shuffle and repeat start with the inactive one until their indicators are updated.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeTint);

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(activeTint);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
            totalView.setTextColor(activeTint);
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preference file, apart from getPreferences,
		// which holds list position and player state.
		return getSharedPreferences("com.PelriRen.berkah.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// The stored name defaults to SEQUENTIAL when none was saved. valueOf returns a constant
		// or throws for an unknown name, so the fallbacks below apply only when no preferences
		// object is available.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Same scheme as the shuffle mode, with OFF as the default.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row, or 0 when none is fully visible, plus the player
		// state and current track, in the activity's own preferences; refreshAdapter scrolls back
		// to listIndex.
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are stored before the pause
					// completes.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the background, an expandable playlist is refreshed from the manager's saved
		// status: EXPANDED starts a new expansion, SAVED starts a load that accepts a copy up to
		// one day old, and any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.resume();

			// Determine if this playlist has been saved, and whether it has been expanded:
			PlaylistStatus status = Audio547710_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Saved but not yet expanded again, so load it with the one-day time limit:
				loadPlaylistWithMaxAge(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist goes to the manager for saving unless a save is already running.
		if ((playlistExpandable) && (!Audio547710_PlaylistManager.isSaving(this)))
			savePlaylist();

		// A running cache sync is cancelled; its loops check isCancelled between tracks.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also drops a bind still pending; audioService keeps its reference after this.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With seekBar null, a pending progressUpdater run does nothing and does not post itself
		// again; the title view is looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		// bind to audio service
		if ((!serviceBound) && (!serviceBinding))
		{
			// Binds only when no bind is active or pending; BIND_AUTO_CREATE creates the service
			// when needed, and onServiceConnected completes the setup.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.PelriRen.berkah.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// State, now-playing text, position, track change and error broadcasts from the audio
			// service all go to one receiver.
			IntentFilter filter = new IntentFilter("com.PelriRen.berkah.broadcast.STATE_CHANGED");
			filter.addAction("com.PelriRen.berkah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelriRen.berkah.broadcast.POSITION_CHANGED");
			filter.addAction("com.PelriRen.berkah.broadcast.TRACK_CHANGED");
			filter.addAction("com.PelriRen.berkah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelriRen.berkah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio547710.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// register to receive notifications from the playlist manager
		if (playlistReceiver == null)
		{
			// The manager's load, save, expand and error results go to PlaylistManagerReceiver,
			// which replaces the playlist on success.
			IntentFilter filter = new IntentFilter("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the idle state while audioService is null; onServiceConnected calls this again
		// once the service is bound.
		updatePlayerUi();
	}

	private void setTrackTitle(String status)
	{
		// statusText is kept even when the view is missing, so the text still reaches saved state.
		statusText = status;
		if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void setTimeCurrentText(String timeStr)
	{
		if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeStr);
	}

	private void setTimeTotalText(String timeStr)
	{
		if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeStr);
	}

	private void updatePlayerUi()
	{
		// When the service plays this activity's playlist, the seek bar max becomes the track
		// duration, progress and elapsed text follow the position, and a one-second tick is
		// scheduled while playing; a position or duration of -1 shows 0:00. Otherwise all controls
		// reset to the idle state with the no_track title and the list is redrawn.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the text only when there is no view yet, no text,
					// or the placeholder, so a message set by a broadcast stays.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Display current time
					int time = audioService.getPosition();
					String timeStr;
					if (time != -1)
					{
						// Update the seek bar and time elapsed view
						seekBar.setProgress(time);
						timeStr = TimeFormatter.format(time);
					}
					else
					{
						seekBar.setProgress(0);
						timeStr = "0:00";
					}

					setTimeCurrentText(timeStr);

					time = audioService.getDuration();
					if (time != -1)
						timeStr = TimeFormatter.format(time);
					else
						timeStr = "0:00";
					setTimeTotalText(timeStr);

					if (audioService.isPlaying())
					{
						// Starts the one-second tick; progressUpdater posts itself again while the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
					seekBar.setProgress(0);

				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags count; progress set from code also fires this callback
						// with fromUser false. The elapsed text follows the thumb, but the service
						// seeks only when it plays this playlist.
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrentText("0:00");
				setTimeTotalText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
        // Play and pause are exclusive: while this playlist plays only pause shows, otherwise only
        // play. Playback of another playlist counts as not playing.
        isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)      // the play button
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)      // the pause button
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands the activity's playlist to the service and asks it to start
						// at the playlist's current index, or at 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
						intent.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
						intent.putExtra("com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					// When the service plays this playlist, previous and next are service
					// commands; otherwise only the selection in the local playlist moves and the
					// list is redrawn to show it.
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());

						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.actionNext(), null, this, audioService.getClass());

						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.indicator_shuffle:
				{
					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the
					// new state.
					if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat:
				{
					// The repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to
					// OFF, toasting each new mode.
					Playlist.RepeatMode mode = loadRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Turning shuffle on reshuffles the local list first. The service's list is reshuffled
		// only when there is no local playlist or hasSameOrder reports an order that differs from
		// the freshly shuffled local one.
		Playlist p = playlist;
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				p.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// The indicator and the stored choice are updated even when neither playlist exists.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Repeat reaches the service through its setter and the local playlist through its field,
        // then is saved under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// Update shuffle indicator
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE keeps the current
		// icon with the active tint.
		if (view != null)
		{
			int tint;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				}
				case SHUFFLE:
				{
					tint = activeTint;
                    break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Update repeat indicator
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        // ONE_TRACK swaps in the single-repeat icon; OFF and ALL_TRACKS share the plain repeat
        // icon and differ by tint, ending inactive for OFF and active for ALL_TRACKS.
        if (view != null)
        {
            int tint;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

	private void showToast(String message)
	{
		// One Toast is reused, so quick toggles replace its text instead of queueing several
		// toasts.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Runs about once a second through the seek bar's queue while playing, updating progress and
	 * elapsed text. It stops posting itself once playback stops, audioService is null, or onStop
	 * has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
			    if (seekBar != null)
                {
                    int timeElapsed = audioService.getPosition();
                    String timeStr;

                    if (timeElapsed != -1)
                    {
                        // Update the seek bar and time elapsed view
                        seekBar.setProgress(timeElapsed);
                        timeStr = TimeFormatter.format(timeElapsed);
                    }
                    else
                    {
                        seekBar.setProgress(timeElapsed);
                        timeStr = "0:00";
                    }

                    setTimeCurrentText(timeStr);

                    if (audioService.isPlaying())
                        // Continue updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to AudioCacheBinder and the service read from its service field.
			audioService = (AudioService)((AudioCacheBinder)service).service.get();
			serviceBound = true;

			updatePlayerUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // Keep the blinking time display consistent with the play button
                if (blinker != null)
                    blinker.start();
            }

			// Reconciles playlists once both exist. If the service holds a non-empty playlist that
			// isSame matches with this one, the activity adopts the service's object so both share
			// index and modes; if the service holds none or an empty one, it receives the
			// activity's. A different non-empty playlist in the service is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist svcPlaylist = audioService.getPlaylist();

				if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
				{
					if (playlist.isSame(svcPlaylist))
					{
						// The service already plays this playlist, so use its copy
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// ensure the adapter shows the new playlist
                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					// The service has no playlist, so give it the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play request is served now and cleared so a later reconnect does
				// not repeat it; a specific track takes priority over autoPlayFirst.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

            // Indicators are refreshed from preferences after any playlist swap above.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once bound, the cache service is pointed at one data file and asked to load another
			// if it is missing. onServiceDisconnected clears only the flag and progress helper,
			// leaving cacheService as it was.
			cacheService = (AudioCacheService)((AudioCacheBinder)service).service.get();
			cacheBound = true;

			cacheService.changeCurrent("audio_cache.dat");
			cacheService.loadIfMissing("Audio547710_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			progressHelper = null;
		}
	};

	// Returns true if the cached file with the given name exists.
	private boolean cacheFileExists(String fileName)
	{
		// False without a cache service or for a null or empty name; otherwise checks the file at
		// the path the cache service builds for that name.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			(new File(cacheService.getCachePath(fileName))).exists();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a lookup runs, so its presence tells onCreate that track info was
		// being fetched.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save track info data
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				// The offset is read only while the dialog shows; otherwise no value is written
				// and onCreate reads the default of 0.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				// This is the track info dialog. In case we are rotating, we need to restore the info.
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}

				// Artist, album, year, stream status and description each show their heading,
				// divider and text only when the field is non-empty, and hide all three otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out,
						// restoring the offset saved before recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_OBTAINING_TRACK_INFO)
		{
            // The lookup starts whenever this progress dialog is shown, and the dialog stays until
            // a listener posts its removal.
            final AudioItem item = pendingItem;
			final Handler handler = this.handler;
			if (item != null)
			{
				// Live streams get a status fetch unless their uri matches the last bad one; in
				// that case the dialog opens at once with the empty result.
				if (item.kind.isLive())
				{
					// Load the stream info unless it is the same as the last bad result.
					if (isDifferentFromLastHtml(item.uri))
					{
						// getting data from a remote stream
						pendingItem = item;

						ShoutcastFetchTask.PlaylistLoadListener listener = new ShoutcastFetchTask.PlaylistLoadListener()
						{
							@Override
							public void onTaskFinished(LoadResult result)
							{
								// The fetched status goes to showTrackInfo, which posts the dialog
								// change to the UI thread.
								showTrackInfo(item, result);
							}

							// Only error codes -3 and -1 store the uri in lastBadHtml; every other
							// code is ignored.
							@Override
							public void onFileResolved(String uri, int code)
							{
								// Codes -3 and -1 record the uri so the next lookup of the same
								// stream skips the fetch.
								if (code == -3 || code == -1)
									lastBadHtml = uri;
							}
						};
						ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, LoadResult.empty());
					return;
				}

				pendingItem = item;

				// Shared by the local file and the remote file task
				LoaderListener<TrackMetadata> listener = new LoaderListener<TrackMetadata>()
				{
					@Override
					public void onTaskFinished(final TrackMetadata metadata)
					{
						// Clears the pending state at once; the dialog change is posted to the
						// handler, so it runs on the UI thread whichever thread calls back.
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_OBTAINING_TRACK_INFO);
									// The file's own title wins when non-empty, else the playlist
									// title is used; null metadata gives empty artist, album and
									// year, and the description always comes from the playlist
									// item.
									trackInfoTitle = ((metadata != null) && (metadata.title != null) && (metadata.title.length() > 0)) ?
										metadata.title : item.title;
									trackInfoArtist = (metadata != null) ? metadata.artist : "";
									trackInfoAlbum = (metadata != null) ? metadata.album : "";
									trackInfoYear = (metadata != null) ? metadata.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					// getting data from a local file
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;

					try
					{
						String path;
						String filename = item.uri;
						// Asset paths are the playlist folder plus the file name, or the bare name
						// when the folder is null or empty; for example, folder "audio" and file
						// "a.mp3" give "audio/a.mp3".
						String assetFolder = playlist.folder;
						if ((assetFolder != null) && (!"".equals(assetFolder)))
							path = assetFolder + "/" + filename;
						else
							path = filename;
						// openFd throws IOException for a missing asset or one stored compressed,
						// which ends in a toast naming the track.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									String errorMessage = String.format(getString(R.string.getting_track_info_failed),
										item.title);
									removeDialog(DIALOG_OBTAINING_TRACK_INFO);
									Toast.makeText(Audio547710.this, errorMessage, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// getting data from a remote file
				StreamInfoFetchTask task = new StreamInfoFetchTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// No pending item any more, e.g. after the loader task was cancelled.
			if (handler != null)
			{
				// Without an item the removal and toast are posted, so they run after
				// onPrepareDialog has returned.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_OBTAINING_TRACK_INFO);
						Toast.makeText(Audio547710.this,
							getString(R.string.getting_track_info_failed_invalid_item),
							Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Turns a status fetch result into the info dialog: the stream name follows the title after a
	 * blank line, then online or offline, current and unique listeners, peak, maximum and bitrate,
	 * each on its own line. The empty result, compared by identity with LoadResult.empty(), shows
	 * only the title. Artist, album and year are cleared, and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_OBTAINING_TRACK_INFO);
					String shoutcast;

					if ((result != null) && (result != LoadResult.empty()))
					{
						// Shoutcast track info
						String newline = System.getProperty("line.separator");
						// For example, item title "Radio" with name "Morning Show" gives "Radio",
						// two line separators, then "Morning Show"; an empty name leaves the title
						// alone.
						trackInfoTitle = (result.getName().length() > 0) ?
							item.title + newline + newline + result.getName() : item.title;
						// Any non-zero status counts as online.
						shoutcast = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newline;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						// none...just show the default message
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Returns true if the given stream address differs from the last one that returned bad data.
	private boolean isDifferentFromLastHtml(String uri)
	{
		// A null uri counts as not different, so a live item without a uri skips the fetch.
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.check(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor)
	{
		// A swatch of -1 leaves the controls background alone; the content color always retints
		// the controls, and -1 there makes applyToolbarTheme fall back to the theme accent.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(contentColor);
	}

	private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
	{
		// Asks the manager service to load the saved JSON playlist, limited to copies no older
		// than maxAgeMillisecs; onCreate passes 0 while track info is involved. The result arrives
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.PelriRen.berkah.Audio547710.PlaylistManager.action.LOAD", null, this, Audio547710_PlaylistManager.class);
		intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", "Audio547710_playlist.json");
		intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.PelriRen.berkah.Audio547710.PlaylistManager.action.SAVE", null, this, Audio547710_PlaylistManager.class);
		intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", "Audio547710_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is filled
		// before the save intent is sent.
		Audio547710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int trackIndex)
	{
		// Selects the track locally first; the play command is sent only when the adapter has an
		// item at that index and the service reference is set.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view forces a fresh lookup on the next title update.
			trackTitleView = null;

			// If the binding was lost, the play intent is also used to bind again and
			// onServiceConnected refreshes the controls; otherwise they refresh at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        // Puts a playlist built without tracks but with the current key, modes and id into the
        // manager's current slot, then sends the four resource array ids for the manager to fill
        // it. SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
        // loads read.
        Intent intent = new Intent("com.PelriRen.berkah.Audio547710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547710_PlaylistManager.class);

        // required data...
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio547710/playlist_980711_495624_547710";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();

        Audio547710_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547710_track_files);
        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547710_track_titles);
        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547710_track_descriptions);
        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547710_track_types);

        // save the playlist after expanding it:
        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", "Audio547710_playlist.json");
        intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

	/**
	 * Shows the current playlist in the list, creating the adapter if needed, restores the
	 * list position and starts any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and later only handed the new playlist, which may be null.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio547710
			));
		}
		else
		{
			// Set the new playlist
			TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the row stored by savePlaybackState, defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// a track already playing or paused here is not restarted. A track request is consumed
			// even when it did not play.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing requested, the method returns before touching autoPlayFirst.
				if (!autoPlayFirst)
					return;

				boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True when isSame matches the service's playlist with the activity's, whether playing,
		// paused or stopped; the receivers use it to ignore broadcasts about other playlists.
		return (audioService != null) && ((playlist != null) && (playlist.isSame(audioService.getPlaylist())));
	}

	// Hands the new playlist to the audio service, keeping the track that is being played.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				// When the service's list differs from the old local one, the new list is accepted
				// only if isSame matches it with the service's list, and then the playing track's
				// index is carried over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
						return;

					// obtain the last-played track from the current service playlist
					int trackIndex = servicePlaylist.currentIndex();
					// For example, if the service list's index 4 still holds the playing item,
					// index 4 is kept; if it holds another item, the playing item's position in
					// the new list is used, say 6, found first by item and then by uri.
					if ((trackIndex == -1) || !AudioItem.sameTrack(servicePlaylist.itemAt(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(audioItem.uri);
						}
						else
							trackIndex = -1;
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// Whenever the service had a list, the new one takes the service's player state
				// before being handed over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onItemClick(int position)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
            return;

	    playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position and its group the action. The ringtone entry
		// needs a phone radio, and the track info entry a non-null item.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.itemAt(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasCellularPhone())
				menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The context menu encodes the action in the group id and the row position in the item id, as
	 * set up in onCreateContextMenu. An id of -1 belongs to some other menu and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every entry this screen adds carries a row position, so an id of -1 belongs to another
		// menu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId == GROUPID_TRACK_INFO)
		{
			if (playlist != null)
			{
                AudioItem audioItem = playlist.itemAt(trackIndex);
				if (audioItem != null)
				{
					audioItem.kind.isLive();
					// The item is stored before showDialog so onPrepareDialog can start the lookup
					// for it.
					pendingItem = audioItem;
					showDialog(DIALOG_OBTAINING_TRACK_INFO);
				}
			}
		}
		else if (groupId == GROUPID_RINGTONE)
		{
			if (ringtoneMenuEnabled)
			{
				// Without WRITE_SETTINGS the user is first sent to the settings screen; with it,
				// the storage permission step follows in setRingtoneWithPermission.
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
				else
				    requestWriteSettingsAccess(REQUEST_RINGTONE_PERMISSION, trackIndex);
			}
		}
		else if (groupId == GROUPID_NOTIFICATION)
		{
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                else
				    requestWriteSettingsAccess(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
			}
		}
		else if (groupId == GROUPID_ALARM)
		{
			if (alarmMenuEnabled)
            {
                if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, trackIndex);
				else
				    requestWriteSettingsAccess(REQUEST_ALARM_PERMISSION, trackIndex);
            }
        }
		else if (groupId == GROUPID_SHARE)
		{
			if (shareMenuEnabled)
			{
				Intent intent = null;

                if (playlist != null)
                {
                    AudioItem i = playlist.itemAt(trackIndex);
                    if (i != null)
                    {
	                    String nowPlayingText = getNowPlayingText(i);

	                    if (nowPlayingText.length() == 0)
	                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleIndex));

	                    intent = new Intent(Intent.ACTION_SEND);
	                    intent.setType("text/plain");
	                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	                }
                    else
	                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                }
			}
		}
		else if (groupId == GROUPID_PLAY_CACHED)
		{
            if (playlist != null)
			{
				AudioItem audioItem = playlist.itemAt(trackIndex);
				if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.kind.isLive()))
				{
                    // Builds a play intent for this track and playlist and wraps it in a
                    // PendingIntent for the cache service to use with the download; a second
                    // PendingIntent wrapping the manager's load intent for the playlist file goes
                    // along as an extra. Separate request codes keep the two PendingIntents from
                    // matching each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent intent = new Intent("com.PelriRen.berkah.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        intent.putExtra("com.PelriRen.berkah.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    }
                    intent.putExtra("com.PelriRen.berkah.extra.PLAYLIST_MANAGER_PREFIX", Audio547710_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && (!itemTitle.isEmpty()))
                    {
                        intent.putExtra("com.PelriRen.berkah.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Audio547710_PlaylistManager.createLoadIntent(this, "Audio547710_playlist.json");
                    intent.putExtra("com.PelriRen.berkah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent != null)
                    {
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent starts the service with the same uri, autoplay flag and
                        // play intent.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.PelriRen.berkah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.PelriRen.berkah.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.PelriRen.berkah.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.PelriRen.berkah.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (groupId == GROUPID_CACHE)
		{
            if (playlist != null)
			{
				AudioItem audioItem = playlist.itemAt(trackIndex);
				if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.kind.isLive()))
				{
                    if (cacheService != null)
                    {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.PelriRen.berkah.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.PelriRen.berkah.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.PelriRen.berkah.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
				}
			}
		}
		else if (groupId == GROUPID_UNCACHE)
		{
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.itemAt(trackIndex);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		}
		else if ((groupId == GROUPID_PLAY) || (groupId == GROUPID_PLAY_ALTERNATE))
		{
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if ((groupId == GROUPID_PAUSE) || (groupId == GROUPID_STOP))
		{
			if ((audioService != null) && (playlist != null))
			{
				// Pause and stop act only when the chosen row is the current track of this
				// playlist in the service; other rows are ignored.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
				    // This item is the current one, so pause or stop it
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					String action = (groupId == GROUPID_PAUSE) ? audioService.actionPause() : audioService.actionStop();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		else if (groupId == GROUPID_RESET_POSITION)
		{
			if ((audioService != null) && (playlist != null))
			{
				boolean updated = false;
				// The stored progress of the track is set to 0, and if it is the one playing here
				// the player also seeks to the start. Without the cache service a track that is
				// not playing is left as is and the list is not redrawn.
				boolean isPlayingSelectedTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isPlayingSelectedTrack)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
                        cacheService.setProgress(playlist.trackIdAt(trackIndex), 0);
					updated = true;
				}
				else if (cacheService != null)
				{
                    cacheService.setProgress(playlist.trackIdAt(trackIndex), 0);
					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		else if (groupId == GROUPID_DELETE)
		{
            if (playlist != null)
			{
				AudioItem audioItem = playlist.itemAt(trackIndex);
				if (audioItem != null)
				{
                    if (cacheService != null)
                    {
                        // Deletion goes directly through the bound cache service, or through a
                        // DELETE intent that starts it.
                        cacheService.deleteCached(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.PelriRen.berkah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelriRen.berkah.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets the system ringtone to the track at the specified position in the current playlist.
	 * @param trackIndex track index to use
	 * @param type the type of ringtone to set (RingtoneManager.TYPE_RINGTONE, NOTIFICATION or ALARM)
     */
	private void setRingtone(int trackIndex, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and for TYPE_RINGTONE a phone radio; each failure shows a toast and stops.
		// SetRingtoneService does the work, and SetRingtoneReceiver is registered for its
		// broadcasts.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// type must be one of the three RingtoneManager types, since getRingtoneTypeName
			// throws for any other value.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
			if (audioItem != null)
			{
                if (audioItem.kind.isLive())
                {
                    // Live streams cannot be used as system sounds
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

				if (!hasCellularPhone())
				{
					if (type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.PelriRen.berkah.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.PelriRen.berkah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.PelriRen.berkah.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * If the app has permission to write external storage, set the system ringtone, otherwise
	 * request WRITE_EXTERNAL_STORAGE permission.
	 * @param requestCode REQUEST_RINGTONE_PERMISSION, REQUEST_NOTIFICATION_PERMISSION or REQUEST_ALARM_PERMISSION
	 * @param trackIndex track index to use
     */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// Stored first because a permission dialog may come up; onRequestPermissionsResult reads
		// the track index from here.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Audio547710.this, permissions,
									pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission; the result arrives in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_RINGTONE_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				}
				case REQUEST_NOTIFICATION_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				}
				case REQUEST_ALARM_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
				}
				default:
					break;
			}

			// Cleared after a direct set so a later settings return has nothing to resume.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}

	/**
	 * Callback for service-to-activity messages about ringtone setting operations.
     */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!"com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.PelriRen.berkah.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the activity's, keeps
	 * the stored modes, is synced into the service, shown, and its indicators refreshed; a load
	 * that found nothing starts an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			boolean serviceBoundAndPlayingSelectedPlaylist;
			String action = intent.getAction();

			if ("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares against the old list: true
				// when the service has no playlist or plays the old one, and then the service is
				// given the new list outright.
				serviceBoundAndPlayingSelectedPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio547710_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is saved again at once; an expanded one is not, as the
					// expand request already asked the manager to save.
					savePlaylist();

					if (serviceBoundAndPlayingSelectedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// Keep the blinking time display consistent with the play button
					if ((audioService != null) && isPlayingPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				serviceBoundAndPlayingSelectedPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio547710_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

					if (serviceBoundAndPlayingSelectedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no action required
			}
			else if ("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status)
	                {
		                case ERROR_EXPANDING:
		                {
			                stopRefreshProgress();
			                break;
		                }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        {
                            break;
                        }
	                }
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * This is the main activity's receiver for messages from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// do not process message if the activity is not the one that launched playback
			if (!isPlayingPlaylist())
				return;

			if ("com.PelriRen.berkah.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.PelriRen.berkah.extra.STATE");
				intent.getIntExtra("com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, since valueOf throws for a
				// missing or unknown one.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the pause button as if playing and resets progress and
					// elapsed time to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;
					}
					// Stopped blanks the title unless it is the no_track placeholder, which stays.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// Paused starts blinking the elapsed time; Preparing, Stopped and Playing stop
					// the blink and leave the time visible.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
					default:
						break;
				}

				// Redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.PelriRen.berkah.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.PelriRen.berkah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeCurrentText(TimeFormatter.format(progress));
				}
			}
			else if ("com.PelriRen.berkah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
                String nowPlayingText = intent.getStringExtra("com.PelriRen.berkah.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, any other text
                // becomes an empty title unless the current title is already the placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
			}
			else if (!"com.PelriRen.berkah.broadcast.TRACK_CHANGED".equals(action)
				&& "com.PelriRen.berkah.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and with playback for every track
	 * of the playlist, off the UI thread, and redraws the list afterwards if any record changed.
	 * Everything is read through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio547710 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needsUpdate = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
				CacheItem cacheItem;

				int itemCount;
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentAudioItem = item.matches(currentItem);

							// A saved record whose file is gone, or whose caching is disabled,
							// loses the saved flag; a finished download becomes saved when its
							// file exists and resets to NONE when it does not.
							if (activity.cacheService.isDownloaded(fromUri))
							{
								cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.saved)
								{
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filename)))
									{
										activity.cacheService.setSavedFlag(fromUri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.cacheFileExists(cacheItem.filename))
										activity.cacheService.setSavedFlag(fromUri, true);
									else
									{
										// file no longer exists
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, tracks left QUEUED are queued again; a
								// track marked PLAYING or STREAMING that is not the one playing
								// here is set to STOPPED.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// queue the download again
									if (item.isCacheable() && !item.kind.isLive())
										activity.cacheService.queueDownload(item.uri);
								}
								// the cache manager thinks a track is playing that is not playing here
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									((!isPlayingPlaylist) || (!isCurrentAudioItem)))
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The current track of this playlist gets STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (isPlayingPlaylist && isCurrentAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setStatus(
										fromUri,
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needsUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// audio service is not bound
					itemCount = activity.playlist.size();
					// Without the service only the file checks run, and playback states are left
					// untouched.
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null)
						{
							String fromUri = item.uri;

							if (activity.cacheService.isDownloaded(fromUri))
							{
								cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.saved)
								{
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filename)))
									{
										activity.cacheService.setSavedFlag(fromUri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.cacheFileExists(cacheItem.filename))
									{
										// file is valid
										activity.cacheService.setSavedFlag(fromUri, true);
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground; a cancelled task or a missing list
			// skips the redraw.
			Boolean needsUpdate = (Boolean)result;

			if ((!this.isCancelled()) && (needsUpdate) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetBlink()
	{
		// Stops blinking and makes the time visible again so the last tick cannot leave it hidden;
		// nothing happens until timeCurrentView has been looked up.
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * BlinkTimer runs this on each tick, flipping the elapsed-time view between visible and
	 * invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
}
