/*
 * A started service that writes one in-memory cache map to disk. Each start goes foreground with a
 * download-icon notification, writes on a new thread, broadcasts the outcome, then leaves the
 * foreground and stops for its start id. When no map is registered under the name, the result is
 * ERROR and the file is left alone.
 */
package com.PelriRen.berkah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the cache index file
 * of that name, in the foreground. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// The saver and the updater are started with startForegroundService, so they go foreground.
	static void goForeground(Service service)
	{
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called in onStartCommand itself, before the thread starts, because a service started
		// with startForegroundService must call startForeground promptly.
		goForeground(this);
		new Thread(() -> {
			final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
			final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			String result = "ERROR";
			try
			{
				if(map != null)
				{
					map.write(getFileStreamPath(filename));
					result = "SAVED";
				}
			}
			catch(Exception ignored)
			{
			}
			Intent broadcast = new Intent("com.PelriRen.berkah.AudioCacheSaver.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Only FILENAME is passed back, whereas the loader and the updater copy all the start
			// extras.
			broadcast.putExtra("com.PelriRen.berkah.extra.FILENAME", filename);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			// stopForeground(true) also removes the notification.
			stopForeground(true);
			stopSelf(startId);
		}).start();
		return START_NOT_STICKY;
	}
}
