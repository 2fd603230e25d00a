/*
 * A started and bound Android service that owns the current AudioCacheMap of audio downloads and
 * drives helper services for it: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write map files, and AudioCacheUpdater records downloads made for
 * another cache file. Requests arrive as onStartCommand actions or through the
 * AudioCacheController methods. Helpers answer with local broadcasts, which four inner receivers
 * registered in onCreate turn into map updates, changes to activeDownloads and pendingDownloads,
 * and AudioCache broadcasts for the UI. A static registry keyed by file name holds maps outside
 * any instance. When the last active download ends, the map is saved if changed and the foreground
 * notification is removed.
 */
package com.PelriRen.berkah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.PelriRen.berkah.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "ConstantConditions", "JavadocReference", "JavaDoc"})
public class AudioCacheService extends Service implements AudioCacheController
{
	// Created lazily by the first putCacheMap. ConcurrentHashMap accepts no null keys or values,
	// which is why putCacheMap removes the entry for a null map instead of storing it.
	private static Map<String, AudioCacheMap> cacheRegistry;

	// Registers map under filename, or removes the entry when map is null. A null or empty
	// filename is ignored, so it never creates the registry.
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();

			if(cacheRegistry != null)
			{
				if(map != null)
				{
					cacheRegistry.put(filename, map);
				}
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	// Returns null for a null or empty name, for a name never registered, and before the first
	// put.
	public static AudioCacheMap getCacheMap(String filename)
	{

		if(filename != null && filename.length() > 0)
		{
			if(cacheRegistry != null)
			{
				return cacheRegistry.get(filename);
			}
		}

		return null;
	}

	LocalBroadcastManager broadcastManager;

	// Name of the cache file whose map is cacheMap. An empty string means no file has been chosen
	// yet.
	private String currentFilename = "";
	// A file whose load should start once the save in flight ends. The saver receiver starts it,
	// and startLoading clears it when it loads that name.
	private String queuedFilename = "";
	// Names of the load and save in flight. startLoading and startSaving refuse a name equal to
	// these, so duplicate requests are dropped, not queued. They are cleared by the helper's final
	// broadcast.
	private String loadingFilename;
	private String savingFilename;
	// hasPendingChanges compares these two stamps. A status change after the start of the last
	// confirmed save means the map needs writing. savingTime is the start of the save in flight.
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingTime;
	// Downloads started by startDownload and not yet ended. Each terminal broadcast for a pending
	// or same-file key lowers it, clamped at zero. Zero triggers saveIfChanged and stopForeground.
	private int activeDownloads;
	// Keys of downloads this instance started and still awaits. Set to null when it empties.
	// startDownload returns early for a key held here, so a repeated request starts no second
	// download.
	private Set<String> pendingDownloads;


	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Given to every map this service makes current. It reports a deletion result as a DELETED
	// broadcast, or as an ERROR broadcast with a localized message naming the path.
	private AudioCacheMap.DeleteResultListener deleteListener = (key, path, deleted) -> {
		if(deleted)
			broadcastDeleted(key, path);
		else
			broadcastFailed(key, getString(R.string.unable_to_delete_file, path));
	};

	// Made at construction without a status callback. onCreate attaches statusCallback, and
	// replaces this map when it is null or the shared EMPTY instance.
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	// This and the next two setters do nothing once onDestroy has set cacheMap to null.
	public final void setProgress(String key, int progress)
	{
		if(cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheState state)
	{
		if(cacheMap != null)
			cacheMap.setState(key, state);
	}

	public final void setSavedFlag(String key, boolean saved)
	{
		if(cacheMap != null)
			cacheMap.setSaved(key, saved);
	}

	// Optional second listener, called after the STATUS_CHANGE broadcast whenever it is set.
	private AudioCacheController.StatusCallback statusListener;

	// Installed on every map made current. Each change stamps lastChangeTime, which makes
	// hasPendingChanges true, then broadcasts the status by its enum name.
	private AudioCacheController.StatusCallback statusCallback = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();

		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.STATUS", status.name());
		broadcast.putExtra("com.PelriRen.berkah.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);

		if(statusListener != null)
			statusListener.onStatusChanged(key, status);
	};

	// Example: a save starts at 900 and is confirmed, so lastSaveTime is 900; a status change at
	// 1000 gives 1000 > 900, so the map is written again. If instead the save had started at 1200,
	// the result is false.
	private boolean hasPendingChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	// Built once and reused, so progress updates only change the text and the bar. The channel id
	// "audio_cache" matches the channel created in onCreate on API 26 and later.
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}

		return notificationBuilder;
	}

