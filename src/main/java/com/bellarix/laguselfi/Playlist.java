package com.bellarix.laguselfi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen's ordered list of tracks, with its play modes and the track that is current. */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the current track ended. */
	public enum TrackAdvance {
		MANUAL, AUTOMATIC
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** When the tracks were put together (epoch ms); the playlist file's header carries it. */
	long timestamp;
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track. setCurrentIndex keeps it at -1 or at a valid index.
	 */
	private int currentIndex = -1;

	/** Whether the arrays hold an entry that must be expanded (a playlist file) before playing. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		// Only positions present in both arrays are checked. A type that is not a TrackType name
		// throws IllegalArgumentException.
		int count = Math.min(types.length, res.getStringArray(filesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare: every Playlist is complete once built. */
	public static void ensureInitialized() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index out of range clears the current track instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Moves to the next track as repeatMode says; false when there is none to move to. */
	public boolean advance(TrackAdvance advance) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an automatic advance repeats the track, so a manual skip still moves on. With no
		// current track it starts from index 0 below.
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the track before; from the first one only when all tracks repeat. */
	public boolean previous() {
		// With no current track (-1) and all tracks repeating, it jumps to the last one.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		currentIndex = current != null ? items.indexOf(current) : -1;
	}

	/** The same playlist of the same screen, though perhaps another copy or expansion of it. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with a null id are never the same.
		return other != null && id != null && id.equals(other.id)
				&& (ownerClassName == null ? other.ownerClassName == null : ownerClassName.equals(other.ownerClassName));
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** Builds a playlist from a screen's track arrays. */
	public static class PlaylistBuilder {

		public String id;
		public String title;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		final List<AudioItem> items = new ArrayList<>();

		/** The playlist takes its title from the screen that builds it. */
		public PlaylistBuilder(Context context) {
			if (context instanceof Activity) {
				// Any other context leaves the title null.
				title = String.valueOf(((Activity) context).getTitle());
			}
		}

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// titles, descriptions and types must be at least as long as files, or an
			// ArrayIndexOutOfBoundsException is thrown. Extra entries are ignored.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied, so tracks added to the builder later do not change this
			// playlist.
			playlist.items.addAll(items);
			// The timestamp marks when build() ran, not when the tracks were added.
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}
	}

	/**
	 * Builds a playlist from track arrays, replacing each playlist-file entry by the tracks that the
	 * file lists (fetched over the network, so it runs on a worker thread and can be cancelled).
	 */
	public static class PlaylistExpander extends PlaylistBuilder {

		private static final int PENDING = 0, EXPANDING = 1, DONE = 2;

		/**
		 * state and cancelled are read by other threads while addTracks runs on a worker.
		 */
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = EXPANDING;
			try {
				// A cancel stops between entries. The tracks added so far stay, but build() then
				// gives null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						addListedTracks(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				// One unreadable playlist file ends the whole expansion, and build() then gives
				// null.
				e.printStackTrace();
				failed = true;
			} finally {
				// This is set also on failure or cancel, so isPending() and isExpanding() are then
				// both false.
				state = DONE;
			}
			return this;
		}

		/** Adds the tracks of an M3U playlist file: its lines that are not comments, titled by #EXTINF. */
		private void addListedTracks(String playlistUrl, String description) throws IOException {
			URL base = new URL(playlistUrl);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
				String line;
				String title = null;
				// A cancel is also checked on each line of a playlist file.
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:123,Some Title" gives "Some Title". With no comma, indexOf
						// gives -1 and the whole line is kept.
						title = line.substring(line.indexOf(',') + 1);
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						// A relative line is resolved against the playlist file's URL, so "a.mp3"
						// is taken from the playlist's own folder.
						items.add(new AudioItem(new URL(base, line).toString(), title, description, AudioItem.TrackType.FILE));
						// An #EXTINF title applies to the next entry only. Entries without one get
						// a null title.
						title = null;
					}
				}
			}
		}

		/** The expanded playlist, or null when a playlist file could not be read or the expansion was cancelled. */
		@Override
		public Playlist build() {
			return failed || cancelled ? null : super.build();
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PENDING;
		}

		public boolean isExpanding() {
			return state == EXPANDING;
		}
	}

	/**
	 * Reads and writes a playlist file: a JSON object whose first member is the timestamp (the
	 * header, read by open) and whose second is the playlist (read by readPlaylist).
	 */
	public static class PlaylistLoader {

		public enum CancelMode {
			NONE, CANCELLED
		}

		/**
		 * This is set from another thread while reading runs.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** The playlist's timestamp, read from the header by open(). */
		public long timestamp;
		private final Playlist playlist;
		private JsonReader reader;
		private volatile boolean reading;
		private volatile boolean writing;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Opens the app-private file name and reads its header; a missing file throws FileNotFoundException. */
		public void open(Context context, String name) throws IOException {
			reading = true;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
				reader.beginObject();
				// The timestamp must be the object's first member, which is why save() writes it
				// first.
				if (!"timestamp".equals(reader.nextName())) {
					throw new IOException("No timestamp in " + name);
				}
				timestamp = reader.nextLong();
			} catch (IOException e) {
				failed = true;
				// The reader is closed on failure, so readPlaylist may follow only a successful
				// open().
				close();
				throw e;
			}
		}

		/** Reads the playlist that follows the header; null when cancelled meanwhile. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				if (!"playlist".equals(reader.nextName())) {
					throw new IOException("No playlist");
				}
				Playlist result = new Playlist();
				result.timestamp = timestamp;
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if ("tracks".equals(name)) {
						reader.beginArray();
						while (reader.hasNext()) {
							// A cancel is checked before each track. Returning null still closes
							// the reader in finally.
							if (isCancelled()) {
								return null;
							}
							result.items.add(readTrack());
						}
						reader.endArray();
					} else {
						// Every member other than tracks is read as a string. A value under an
						// unknown name is read and dropped.
						String value = reader.nextString();
						if ("id".equals(name)) {
							result.id = value;
						} else if ("title".equals(name)) {
							result.title = value;
						} else if ("folder".equals(name)) {
							result.folder = value;
						} else if ("ownerClassName".equals(name)) {
							result.ownerClassName = value;
						} else if ("source".equals(name)) {
							// An unknown constant name throws IllegalArgumentException.
							result.source = PlaylistSource.valueOf(value);
						} else if ("shuffleMode".equals(name)) {
							result.shuffleMode = ShuffleMode.valueOf(value);
						} else if ("repeatMode".equals(name)) {
							result.repeatMode = RepeatMode.valueOf(value);
						}
					}
				}
				return result;
			} finally {
				// The reader is closed whether the read completes, is cancelled or fails, so each
				// open() allows one read.
				close();
			}
		}

		private AudioItem readTrack() throws IOException {
			String uri = null, title = null, description = null, type = null;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				String value = reader.nextString();
				if ("uri".equals(name)) {
					uri = value;
				} else if ("title".equals(name)) {
					title = value;
				} else if ("description".equals(name)) {
					description = value;
				} else if ("type".equals(name)) {
					type = value;
				}
			}
			reader.endObject();
			// A track without a type reaches valueOf(null), which throws NullPointerException.
			return new AudioItem(uri, title, description, AudioItem.TrackType.valueOf(type));
		}

		private void close() {
			reading = false;
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				reader = null;
			}
		}

		/** Writes the playlist to the app-private file name: to a temporary file first, then renamed over it. */
		public void save(Context context, String name) throws IOException {
			writing = true;
			File file = context.getFileStreamPath(name);
			// The temporary file sits next to the target, so the rename stays within one
			// directory.
			File temp = new File(file.getPath() + ".tmp");
			try {
				try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"))) {
					writer.beginObject();
					// The header goes first because open() requires it first.
					writer.name("timestamp").value(playlist.timestamp);
					writer.name("playlist").beginObject();
					writeString(writer, "id", playlist.id);
					writeString(writer, "title", playlist.title);
					writeString(writer, "folder", playlist.folder);
					writeString(writer, "ownerClassName", playlist.ownerClassName);
					writer.name("source").value(playlist.source.name());
					writer.name("shuffleMode").value(playlist.shuffleMode.name());
					writer.name("repeatMode").value(playlist.repeatMode.name());
					writer.name("tracks").beginArray();
					for (AudioItem item : playlist.items) {
						writer.beginObject();
						writeString(writer, "uri", item.uri);
						writeString(writer, "title", item.title);
						writeString(writer, "description", item.description);
						writer.name("type").value(item.type.name());
						writer.endObject();
					}
					writer.endArray();
					writer.endObject();
					writer.endObject();
				}
				// The old file stays whole until this rename, so a failed write never leaves a
				// half-written playlist under name.
				if (!temp.renameTo(file)) {
					throw new IOException("Cannot replace " + file);
				}
			} finally {
				// After a successful rename the temporary file no longer exists, so this only
				// clears what a failed write left.
				temp.delete();
				writing = false;
			}
		}

		private static void writeString(JsonWriter writer, String name, String value) throws IOException {
			// Null fields are left out, and readPlaylist then leaves them null.
			if (value != null) {
				writer.name(name).value(value);
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}
	}
}
