/*
 * A started, unbound service. Each start runs one load on a new thread and stops itself for that
 * start id when done, so several loads can run at once. The outcome is the suffix of the broadcast
 * action.
 */
package com.PelriRen.berkah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache index file FILENAME on a thread of its own and registers the map under that
 * name with AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new Thread(() -> {
			final String filename = intent.getStringExtra("com.PelriRen.berkah.extra.FILENAME");
			// getFileStreamPath resolves the name inside the app's private files directory.
			final File file = getFileStreamPath(filename);
			String result;
			if(!file.exists())
			{
				result = "FILE_NOT_FOUND";
			}
			else
			{
				try
				{
					AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
					result = "LOADED";
				}
				catch(Exception e)
				{
					result = "ERROR";
				}
			}
			Intent broadcast = new Intent("com.PelriRen.berkah.AudioCacheLoader.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// All start extras are copied, so MERGE_AND_DELETE and anything else the caller set
			// come back unchanged, and a receiver can match the result to its request.
			broadcast.putExtras(intent.getExtras());
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			// stopSelf(startId) stops the service only when this is the latest start it received.
			stopSelf(startId);
		}).start();
		return START_NOT_STICKY;
	}
}
