package com.bellarix.laguselfi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** The playback service: plays the tracks of a screen's playlist with MediaPlayer and reports through local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.example.laguselfi.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, set and read on the main thread only. */
	private static AudioService instance;

	/** The screens set it to 0 on every user action. */
	public int playlistStartIndex;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private boolean streaming;
	// a PLAY sent after a download waits here until its playlist is loaded
	private boolean autoPlay;
	/**
	 * This is meaningful only while autoPlay is true.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	/** Called by the playlist managers on their worker thread once a playlist is read. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The work is posted to the main thread, where instance and the pending fields are used.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Only a playlist whose id matches the pending one starts playback. Other
				// playlists, or a load after autoPlay was cleared, are dropped.
				if (instance != null && instance.isPending(loaded)) {
					// autoPlay is cleared before playing, so one pending request cannot start
					// twice.
					instance.autoPlay = false;
					instance.setPlaylist(loaded);
					// If pendingIndex is out of range, play falls back to index 0.
					instance.play(instance.pendingIndex);
				}
			}
		});
	}

	/** Called by the playlist managers with the expanded playlist, which a pending play starts on as on a loaded one. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android 8.0 on. Older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Another service may already have replaced instance, so only this service's own entry is
		// cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Binding never starts playback. */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no action.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			// Pause acts only while playing. In Preparing, Paused or Stopped it is ignored.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// Previous and Next play only when the playlist actually moved.
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the service is not restarted until a new command arrives.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		// The default index is the current one, or 0 without a playlist.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// sent after a download: the playlist is loaded first, then onPlaylistLoaded plays the track
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			String title = intent.getStringExtra(PREFIX + "extra.TITLE");
			if (title != null) {
				setNowPlayingText(title);
			}
			// A PLAY with PLAYLIST_ID is expected to carry this PendingIntent. If it was
			// cancelled, the pending start is dropped.
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				autoPlay = false;
			}
			return;
		}
		// The track resumes in place only when paused on the same uri and type. Otherwise it is
		// prepared from the start.
		if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		play(index);
	}

	private boolean isPending(Playlist loaded) {
		// autoPlay is tested first, since pendingPlaylistId is set only by a deferred PLAY that
		// also set autoPlay.
		return autoPlay && loaded != null && pendingPlaylistId.equals(loaded.id);
	}

	/** Plays the playlist's item at index, the first one when index is out of range. */
	private void play(int index) {
		// With no playlist or an empty one, nothing plays and the state is left as it was.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released first, so its late callbacks no longer match player. The
		// notification goes until playback starts again.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title);
		setState(PlayerState.Preparing);
		// TRACK_CHANGED goes out while the state is Preparing, before the source is opened.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "clips" and uri "a.mp3" give "clips/a.mp3". A null or empty
				// folder gives the uri alone.
				AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				descriptor.close();
				streaming = false;
			} else {
				String path = getCachedPath(item.uri);
				// Without a cached file, the uri is streamed from the network.
				streaming = path == null;
				player.setDataSource(streaming ? item.uri : path);
			}
			// The state stays Preparing until onPrepared starts playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to open or set the source stops playback and broadcasts ERROR.
			fail();
		}
	}

	/** The cached copy of a remote file, null when the cache has none. */
	private static String getCachedPath(String uri) {
		// The cache must be registered under this exact name. Otherwise every remote file is
		// streamed.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap != null && cacheMap.isCached(uri)) {
			String path = cacheMap.getFilePath(uri);
			// A cache entry whose file is gone falls back to streaming.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Callbacks from a player that was already released and replaced are ignored.
		if (mediaPlayer == player) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Completion of a player that was already replaced is ignored.
		if (mediaPlayer != player) {
			return;
		}
		// When the playlist does not advance, playback stops.
		if (playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true means MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Stops with the error message that the screens show as the title. */
	private void fail() {
		// stop() leaves currentItem set, so the message names the track that failed.
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
		broadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// The notification is removed too. It comes back when the state turns Playing.
		stopForeground(true);
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The playlist carries a copy of the state. setPlaylist copies it too.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlayerState.Playing) {
			// Paused keeps the service in the foreground from the earlier Playing. Only
			// releasePlayer takes it out.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		// For example, "ERROR" gives the action "com.example.laguselfi.broadcast.ERROR".
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** The ongoing notification of the playing track; it opens the playlist's screen. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.setShowWhen(false);
		// Without an owner class name, tapping the notification opens nothing.
		if (playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			// With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the
			// extras of the same PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	public PlayerState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands over the playlist; the current track goes on playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the current state, since the playing track does not change.
			playlist.playerState = state;
		}
	}

	/** The position in ms, -1 when no track is loaded. */
	public int getCurrentPosition() {
		// Preparing counts as not loaded, so the player is never asked before it is prepared.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when no track is loaded or it is a live stream. */
	public int getDuration() {
		return isTrackLoaded() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** A prepared track is playing or paused. */
	public boolean isTrackLoaded() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The track comes from the network, not from the assets or the cache. */
	public boolean isStreaming() {
		// The flag is not reset on stop, so the Stopped test keeps a stale value from showing.
		return streaming && state != PlayerState.Stopped;
	}

	/** Seeks the loaded track; a live stream takes no seek. */
	public void seekTo(int position) {
		// POSITION_CHANGED is sent only when a seek was actually made.
		if (isTrackLoaded() && !currentItem.type.isLiveStream()) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** false cancels a pending automatic start. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}
}
