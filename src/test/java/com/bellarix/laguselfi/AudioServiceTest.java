/*
 * Drives AudioService directly through its action intents and binder under Robolectric, with
 * ShadowMediaPlayer giving every source a 10000 ms length and recording each source it is handed
 * in played. setUp registers a receiver that turns each state, position, now-playing, track and
 * error broadcast into a short line in heard. It then builds a three-item playlist (a remote file,
 * a bundled clip and a live stream), binds the service and hands it the playlist. send() starts
 * the service with an action and an optional track index and runs the start at once, and playFor
 * moves the main looper on to let playback time pass. tearDown registers a null cache map and
 * destroys the service.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.example.laguselfi.";
	/**
	 * Owner class of the test playlists; the playback notification must open it.
	 */
	private static final String SCREEN = "com.bellarix.laguselfi.Audio611882";
	/**
	 * Length in ms the shadow player reports for every source, so playFor(DURATION) plays a whole
	 * track through, the live stream included.
	 */
	private static final int DURATION = 10000;
	/**
	 * The remote file, the only track that can have a cached copy.
	 */
	private static final String FILE_A = "http://127.0.0.1:8765/files/a.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the screens read from the broadcasts, in the order sent. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Every source handed to the player, in order; resuming a paused track adds none.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after the broadcast prefix, e.g. "STATE_CHANGED".
				String name = intent.getAction().substring((P + "broadcast.").length());
				// The line takes the first extra found among state, now-playing text and error
				// message; for POSITION_CHANGED the seek position replaces it, or -1 if it is
				// absent, as in "POSITION_CHANGED 5000".
				String extra = intent.getStringExtra(P + "extra.STATE");
				if (extra == null) {
					extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				}
				if (extra == null) {
					extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				}
				if (name.equals("POSITION_CHANGED")) {
					extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
				}
				// A broadcast with no extra is recorded by its name alone, as "TRACK_CHANGED".
				heard.add(extra == null ? name : name + " " + extra);
			}
		}, filter);
		playlist = playlist("Audio611882/test");
		Intent bind = new Intent(P + "audio.action.START").setClass(app, AudioService.class);
		// Prepared for the START action before bindService is called.
		Device.bindable(AudioService.class, bind.getAction());
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling lets onServiceConnected run, so service is set before it is used.
		Device.idle();
		// The start recorded for the bind is cleared, so later runs of started services do not
		// replay it.
		shadowOf(app).clearStartedServices();
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		service.onDestroy();
	}

	private static Playlist playlist(String id) {
		// A playlist with the given id, owned by SCREEN, holding File A at 0, Low tone at 1 and
		// Live at 2.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = id;
		builder.ownerClassName = SCREEN;
		builder.items.add(new AudioItem(FILE_A, "File A", "", AudioItem.TrackType.FILE));
		builder.items.add(new AudioItem("clips/tone_low.wav", "Low tone", "", AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem("http://127.0.0.1:8765/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM));
		return builder.build();
	}

	private void send(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		// -2 means no index, so the TRACK_INDEX extra is left out altogether.
		if (trackIndex != -2) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		// Runs the start at once, so the broadcasts and state are in place when send returns.
		Device.runStartedServices();
	}

	private void send(String action) throws Exception {
		send(action, -2);
	}

	private void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPlaysTheTrackAskedForAndNamesIt() throws Exception {
		// Binding alone leaves the service stopped and sends no broadcast.
		assertTrue("binding starts nothing", service.isStopped() && heard.isEmpty());
		send("PLAY", 1);
		// The now-playing text is sent first, then Preparing, the track change, and finally
		// Playing.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Low tone", "STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing"), heard);
		assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
		assertEquals("Low tone", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals(DURATION, service.getDuration());
		// The foreground notification's content intent opens the playlist's owner screen, marked
		// as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		send("PLAY", 0);
		// The second source played is the remote address itself, so it streams.
		assertEquals(DataSource.toDataSource(FILE_A), played.get(1));
		assertTrue(service.isStreaming());
		// An empty file stands in as the local copy, registered in the cache map as downloaded.
		File copy = new File(app.getFilesDir(), "a.mp3");
		assertTrue(copy.createNewFile());
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(FILE_A, copy.getPath());
		cache.setDownloaded(FILE_A, true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		send("PLAY", 0);
		// With the copy registered, the third source is the copy's path and nothing streams.
		assertEquals("a cached file plays from its copy", DataSource.toDataSource(copy.getPath()), played.get(2));
		assertFalse(service.isStreaming());
	}

	@Test
	public void pauseResumeSeekAndStop() throws Exception {
		send("PLAY", 0);
		playFor(2000);
		send("PAUSE");
		playFor(1000);
		assertTrue(service.isPaused());
		// Paused after 2000 ms, the position stays there through another 1000 ms.
		assertEquals(2000, service.getCurrentPosition());
		send("PLAY", 0);
		// Playing the same index while paused resumes; played still holds one source, so nothing
		// was loaded again.
		assertTrue("the paused track resumes", service.isPlaying() && played.size() == 1);
		service.seekTo(5000);
		Device.idle();
		assertEquals(5000, service.getCurrentPosition());
		send("STOP");
		assertTrue(service.isStopped() && !service.isTrackLoaded());
		// After a stop the track is unloaded and the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The first four broadcasts come from the first PLAY and are skipped.
		assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 5000", "STATE_CHANGED Stopped"),
				heard.subList(4, heard.size()));
	}

	@Test
	public void nextPreviousAndCompletionFollowTheRepeatMode() throws Exception {
		send("PLAY", 0);
		send("NEXT");
		assertEquals("Low tone", service.getCurrentItem().title);
		send("PREVIOUS");
		assertEquals("File A", service.getCurrentItem().title);
		send("PREVIOUS");
		assertEquals("no track before the first one", "File A", service.getCurrentItem().title);
		// With one-track repeat, a whole track played through leaves File A current.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playFor(DURATION);
		assertEquals("File A", service.getCurrentItem().title);
		assertEquals(4, played.size());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The live stream is the last track; with all-tracks repeat its completion wraps round to
		// the first.
		send("PLAY", 2);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playFor(DURATION);
		assertEquals("all tracks wrap around", "File A", service.getCurrentItem().title);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playFor(DURATION);
		// With repeat off, File A's completion moves on to the next track.
		assertEquals("Low tone", service.getCurrentItem().title);
		send("PLAY", 2);
		heard.clear();
		// Cleared so that only the broadcasts of the last track's completion are checked.
		playFor(DURATION);
		assertEquals("the last track ends the playlist", List.of("STATE_CHANGED Stopped"), heard);
	}

	@Test
	public void aLiveStreamHasNoDurationAndTakesNoSeek() throws Exception {
		send("PLAY", 2);
		playFor(3000);
		// A live stream ignores the seek: its duration is -1, its position stays at 3000 and no
		// POSITION_CHANGED is sent.
		service.seekTo(0);
		assertEquals(-1, service.getDuration());
		assertEquals(3000, service.getCurrentPosition());
		assertFalse(heard.contains("POSITION_CHANGED 0"));
	}

	@Test
	public void anUnplayableTrackStopsBeforeTheError() throws Exception {
		// Loading File A throws, so playing it must fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILE_A), new IOException("no such file"));
		send("PLAY", 0);
		// The service reports Stopped before it sends the error that names the track.
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play File A"), heard.subList(heard.size() - 2, heard.size()));
		assertTrue(service.isStopped());
	}

	@Test
	public void theDownloadPlayIntentLoadsItsPlaylistThenPlays() throws Exception {
		Playlist saved = playlist("Audio611882/other");
		// The other playlist is saved under the file name the load intent will read.
		new Playlist.PlaylistLoader(saved).save(app, "Audio611882_playlist.json");
		Intent load = Audio611882_PlaylistManager.createLoadIntent(app, "Audio611882_playlist.json");
		// A PLAY that names a playlist other than the one the service holds, and carries a load
		// intent for it.
		Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio611882_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Low tone")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// Sent as a PendingIntent, as the download's autoplay intent is, so the start is recorded
		// rather than run.
		PendingIntent.getService(app, 2, intent, 0).send();
		// Runs only that start: the service stays stopped but already shows the title from the
		// TITLE extra.
		Device.run(shadowOf(app).getNextStartedService());
		assertTrue(service.isStopped());
		assertEquals("Low tone", service.getNowPlayingText());
		// Loading a playlist with another id does not start playback.
		AudioService.onPlaylistLoaded(playlist("Audio611882/unrelated"));
		Device.idle();
		assertTrue(service.isStopped());
		// Running the load intent's start loads the saved playlist, and the service plays index 1
		// from it.
		Device.runStartedServices();
		assertTrue("the manager's load hands the playlist on", service.isPlaying());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
