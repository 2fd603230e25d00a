/*
 * The fetch and parse run in doInBackground, so onFileResolved is called on that worker thread.
 * onPostExecute later hands the LoadResult to the listener on the main thread.
 */
package com.PelriRen.berkah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the 7.html page of a live stream's server: one line of current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and title. A page that can't be fetched
 * (-1) or read (-3) is reported to a PlaylistLoadListener, and the result is then empty.
 */
public class ShoutcastFetchTask extends LoaderTask<String, LoadResult>
{
	public interface PlaylistLoadListener extends LoaderListener<LoadResult>
	{
		/** code: the HTTP status of the page, -1 when it couldn't be fetched, -3 when it isn't such a page */
		void onFileResolved(String uri, int code);
	}

	public ShoutcastFetchTask(LoaderListener<LoadResult> listener)
	{
		super(listener);
	}

	private void resolved(String uri, int code)
	{
		if(listener instanceof PlaylistLoadListener)
			((PlaylistLoadListener)listener).onFileResolved(uri, code);
	}

	@Override
	protected LoadResult doInBackground(String... uris)
	{
		String page;
		int code;
		try
		{
			// An absolute path replaces the stream's own path but keeps scheme, host and port. A
			// stream on port 8000 under /live is therefore asked for /7.html on that host and
			// port.
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// servers answer browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try(InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for(int count; (count = in.read(buffer)) >= 0; )
					data.write(buffer, 0, count);
				page = data.toString("UTF-8");
				// This is read after the body, so it is the status of a delivered page. Error
				// statuses make getInputStream throw and are reported as -1.
				code = connection.getResponseCode();
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			resolved(uris[0], -1);
			return LoadResult.empty();
		}
		try
		{
			// Tags are stripped and at most seven fields are split off, so commas in the title
			// survive: 12,1,40,100,35,128,Morning, Live gives the title "Morning, Live".
			String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			LoadResult result = new LoadResult(fields[6]);
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			resolved(uris[0], code);
			return result;
		}
		catch(RuntimeException e)
		{
			// Fewer than seven fields, or a figure that isn't a whole number, lands here.
			resolved(uris[0], -3);
			return LoadResult.empty();
		}
	}
}
