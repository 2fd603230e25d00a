/*
 * Copies four tags out of a MediaMetadataRetriever that already has its data source set.
 * StreamInfoFetchTask builds it and releases the retriever afterwards.
 */
package com.PelriRen.berkah;

import android.media.MediaMetadataRetriever;

/** The tags of a track file. */
public class TrackMetadata
{
	public String title;
	public String artist;
	public String album;
	public String year;

	static TrackMetadata of(MediaMetadataRetriever retriever)
	{
		TrackMetadata metadata = new TrackMetadata();
		// Each field is null when the file lacks that tag, and values stay strings, year included.
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}
}
