/*
 * A started service that marks one entry as downloaded and rewrites the named index file on a new
 * thread, in the foreground like the saver. The map it changes is the registered in-memory one
 * when there is one, else the one read from the file, else a new empty one.
 */
package com.PelriRen.berkah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.PelriRen.berkah.CacheItem.CacheState;

import java.io.File;

/**
 * SET_DOWNLOADED: records in the cache index file AUDIO_CACHE_FILENAME, which is not the current
 * one, that KEY was downloaded to PATH, in the foreground. Broadcasts SAVED or ERROR with the
 * start intent's extras.
 */
public class AudioCacheUpdater extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this);
		new Thread(() -> {
			final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.PelriRen.berkah.extra.KEY");
			String result = "ERROR";
			try
			{
				File file = getFileStreamPath(filename);
				// Taking the registered map first means the in-memory copy gets the change too,
				// and the file also receives any entries that only the memory copy holds.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if(map == null)
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
				// Path and saved are set before the state, so a statusCallback on a registered map
				// sees a complete entry when it is notified.
				map.setPath(key, intent.getStringExtra("com.PelriRen.berkah.extra.PATH"));
				map.setSaved(key, true);
				map.setState(key, CacheState.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			}
			catch(Exception ignored)
			{
			}
			Intent broadcast = new Intent("com.PelriRen.berkah.AudioCacheUpdater.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// All start extras come back, so a receiver gets KEY, PATH and the file name.
			broadcast.putExtras(intent.getExtras());
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			stopForeground(true);
			stopSelf(startId);
		}).start();
		return START_NOT_STICKY;
	}
}
