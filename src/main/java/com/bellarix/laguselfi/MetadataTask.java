package com.bellarix.laguselfi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Base of the tasks that look up a track's info in the background; the screens keep one to cancel it. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/** The tags of the source that the retriever is set to, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A source with none of the four tags gives null, not an empty TrackInfo.
		return info.title != null || info.artist != null || info.album != null || info.year != null ? info : null;
	}

	static void release(MediaMetadataRetriever retriever) {
		// A failure to release is only logged and is not passed on to the caller.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
