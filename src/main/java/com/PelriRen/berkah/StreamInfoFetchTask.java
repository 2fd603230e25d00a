/*
 * The lookup runs in doInBackground, and LoaderTask passes the TrackMetadata, or null, to the
 * listener on the main thread.
 */
package com.PelriRen.berkah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file; null when it can't be read. */
public class StreamInfoFetchTask extends LoaderTask<String, TrackMetadata>
{
	public StreamInfoFetchTask(LoaderListener<TrackMetadata> listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Any failure to reach or read the file throws and is caught below, giving null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			TrackMetadata metadata = TrackMetadata.of(retriever);
			retriever.release();
			return metadata;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
