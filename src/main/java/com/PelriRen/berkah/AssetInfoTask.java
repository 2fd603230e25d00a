/*
 * Reads a track's tags off the main thread: an asset descriptor goes in, and the TrackMetadata
 * built by TrackMetadata.of is the task's result.
 */
package com.PelriRen.berkah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset; null when it can't be read. */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackMetadata>
{
	public AssetInfoTask(LoaderListener<TrackMetadata> listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// try-with-resources closes the descriptor whether or not reading works. Any exception,
		// including an empty argument array, makes the result null.
		try(AssetFileDescriptor afd = files[0])
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
