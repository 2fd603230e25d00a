/*
 * Each uri downloads at most once at a time: running holds the uris in progress, and a start for
 * one that is already running is ignored. CANCEL marks the uri in cancelled, and the copy loop
 * checks the mark after each read. Each download has its own thread, and the service stops itself
 * when the last one ends.
 */
package com.PelriRen.berkah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET on a thread of its own, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the start
 * intent's extras. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service
{
	/**
	 * Concurrent sets, because start commands arrive on the main thread while download threads
	 * remove entries.
	 */
	private final Set<String> running = ConcurrentHashMap.newKeySet();
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String uri = intent.getStringExtra("com.PelriRen.berkah.extra.FROM_URI");
		if("com.PelriRen.berkah.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A cancel for a uri that is not downloading is dropped, so it cannot stop a later
			// download.
			if(running.contains(uri))
				cancelled.add(uri);
		}
		else if(uri != null && running.add(uri))
		{
			// Clears a mark left by a cancel that came after the previous download's last read, so
			// that mark does not stop this one.
			cancelled.remove(uri);
			new Thread(() -> {
				download(intent, uri);
				running.remove(uri);
				if(running.isEmpty())
					stopSelf();
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void broadcast(Intent start, String action, String error)
	{
		Intent broadcast = new Intent("com.PelriRen.berkah.FileDownloader.broadcast." + action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(start.getExtras());
		if(error != null)
			broadcast.putExtra("com.PelriRen.berkah.extra.ERROR_MESSAGE", error);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void download(Intent start, String uri)
	{
		final File file = new File(start.getStringExtra("com.PelriRen.berkah.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			broadcast(start, "DOWNLOADING", null);
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = start.getStringExtra("com.PelriRen.berkah.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// Anything but 200 is an error, so a 404 reports "HTTP 404 <uri>". The target file is
			// not opened yet, so it is left untouched.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				broadcast(start, "ERROR", "HTTP " + code + " " + uri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = start.getStringArrayListExtra("com.PelriRen.berkah.extra.UNACCEPTABLE_MIME_TYPES");
			// The type is compared without its parameters and in lower case: "Text/HTML;
			// charset=utf-8" is checked as "text/html", so the refused list must be lower case.
			if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcast(start, "ERROR", type + " " + uri);
				return;
			}
			// -1 when the server sends no length; it is broadcast as it is.
			long total = connection.getContentLength();
			long done = 0;
			boolean stopped = false;
			byte[] buffer = new byte[16384];
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				for(int count; (count = in.read(buffer)) >= 0; )
				{
					// Checked after each read and before the write, so a cancel drops at most one
					// buffer. remove also clears the mark.
					if(stopped = cancelled.remove(uri))
						break;
					out.write(buffer, 0, count);
					done += count;
					// new Intent(start) copies the request's extras, so each PROGRESS broadcast
					// carries them along with both byte counts, one broadcast per buffer of up to
					// 16384 bytes.
					Intent progress = new Intent(start)
									.putExtra("com.PelriRen.berkah.extra.PROGRESS_BYTES", done)
									.putExtra("com.PelriRen.berkah.extra.TOTAL_BYTES", total);
					broadcast(progress, "PROGRESS", null);
				}
			}
			if(stopped)
			{
				file.delete();
				broadcast(start, "CANCELLED", null);
				return;
			}
			broadcast(start, "DOWNLOADED", null);
		}
		catch(IOException e)
		{
			// Any I/O failure, including a malformed URL, deletes the partial file and reports the
			// exception text.
			file.delete();
			broadcast(start, "ERROR", e.toString());
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
