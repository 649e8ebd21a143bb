package com.bellarix.laguselfi;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri, and the one format of the cache files; thread-safe, as the
 * loader, saver and updater threads use it too.
 */
public class AudioCacheMap {

	interface FileDeleteListener {
		void onDeleteResult(String uri, String path, boolean success);
	}

	/**
	 * This shared map has no delete listener.
	 */
	static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

	/**
	 * The directory is set by init. Paths generated before init are not in the files directory.
	 */
	private static String directory = "";

	AudioCacheListener listener;
	FileDeleteListener deleteListener;
	/**
	 * Insertion order is kept, so save writes items in the order they were first added and load
	 * restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Puts the downloaded files in the app's own files directory. */
	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** Reads a cache file that save wrote; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String file) throws IOException {
		// A loaded map starts with no delete listener and no status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
			// The format is an int count, then uri, fileName, downloaded, state name and progress
			// for each item, in the order save writes them. A count of 0 or less yields an empty
			// map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem(in.readUTF());
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				// If a uri appears twice, the later entry replaces the earlier one.
				map.items.put(item.uri, item);
			}
		}
		return map;
	}

	/**
	 * The lock is held for the whole write, so no item changes mid-file.
	 */
	synchronized void save(Context context, String file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.uri);
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
	}

	synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// This never returns null. An unknown uri gets CacheItem.empty().
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	/**
	 * The setters create the item if it is missing and notify the listener only after the lock is
	 * released.
	 */
	void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			item(uri).state = state;
		}
		// The state passed on is read again and may already include a later change from another
		// thread.
		changed(uri);
	}

	void setDownloaded(String uri, boolean downloaded) {
		synchronized (this) {
			item(uri).downloaded = downloaded;
		}
		changed(uri);
	}

	void setProgress(String uri, int progress) {
		synchronized (this) {
			item(uri).progress = progress;
		}
		changed(uri);
	}

	void setPath(String uri, String path) {
		synchronized (this) {
			item(uri).fileName = path;
		}
		changed(uri);
	}

	/** The local file of a cached uri, or the given path itself when it is one; never null. */
	synchronized String getFilePath(String uriOrPath) {
		CacheItem item = items.get(uriOrPath);
		if (item != null) {
			return item.fileName;
		}
		// An unknown uri that is null or not an absolute path gives "".
		return uriOrPath != null && new File(uriOrPath).isAbsolute() ? uriOrPath : "";
	}

	String getDirectory() {
		return directory;
	}

	/** A path in the cache directory of its own for the uri's file. */
	String generatePath(String uri) {
		// The segment is decoded. For example, ".../a%20b.mp3" gives "a b.mp3", and the file
		// becomes <dir>/<hex of uri.hashCode()>_a_b.mp3.
		String name = Uri.parse(uri).getLastPathSegment();
		// The hash prefix keeps equal names from different uris apart. A uri with no path ends in
		// "_". \w matches ASCII only, so other letters become "_".
		return directory + "/" + Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
	}

	/** Copies the other map's items in; where both hold a uri, the other's item wins. */
	void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock and merged under this one. The two locks are
		// never held together, so merges in opposite directions cannot deadlock.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// Item objects are shared, not cloned. Both maps then hold the same CacheItem
			// instances.
			items.putAll(copy);
		}
	}

	/**
	 * The caller must hold this map's lock.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		// The listener is read once, so the null check and the call use the same listener.
		AudioCacheListener listener = this.listener;
		if (listener != null) {
			listener.onStatusChanged(uri, getState(uri));
		}
	}
}
