package com.PelriRen.berkah;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This {@link IntentService} loads, expands and saves the playlist on a separate thread.
 */
public class Audio539342_PlaylistManager extends IntentService
{
	/** Only loads the playlist from disk, no expansion. Requires a filename extra, and an optional
	 * maxAgeMilliseconds [of the file specified in FILENAME, not the maximum allowable age]. */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Expands the current playlist from string-array resources. Requires the arrays' resource ids. */
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Saves the current playlist to disk. Requires a filename extra. */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Cancels loading or expanding the playlist. */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** An intent extra for which the value can be one of the constants in {@link PlaylistStatus}.
	 */
	public final static String EXTRA_STATUS = "com.PelriRen.berkah.PlaylistManager.extra.STATUS";
	/** When saving or loading the playlist from a file, this extra specifies the filename.
	 */
	public final static String EXTRA_FILENAME = "com.PelriRen.berkah.PlaylistManager.extra.FILENAME";
	/** When loading the playlist from a file, this extra specifies the maximum allowed age (in
	 * milliseconds) of the file to load. If the file is older than this, then this class must not
	 * load the file. */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Expect a resource id in this extra which is the string array containing the playlist's files. */
	public final static String EXTRA_FILES_RES_ID = "com.PelriRen.berkah.PlaylistManager.extra.FILES_RES_ID";
	/** Expect a resource id in this extra which is the string array containing the playlist's titles. */
	public final static String EXTRA_TITLES_RES_ID = "com.PelriRen.berkah.PlaylistManager.extra.TITLES_RES_ID";
	/** Expect a resource id in this extra which is the string array containing the playlist's
	 * descriptions. */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.PelriRen.berkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Expect a resource id in this extra which is the string array containing the playlist's items'
	 * track types.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.PelriRen.berkah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Expect a Boolean value in this extra: {@code true} if the expanded playlist must be saved
	 * after it has been expanded, and {@code false} otherwise. The playlist is saved to the location
	 * specified by EXTRA_FILENAME.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.PelriRen.berkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The id of the playlist a broadcast refers to. */
	public final static String EXTRA_PLAYLIST_ID = "com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers inside this app get them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** There was an error in expanding, loading, or saving the playlist. */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Sends this service's broadcasts within the app. */
	private LocalBroadcastManager localBroadcastManager;

	/** The current status; it is also stored in SharedPreferences so other components can read it. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The playlist that was last loaded or expanded. */
	private static Playlist currentPlaylist;

	/** Whether we should abort the work in onHandleIntent(). */
	private volatile boolean cancelRequested;
	/** Loads or saves the playlist; also used to cancel that work. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** Expands the playlist; also used to cancel the expansion. */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * @return the prefix for actions and broadcasts in this class.
	 */
	public static String getActionPrefix() { return "com.PelriRen.berkah.Audio539342.PlaylistManager."; }

	/**
	 * Creates the intent that loads the playlist without expanding it. The file's age is not checked.
	 * @param context is usually the activity
	 * @param filename is the name of the file to load
	 * @return the intent needed to start the load
	 * @see Audio539342_PlaylistManager#EXTRA_FILENAME
	 * @see Audio539342_PlaylistManager#EXTRA_MAX_AGE_MILLISECS
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio539342_PlaylistManager.class
		);
		loadIntent.putExtra(Audio539342_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would apply its one-day default.
		loadIntent.putExtra(Audio539342_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * These read the status from SharedPreferences, not from the volatile field, so other
	 * components can call them without a service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the currently loaded/expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio539342_PlaylistManager.currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio539342_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file is named after the action prefix without its trailing dot, and
		// setStatus must use the same name. A stored value that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		final SharedPreferences sp = context.getSharedPreferences(Audio539342_PlaylistManager.getActionPrefix().substring(0, Audio539342_PlaylistManager.getActionPrefix().length()-1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * commit writes synchronously, so readers see the new status once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = this.getSharedPreferences(Audio539342_PlaylistManager.getActionPrefix().substring(0, Audio539342_PlaylistManager.getActionPrefix().length()-1), MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService handles one intent at a time on its worker thread, so a cancel reaches the
		// running work only through onStartCommand.
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
				// always passes 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation is checked after loading, so a cancelled load is reported as an
				// error even if a playlist was read.
				if (cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

				} else if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast is sent, so receivers can call
					// getCurrentPlaylist.
					Audio539342_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					this.localBroadcastManager.sendBroadcast(broadcast);

				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.playlistId;

				// A missing id defaults to 0, and getStringArray then throws
				// Resources.NotFoundException, which is not caught here.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty. A null filename
				// still passes here, and savePlaylist rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				/* Use this as a checkpoint to see if a long running process was interrupted. */
				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.playlistId);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Keeps the id, name and metadata of the current playlist; only the items
						// come from the resource arrays.
						this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.playlistName);
						if (this.playlistBuilder != null) {
							final String[] fileArray = resources.getStringArray(filesResId);
							final String[] titleArray = resources.getStringArray(titlesResId);
							final String[] descriptionArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
							this.playlistBuilder.sourceUrl = playlist.sourceUrl;
							this.playlistBuilder.description = playlist.description;
							this.playlistBuilder.sourceTag = playlist.sourceTag;
							this.playlistBuilder.thumbnailUrl = playlist.thumbnailUrl;
							expandedPlaylist = this.playlistBuilder.addItems(fileArray, titleArray, descriptionArray, trackTypeArray).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// A builder cancelled during build overrides a built playlist, so nothing is
				// stored, broadcast or saved.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					/* The expansion was cancelled, so it isn't broadcast or saved. */
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later ACTION_SAVE writes the
							// expanded version.
							Audio539342_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							this.localBroadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever was last loaded or expanded. A null playlist is reported as
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand(). */
			}
			/* Any other action is ignored. */
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a load is marked cancelled. The builder
		// is cancelled either way.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null for a cancel, a failure, a stale file, a missing file or an I/O error. The
	 * reason is left in status, except that a cancel or failure leaves it at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not count against the
				// file's age.
				final long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					/* Loading was cancelled or failed. */
					return playlist;
				} else {
					// A negative delta, meaning a load time in the future, is also stale. For
					// example, a max age of 86,400,000 and a delta of 90,000,000 give STALE.
					final long deltaMilliseconds = now - this.playlistLoader.loadedAtMillis;
					/* If the max age is zero, it shouldn't be checked. */
					if (maxAgeMilliseconds > 0 && (deltaMilliseconds < 0 || deltaMilliseconds > maxAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					/* Hands the freshly loaded playlist to the audio service. */
					AudioService.onPlaylistLoaded(playlist);

				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Saves the playlist to the given file and broadcasts the result. This runs on the calling
	 * thread.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, so ACTION_CANCEL can also mark a save cancelled.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (this.playlistLoader == null) {
			return;
		}

		try {
			this.playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction(Audio539342_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio539342_PlaylistManager.EXTRA_FILENAME, filename);
			this.localBroadcastManager.sendBroadcast(broadcast);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio539342_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio539342_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) { broadcast.putExtra(Audio539342_PlaylistManager.EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcast.putExtra(Audio539342_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The cancel intent itself is still queued and then ignored.
	 * cancelRequested is never reset on this instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio539342_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio539342_PlaylistManager");
	}
}