	// makes the cache registered under desiredFilename the current one, loading it if it is not registered yet
	private void switchCache(final String desiredFilename, boolean saveOld)
	{
		// If the name is not registered, a fresh map becomes current at once, holding the outgoing
		// entries when saveOld is set, and the file is loaded in the background. When it is loaded,
		// the LOADED handler calls this again with saveOld set.
		AudioCacheMap newCache = getCacheMap(desiredFilename);
		if(newCache == null)
		{
			AudioCacheMap gathered = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusCallback = statusCallback;
			// Copies the outgoing entries into the new map through mergeFrom, so items gathered
			// before the file loads are kept.
			if(saveOld && gathered != null)
				cacheMap.mergeFrom(gathered);

			// Registering the placeholder before loading means a repeated switchCache for the same
			// name finds it and starts no second load.
			putCacheMap(desiredFilename, cacheMap);

			startLoading(desiredFilename);
		}
		else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusCallback = statusCallback;

			// The identity check keeps a map from being merged into itself, for example when the
			// LOADED handler switches to the map that is already current.
			if(saveOld && cacheMap != null && newCache != cacheMap)
			{
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFilename = desiredFilename;
	}

	// Skipped for an empty name, a null map, or a name whose save is already in flight. The map is
	// registered under the name sent in the intent, and savingTime is taken before the start, so
	// changes made during the save count as newer than it.
	private void startSaving(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
		{
			Intent saveServiceIntent = new Intent(this, AudioCacheSaver.class);

			AudioCacheService.putCacheMap(filename, map);

			saveServiceIntent.putExtra("com.PelriRen.berkah.extra.FILENAME",
							filename);

			savingFilename = filename;
			savingTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, saveServiceIntent);
		}
	}

	// Clears queuedFilename when it names this same file, since its load is starting here.
	final void startLoading(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);

			loadServiceIntent.putExtra("com.PelriRen.berkah.extra.FILENAME",
							filename);

			loadingFilename = filename;
			startService(loadServiceIntent);

