/*
 * Runs the playlist managers of five audio screens, one class per screen found by name, through
 * real started-service calls and checks the broadcasts they send back. A receiver registered
 * before each test collects the broadcasts, run starts the manager through Device and compares
 * their action suffixes in order, and the manager's static current playlist is read and set by
 * reflection. Both tests save to or load from the screen's own JSON file name, and the stream
 * server on 8765 is shared by the whole class.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD, EXPAND and SAVE sent to each screen's playlist manager as the screen sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extras share one prefix for every screen, unlike the actions, which carry the screen's id.
	 */
	private static final String EXTRA = "com.example.laguselfi.PlaylistManager.extra.";
	private static StreamServer server;

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String screen : new String[] {"611882", "611942", "611943", "611945", "611946"}) {
			screens.add(new Object[] {screen});
		}
		return screens;
	}

	private final String screen;
	private final String prefix;
	private final String filename;
	private final Class<?> manager;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagersTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		prefix = "com.example.laguselfi.Audio" + screen + ".PlaylistManager.";
		filename = "Audio" + screen + "_playlist.json";
		// For screen 611882 this loads com.bellarix.laguselfi.Audio611882_PlaylistManager; a
		// missing class fails the constructor.
		manager = Class.forName("com.bellarix.laguselfi.Audio" + screen + "_PlaylistManager");
	}

	/** The stand-in server on the port that the track arrays name (or another run's, if that holds the port). */
	@BeforeClass
	public static void startServer() throws IOException {
		try {
			server = new StreamServer(8765, new File("stubs/server/files"));
		} catch (BindException e) {
			// Left null so stopServing never stops a server that this class did not start.
			server = null;
		}
	}

	@AfterClass
	public static void stopServing() {
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// JUnit makes a new instance per test, so broadcasts starts empty and this receiver fills
		// only this test's list.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBack() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio" + screen + "/playlist_1054083_910703_" + screen;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.ownerClassName = "com.bellarix.laguselfi.Audio" + screen;
		setCurrentPlaylist(builder.build());
		// A play that waits for this playlist (one sent after a download) starts on the expanded tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Screens.CLIP_MS, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// Index 1 of the expanded tracks is "High tone", the now-playing text checked after the
		// save.
		player.onStartCommand(new Intent(Screens.P + "audio.action.PLAY").putExtra(Screens.P + "extra.TRACK_INDEX", 1)
				.putExtra(Screens.P + "extra.PLAYLIST_ID", builder.id)
				.putExtra(Screens.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("load"), 0)), 0, 1);
		Intent expand = intent("EXPAND");
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// For screen 611882, FILES gives Audio611882_track_files and TRACK_TYPES gives
			// Audio611882_track_types; getIdentifier returns 0 for a missing array.
			String name = "Audio" + screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
			expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// EXPANDED must arrive before SAVED, and no other broadcast may come.
		run(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(builder.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("SAVED", status());
		assertPlaylist(builder, getCurrentPlaylist());
		// Same object, not merely equal: the player holds the very playlist the manager holds.
		assertSame(getCurrentPlaylist(), player.getPlaylist());
		assertEquals("High tone", player.getNowPlayingText());
		player.onDestroy();

		// With no playlist in memory and the list cleared, LOAD can only succeed from the file
		// just saved, and run sees only its broadcasts.
		setCurrentPlaylist(null);
		broadcasts.clear();
		// 86400000 ms is 24 hours, so the file saved a moment ago counts as FRESH.
		run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_LOADED");
		assertEquals("FRESH", status());
		assertPlaylist(builder, getCurrentPlaylist());
	}

	@Test
	public void missingFileIsNotFoundAndOldFileIsStale() throws Exception {
		Intent load = intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		run(load, "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "old";
		Playlist old = builder.build();
		// One millisecond past the 24-hour maximum age that load passes, so the saved file reads
		// back as STALE.
		old.timestamp -= 86400001L;
		setCurrentPlaylist(old);
		broadcasts.clear();
		run(intent("SAVE"), "PLAYLIST_SAVED");
		setCurrentPlaylist(null);
		broadcasts.clear();
		run(load, "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// A stale file leaves the current playlist unset.
		assertNull(getCurrentPlaylist());
	}

	private static void assertPlaylist(Playlist.PlaylistBuilder seed, Playlist playlist) {
		assertEquals(seed.id, playlist.id);
		assertEquals(seed.ownerClassName, playlist.ownerClassName);
		assertEquals(seed.source, playlist.source);
		assertEquals(seed.repeatMode, playlist.repeatMode);
		assertEquals(seed.shuffleMode, playlist.shuffleMode);
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			tracks.add(item.uri + " " + item.title + " " + item.type);
		}
		assertEquals(Arrays.asList("clips/tone_low.wav Low tone ASSET", "clips/tone_high.wav High tone ASSET",
				"http://127.0.0.1:8765/stream Live stream LIVE_STREAM",
				"http://127.0.0.1:8765/files/remote_tone.wav Remote tone FILE"), tracks);
	}

	private Intent intent(String action) {
		// An explicit intent: the action plus the manager's class, with the screen's file name as
		// an extra.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the manager with intent and waits for the broadcasts expected, in their order. */
	private void run(Intent intent, String... expected) throws Exception {
		app.startService(intent);
		// startService only records the intent; this runs it and idles the main looper, which
		// delivers the local broadcasts checked below.
		Device.runStartedServices();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// For example prefix + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
			actions.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
		}
		assertEquals(Arrays.asList(expected), actions);
	}

	private String status() throws Exception {
		// A static method, hence the null receiver; String.valueOf turns whatever it returns, enum
		// or null, into text such as "SAVED".
		return String.valueOf(manager.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app));
	}

	private Playlist getCurrentPlaylist() throws Exception {
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}
}
