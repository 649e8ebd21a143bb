package com.bellarix.laguselfi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list of an audio screen: a row per playlist item, the current one marked with the player's state. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/** Hears a tap on a track row. */
	public interface TrackClickListener {
		void onTrackClicked(int position);
	}

	/** Fills the context menu of a long-pressed track row. */
	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Adds the context-menu entries of groups 11 to 19 that fit the track: the cache entries of a
	 * downloadable file, then the player entries of the track's state; current is true for the
	 * current track of the playlist that the service plays.
	 */
	public static void addTrackEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService,
			AudioService audioService, boolean current) {
		if (item != null && item.isDownloadable()) {
			// A missing cache service counts as nothing cached. Group ids tell which entry was
			// chosen; the item id carries the row position.
			CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : null;
			// A finished copy offers delete, a queued or running one cancel, anything else both
			// download entries.
			if (cacheItem != null && cacheItem.downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// audioService is only read when current is true, so it may be null for other rows.
		if (current && audioService.isPlaying()) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (current && audioService.isPaused()) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			// A live stream has no start to go back to, so it only offers stop.
			if (item != null && !item.type.isLiveStream()) {
				menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
			}
		}
	}

	public Object getItem(int position) {
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound; no per-item change is worked out.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Only called for positions below getItemCount, so playlist is not null here; a null item
		// shows an empty title.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		int marker = 0;
		if (playlist.isCurrentIndex(position)) {
			// Preparing shows as playing; any other state of the current row, stopped included,
			// shows as current.
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					marker = R.string.track_row_playing;
					break;
				case Paused:
					marker = R.string.track_row_paused;
					break;
				default:
					marker = R.string.track_row_current;
					break;
			}
		}
		holder.state.setText(marker != 0 ? context.getString(marker) : "");
	}

	/** A row's views: a tap plays its track, a long press opens its context menu. */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_row_title);
			state = (TextView) itemView.findViewById(R.id.track_row_state);
			itemView.setOnClickListener(this);
			// The holder handles both events itself and reads its position when they happen, not
			// when it was bound.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while the list is being updated; listeners
			// get it unchanged.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
