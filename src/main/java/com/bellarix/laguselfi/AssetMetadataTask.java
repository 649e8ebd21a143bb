/*
 * Reads a bundled clip's tags from an asset file descriptor with MediaMetadataRetriever and passes
 * the result to the listener given at construction. The listener always gets called, and it
 * receives null when reading fails with a RuntimeException.
 */
package com.bellarix.laguselfi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled clip and hands them to its listener. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the clip inside the packed asset file rather than the
			// whole file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both the retriever and the descriptor are released whether reading succeeds or
			// fails.
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
