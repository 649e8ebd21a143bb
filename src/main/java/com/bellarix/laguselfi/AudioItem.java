package com.bellarix.laguselfi;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is (uri), what it is (type) and its tags. */
public class AudioItem implements Parcelable {

	/** What a track entry is: a bundled clip, a remote file, a live stream or a playlist file to expand. */
	public enum TrackType {
		ASSET, FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * EMPTY has a null uri, so isSameTrack matches it with nothing. areSame(empty(), empty()) is
	 * still true by identity.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public final String uri;
	public final TrackType type;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared sentinel for "no item"; it matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only FILE can be downloaded. Live streams and playlists are remote but not downloadable.
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	/**
	 * Title and tags are not compared. The same uri with another type counts as another track.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same. A null and an item do not, in either order.
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The uri is read first and the type second, as they are written. Title and
			// description are set afterwards, since the constructor gets null for them.
			AudioItem item = new AudioItem(in.readString(), null, null, TrackType.valueOf(in.readString()));
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