			if(filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	private void addPending(String key)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	// Saves under currentFilename. While that name is still empty, startSaving ignores the
	// request.
	private void saveIfChanged()
	{
		if(hasPendingChanges())
		{
			startSaving(currentFilename, cacheMap);
		}
	}

	// Records the file as missing under the key "notfound_" plus the name, in a preferences file
	// named after this class. markedAsNotFound reads the same key, so loadIfMissing will not
	// request the file again. apply writes asynchronously.
	private static void markNotFound(Context context, String filename)
	{
		if((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
							Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	// Generic error with an empty FILE extra and no message.
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastFailed(String key, String error)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.PelriRen.berkah.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.FROM_URI", key);
		broadcast.putExtra("com.PelriRen.berkah.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.PelriRen.berkah.extra.FROM_URI", key);
		broadcast.putExtra("com.PelriRen.berkah.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	// Handles FileDownloader broadcasts. sameFile is true when the download was tagged with the
	// current cache file. Other keys are handled only when the current map reports them as
	// downloaded.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String audioFilename = intent.getStringExtra(
							"com.PelriRen.berkah.extra.AUDIO_CACHE_FILENAME");

			final boolean sameFile = (audioFilename != null) && audioFilename.equals(currentFilename);

			// Marks the item as downloading, tracks the key as pending and forwards the event to
			// the UI.
			if("com.PelriRen.berkah.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(sameFile || cacheMap.isDownloaded(key))
					{
						final String path = intent.getStringExtra("com.PelriRen.berkah.extra.TO_PATH");
						cacheMap.setState(key, CacheState.DOWNLOADING);
						addPending(key);

						Intent broadcast = new Intent();
						broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.PelriRen.berkah.extra.FROM_URI", key);
						broadcast.putExtra("com.PelriRen.berkah.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			// Starts a new if chain. Each intent carries one action, so at most one branch runs.
			if("com.PelriRen.berkah.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{

				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{

					if(sameFile || cacheMap.isDownloaded(key))
					{
						final String path = intent.getStringExtra("com.PelriRen.berkah.extra.TO_PATH");

						cacheMap.setSaved(key, true);
						cacheMap.setState(key, CacheState.DOWNLOADED);

						// fire the autoplay intent, if requested
						if(intent.getBooleanExtra("com.PelriRen.berkah.extra.AUTOPLAY", false))
						{
							// The pending intent may have been cancelled by its owner. The
							// exception is ignored so the bookkeeping below still runs.
							PendingIntent pendingIntent = intent.getParcelableExtra(
											"com.PelriRen.berkah.extra.AUTOPLAY_INTENT");

							if(pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Computed before the key leaves pendingDownloads, since isPending would
						// be false afterwards.
						boolean decrementActive = sameFile || isPending(key);

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						if(decrementActive)
						{
							// Example: two started downloads make the count 2. The first
							// DOWNLOADED makes it 1 and nothing else happens. The second makes it
							// 0, which saves the map if it changed and removes the foreground
							// notification. The clamp keeps the count from going below zero.
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache file, let the updater record it there
					if(!sameFile)
					{
						final String path = intent.getStringExtra("com.PelriRen.berkah.extra.TO_PATH");
						// The updater needs the owning file name, the key and the path. Without
						// any of them nothing is recorded for the other file.
						if(audioFilename != null && audioFilename.length() > 0 && key != null && key.length() > 0 &&
										path != null && path.length() > 0)
						{
							Intent updaterServiceIntent = new Intent(
											"com.PelriRen.berkah.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								updaterServiceIntent.putExtras(intent.getExtras());

							updaterServiceIntent.putExtra("com.PelriRen.berkah.extra.AUDIO_CACHE_FILENAME",
											audioFilename);
							updaterServiceIntent.putExtra("com.PelriRen.berkah.extra.KEY", key);
							updaterServiceIntent.putExtra("com.PelriRen.berkah.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
						}
					}
				}
			}
			else if("com.PelriRen.berkah.FileDownloader.broadcast.PROGRESS".equals(action))
			{

				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

				if(key != null && key.length() > 0 && (sameFile || cacheMap.isDownloaded(key)))
				{
					// Both counts default to 0 when the extras are absent.
					final long dlNow = intent.getLongExtra("com.PelriRen.berkah.extra.PROGRESS_BYTES", 0);
					final long dlTotal = intent.getLongExtra("com.PelriRen.berkah.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.PelriRen.berkah.extra.TO_PATH");

					String fileName = "";

					if(toPath != null)
					{
						fileName = toPath;

						// Keeps only the last path segment, split on '/' or else on '\\'. Example:
						// "/data/files/cache/a.mp3" shows as "a.mp3". A path with neither
						// separator is shown whole.
						int slash = fileName.lastIndexOf('/');

						if(slash < 0)
							slash = fileName.lastIndexOf('\\');


						if(slash >= 0)
						{
							fileName = fileName.substring(slash + 1);
						}
					}

					// The byte counts are cast to int for the bar's maximum and current value.
					Notification notification = getNotificationBuilder()
									.setContentText(fileName)
									.setProgress((int)dlTotal, (int)dlNow, false)
									.build();

					// Uses the id passed to startForeground, so this updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.PelriRen.berkah.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

				if(key != null && key.length() > 0 && (sameFile || cacheMap.isDownloaded(key)))
				{
					cacheMap.setState(key, CacheState.CANCELLED);

					boolean decrementActive = sameFile || isPending(key);

					if(decrementActive)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if("com.PelriRen.berkah.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

				if(key != null && key.length() > 0 && (sameFile || cacheMap.isDownloaded(key)))
				{
					cacheMap.setState(key, CacheState.ERROR);

					final String error = intent.getStringExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE");

					// Forwards the downloader's message when it has one, otherwise sends the
					// generic error.
					if(error != null && error.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE", error);
						broadcast.putExtra("com.PelriRen.berkah.extra.FILE", key);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					}

					boolean decrementActive = sameFile || isPending(key);

					if(decrementActive)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Handles AudioCacheSaver results. Only results for savingFilename are acted on, so a result
	// for any other name changes nothing.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.PelriRen.berkah.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");

				if(filename != null)
				{
					if(filename.equals(savingFilename))
					{
						// Set only here, so a save that fails or is cancelled leaves
						// hasPendingChanges true. Changes made while it ran stay pending.
						lastSaveTime = savingTime;

						Intent broadcast = new Intent();
						broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.PelriRen.berkah.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);

						savingFilename = "";

						// The save slot is free, so a load queued behind it starts now. It is
						// cleared even if startLoading refused it because the same load was
						// already running.
						if(queuedFilename != null && queuedFilename.length() > 0)
						{
							startLoading(queuedFilename);
							queuedFilename = "";
						}
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");

				if((filename != null) && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");

				// A failed save leaves lastSaveTime unchanged, so the next saveIfChanged tries
				// again.
				if((filename != null) && filename.equals(savingFilename))
				{
					broadcastError();

					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	// Handles AudioCacheLoader results, either for a normal load of the current file or for a
	// merge load started by loadIfMissing.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.PelriRen.berkah.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					// Merge load: another file's map is folded into the current one, then that
					// file is deleted and forgotten.
					if(intent.getBooleanExtra("com.PelriRen.berkah.extra.MERGE_AND_DELETE", false))
					{
						boolean changed = false;

						// A file equal to the current one is never merged into itself.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Acts only when a map is registered under filename. Otherwise nothing
							// changes and no LOADED broadcast is sent.
							AudioCacheMap newCache = getCacheMap(filename);

							if(newCache != null)
							{
								newCache.deleteListener = deleteListener;
								newCache.statusCallback = statusCallback;

								// The current map's entries go into the loaded map, and the loaded
								// map then becomes current under currentFilename, not under its
								// own name.
								if(newCache != cacheMap && cacheMap != null)
								{
									newCache.mergeFrom(cacheMap);
								}
								cacheMap = newCache;

								putCacheMap(currentFilename, cacheMap);

								// the merged cache file is no longer needed
								File audioCacheFile = getFileStreamPath(filename);

								final String audioCachePath = audioCacheFile.getAbsolutePath();

								if(audioCacheFile.exists())
								{
									// The deletion result is ignored. The file is marked as
									// missing below either way.
									new FileDeleteTask((result) -> {
									}).execute(audioCachePath);
								}

								markNotFound(AudioCacheService.this, filename);

								if(filename != null && filename.length() > 0)
								{
									if(cacheRegistry != null)
									{
										cacheRegistry.remove(filename);
									}
								}

								changed = true;
							}
						}

						if(changed)
						{
							// Stamping a change makes the merged map count as unsaved, so the next
							// saveIfChanged writes it under currentFilename.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load for a file that is no longer current is ignored, and
						// loadingFilename stays set.
						if(filename.equals(currentFilename))
						{
							// switchCache finds the loaded map in the registry and, with saveOld
							// set, merges in entries gathered while loading.
							switchCache(filename, true);

							if(filename.equals(queuedFilename))
								queuedFilename = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							// Clearing this allows a later load of the same name.
							loadingFilename = "";
						}
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}
			else if("com.PelriRen.berkah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
				// For merge loads a missing file is only remembered, with no error broadcast.
				if(intent.getBooleanExtra("com.PelriRen.berkah.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if((filename != null) && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
				// Errors of merge loads are ignored.
				if(!intent.getBooleanExtra("com.PelriRen.berkah.extra.MERGE_AND_DELETE", false))
				{
					if((filename != null) && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	// Handles AudioCacheUpdater results for downloads recorded into another cache file.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.PelriRen.berkah.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.KEY");

				if(key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.PelriRen.berkah.extra.PATH");

					// fire the autoplay intent, if requested
					if(intent.getBooleanExtra("com.PelriRen.berkah.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(
										"com.PelriRen.berkah.extra.AUTOPLAY_INTENT");

						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Only keys this instance started and still awaits affect the counter. Other
					// keys still get a DOWNLOADED broadcast below.
					boolean decrementActive = isPending(key);

					if(decrementActive)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.KEY");

				// Only keys still pending are cleaned up here. Other keys are ignored.
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeDownloads;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
			else if("com.PelriRen.berkah.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.PelriRen.berkah.extra.KEY");

				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeDownloads;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	// Each bind gets a new binder holding this service.
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioCacheBinder<AudioCacheService>(this);
	}

	// broadcastManager is set first because statusCallback and the receivers below all send or
	// register through it.
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id must match the one used in
		// getNotificationBuilder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);

			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is compared by identity, as a shared empty instance.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusCallback = statusCallback;

		// The null checks make each receiver register at most once per instance.
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
							"com.PelriRen.berkah.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.PelriRen.berkah.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.PelriRen.berkah.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.PelriRen.berkah.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.PelriRen.berkah.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(
								downloaderReceiver,
								filter);
			}
		}

		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
							"com.PelriRen.berkah.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.PelriRen.berkah.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.PelriRen.berkah.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(
								saverReceiver,
								filter);
				// Clears the save guard so no stale name can block the first save. The loader
				// block below does the same for loads.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
							"com.PelriRen.berkah.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.PelriRen.berkah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.PelriRen.berkah.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.PelriRen.berkah.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(
								loaderReceiver,
								filter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
							"com.PelriRen.berkah.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.PelriRen.berkah.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.PelriRen.berkah.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(
								updaterReceiver,
								filter);
			}
		}
	}

	// Receivers are unregistered first, so no helper result arrives while the service is torn
	// down.
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a final save of the current map if it changed, before the map is dropped.
		saveIfChanged();

		if(cacheMap != null)
		{
			// Detaching the callbacks stops a map still held in the static registry from calling
			// into this destroyed service. The public getters then return their defaults.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// START_NOT_STICKY means the system will not restart the service after killing it.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.PelriRen.berkah.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("com.PelriRen.berkah.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
			// An empty or missing name falls back to the current file. LOAD_CACHE below does the
			// same.
			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;

			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
			// confirmed save.
			if(!intent.getBooleanExtra("com.PelriRen.berkah.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
				saveCache(filename);
		}
		else if(action.equals("com.PelriRen.berkah.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");

			if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;

			startLoading(filename);

		}
		else if(action.equals("com.PelriRen.berkah.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("com.PelriRen.berkah.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.PelriRen.berkah.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.PelriRen.berkah.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.PelriRen.berkah.extra.AUTOPLAY_INTENT");

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.PelriRen.berkah.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");

			deleteCached(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	// Plain request with no overwrite and no autoplay.
	@Override
	public final boolean queueDownload(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	// Returns true when the uri is already pending, already cached with its file present, or a
	// download was started. Returns false when there is no map, the uri is empty, or caching is
	// disabled.
	@Override
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(uri))
			return true;

		Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

		if(cacheMap != null && uri != null && uri.length() > 0)
		{
			// An entry whose file no longer exists falls through and is downloaded again.
			if(!overwrite && cacheMap.isInCache(uri))
			{
				String cachedPath = cacheMap.getPath(uri);
				if(new File(cachedPath).exists())
				{
					cacheMap.setState(uri, CacheState.READY);

					Intent broadcast = new Intent();
					broadcast.setAction("com.PelriRen.berkah.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.PelriRen.berkah.extra.FROM_URI", uri);
					broadcast.putExtra("com.PelriRen.berkah.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(broadcast);
					return true;
				}
			}

			if(CacheSettings.isEnabled())
			{
				cacheMap.setState(uri, CacheState.QUEUED);

				// The result of mkdirs is not checked. A directory that already exists is fine.
				File cacheDir = new File(cacheMap.getCacheDirectory());
				cacheDir.mkdirs();

				String path = cacheMap.getDownloadPath(uri);

				cacheMap.setPath(uri, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);

				downloadIntent.putExtra("com.PelriRen.berkah.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.PelriRen.berkah.extra.TO_PATH", cacheMap.getPath(uri));
				downloadIntent.putExtra("com.PelriRen.berkah.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.PelriRen.berkah.extra.AUTOPLAY", autoplay);
				// Tags the download with the current file, which lets the receivers tell whether
				// the result belongs to the current map.
				downloadIntent.putExtra("com.PelriRen.berkah.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.PelriRen.berkah.extra.TIMESTAMP",
								System.currentTimeMillis());

				if(autoplayIntent != null)
					downloadIntent.putExtra("com.PelriRen.berkah.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The downloader always gets false here. The overwrite parameter only bypasses the
				// cache check above.
				downloadIntent.putExtra("com.PelriRen.berkah.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(
								"com.PelriRen.berkah.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableTypes);

				// The counter rises and the service goes foreground before the downloader starts,
				// so a quick result still lowers it from at least 1.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);

				startService(downloadIntent);
				addPending(uri);
				return true;
			}
		}
		return false;
	}

	// Only queued or downloading items are cancelled. The bookkeeping happens when the
	// downloader's CANCELLED broadcast comes back.
	@Override
	public final void cancelDownload(String uri)
	{
		if(cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheState state = cacheMap.getState(uri);
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent downloadIntent = new Intent("com.PelriRen.berkah.FileDownloader.action.CANCEL", null,
								getApplicationContext(), FileDownloader.class);
				downloadIntent.putExtra("com.PelriRen.berkah.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.PelriRen.berkah.extra.TIMESTAMP",
								System.currentTimeMillis());
				downloadIntent.putExtra("com.PelriRen.berkah.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(downloadIntent);
			}
		}
	}

	// Returns true whenever caching is enabled and the uri is in the cache, even if the path is
	// empty or the asynchronous delete later fails. The result arrives as a DELETED or ERROR
	// broadcast.
	@Override
	public final boolean deleteCached(String uri)
	{
		if(cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled() && cacheMap.isInCache(uri))
		{
			final String path = cacheMap.getPath(uri);
			if(path != null && path.length() > 0)
			{
				if(new File(path).exists())
				{
					new FileDeleteTask(result -> {

						if(result)
						{
							cacheMap.setSaved(uri, false);
							cacheMap.setState(uri, CacheState.READY);

							broadcastDeleted(uri, path);
						}
						else
						{
							broadcastFailed(uri, getString(R.string.unable_to_delete_file, path));
						}

					}).execute(path);
				}
				else
				{
					// The file is already gone, so the flags are reset at once and no broadcast is
					// sent.
					cacheMap.setSaved(uri, false);
					cacheMap.setState(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	// Example: switching from "a" to "b" registers a's map under "a", saves it, then calls
	// switchCache("b", false), so b does not take a's entries. With no current file yet,
	// switchCache keeps the entries gathered so far. With no map at all, it goes straight to
	// switchCache without saving.
	@Override
	public final void changeCurrent(String desiredFilename)
	{
		if(desiredFilename.length() > 0)
		{
			if(cacheMap != null)
			{
				if(desiredFilename.equals(currentFilename))
					return;

				if(currentFilename == null || currentFilename.length() <= 0)
				{
					switchCache(desiredFilename, true);
					return;
				}

				putCacheMap(currentFilename, cacheMap);

				saveCache(currentFilename);

			}
			switchCache(desiredFilename, false);
		}
	}

	// Starts a merge load for a file that is not current and not marked as missing. It does not go
	// through startLoading, so loadingFilename and the duplicate guard stay untouched.
	@Override
	public final void loadIfMissing(String filename)
	{

		if((filename.length() > 0) && (!markedAsNotFound(filename)))
		{
			if(!filename.equals(currentFilename))
			{
				Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);

				loadServiceIntent.putExtra("com.PelriRen.berkah.extra.FILENAME",
								filename);
				loadServiceIntent.putExtra("com.PelriRen.berkah.extra.MERGE_AND_DELETE",
								true);

				startService(loadServiceIntent);
			}
		}
	}
	// Reads the key that markNotFound writes. It is false when the name is empty or the key was
	// never set.
	private boolean markedAsNotFound(String filename)
	{
		boolean notFound = false;

		if((filename.length() > 0))
		{
			SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
							Context.MODE_PRIVATE);
			if(prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	// This and the getters below return defaults once onDestroy has set cacheMap to null.
	@Override
	public final CacheItem getCacheItem(String uri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isDownloaded(String uri)
	{
		if(cacheMap != null)
		{
			return cacheMap.isDownloaded(uri);
		}
		return false;
	}

	@Override
	public final boolean isInCache(String uri)
	{
		if(cacheMap != null)
		{
			return cacheMap.isInCache(uri);
		}
		return false;
	}

	@Override
	public final String getCachePath(String uri)
	{
		if(cacheMap != null)
		{
			return cacheMap.getPath(uri);
		}
		return "";
	}

}
