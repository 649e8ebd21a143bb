/*
 * Drives AudioCacheService under Robolectric against a local StreamServer that serves a fixed
 * 300000-byte random clip from a temporary folder, and checks the files, notifications, cache
 * states and local broadcasts that result. Each test binds the service through bind(), which also
 * selects the cache file, then sends DOWNLOAD or DELETE intents through start() or calls the
 * service's methods directly. The receiver records the ALREADY_IN_CACHE and ERROR broadcasts in
 * heard, and last() picks out the newest one of a kind. Every bound service is kept in services so
 * that tearDown can destroy it once the receiver is unregistered.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache's jobs through AudioCacheService's intents and binder: download, play, cancel, delete. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action, extra and broadcast name these tests build; it is not the app's
	 * package name.
	 */
	private static final String P = "com.example.laguselfi.";
	/**
	 * The cache file that bind() selects and that the first test registers again to act as a new
	 * process.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each service that bind() returned, destroyed in tearDown; a test that destroys one itself
	 * removes it first.
	 */
	private final List<AudioCacheService> services = new ArrayList<>();
	/**
	 * Broadcasts caught by receiver, oldest first; last() searches it from the end.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The bytes served as clip.mp3; a finished download must hold exactly these.
	 */
	private final byte[] clip = new byte[300000];
	private StreamServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same bytes on every run, so a failing comparison can be
		// reproduced.
		new Random(7).nextBytes(clip);
		Files.write(folder.newFile("clip.mp3").toPath(), clip);
		// The server is created with port 0, and url reads back the port it reports through
		// getPort.
		server = new StreamServer(0, folder.getRoot());
		url = "http://127.0.0.1:" + server.getPort() + "/files/clip.mp3";
		// Registers a null map for the cache file before any service is bound, so no entry from an
		// earlier test is seen.
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		// The filter lets through only the two broadcasts the tests inspect, with the default
		// category added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// The receiver goes first, so broadcasts sent while the services are destroyed are not
		// recorded into a finished test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
		server.stop();
	}

	@Test
	public void downloadFetchesTheFileEndsItsNotificationAndIsFoundInTheCacheFileLater() throws Exception {
		AudioCacheService cache = bind();
		start(download(url));
		String path = cache.getFilePath(url);
		assertArrayEquals(clip, Files.readAllBytes(new File(path).toPath()));
		// The download ran in the foreground under its own notification id, left the foreground
		// when done, and left no notification behind.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertTrue(shadowOf(cache).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// a new process reads the cache file, and a download of the same uri gives the local copy
		services.remove(cache);
		// Removed from services first so that tearDown does not destroy it a second time.
		cache.onDestroy();
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		AudioCacheService later = bind();
		assertTrue(later.isCached(url));
		start(download(url));
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// The new instance never went into the foreground, so the cached copy was reported without
		// a second download.
		assertEquals(0, shadowOf(later).getLastForegroundNotificationId());
	}

	@Test
	public void downloadWithAutoplayFiresItsPlayIntent() throws Exception {
		bind();
		Intent play = new Intent(P + "action.PLAY");
		start(download(url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, play, 0)));
		assertEquals(P + "action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cancelAndDeleteLeaveNoCopy() throws Exception {
		AudioCacheService cache = bind();
		cache.downloadFile(url);
		String path = cache.getFilePath(url);
		cache.cancelDownload(url);
		// downloadFile and cancelDownload each record a start; the download's is held back so the
		// cancel's can be run ahead of it.
		Intent download = shadowOf(app).getNextStartedService();
		Device.run(shadowOf(app).getNextStartedService()); // the cancel comes while the download waits
		Device.run(download);
		// Runs whatever the two starts left, so the cancelled job has settled before its state is
		// read.
		Device.runStartedServices();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The same url can be downloaded again after a cancel, and its file appears at the same
		// path.
		cache.downloadFile(url);
		Device.runStartedServices();
		assertTrue(new File(path).exists());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the FileDeleter runs at once
		// DELETE names the track by the same FROM_URI extra that DOWNLOAD uses.
		start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void failedDownloadLeavesNoCopy() throws Exception {
		AudioCacheService cache = bind();
		String base = "http://127.0.0.1:" + server.getPort();
		// not found, and an HTML page where audio was asked for
		for (String uri : new String[] {base + "/files/missing.mp3", base + "/7.html"}) {
			start(download(uri));
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertNotNull(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		}
	}

	/** Binds AudioCacheService as a screen does, and selects the global cache file. */
	private AudioCacheService bind() throws Exception {
		Device.bindable(AudioCacheService.class);
		// The connection callback writes into this list, since an anonymous class can capture only
		// effectively final locals.
		List<AudioCacheService> bound = new ArrayList<>();
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder whose serviceRef is unwrapped so the test can call
				// the service directly.
				bound.add((AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(app).clearStartedServices(); // Robolectric records a bind as a start too; a phone does not
		// Idling the main looper lets onServiceConnected run; without it bound would still be
		// empty at the next step.
		Device.idle();
		AudioCacheService cache = bound.get(0);
		services.add(cache);
		cache.selectFile(CACHE_FILE);
		// Runs any starts left after the cache file is selected, so each test begins with nothing
		// pending.
		Device.runStartedServices();
		return cache;
	}

	private Intent download(String uri) {
		// An explicit component, so the intent reaches AudioCacheService and no other service.
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private void start(Intent intent) throws Exception {
		app.startService(intent);
		// Runs the start straight away, so the caller's assertions see the finished job.
		Device.runStartedServices();
	}

	/**
	 * Newest first, so a broadcast sent twice gives its latest copy; a missing one fails the test
	 * with its name rather than returning null.
	 */
	private Intent last(String broadcast) {
		for (int i = heard.size() - 1; i >= 0; i--) {
			if (heard.get(i).getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
				return heard.get(i);
			}
		}
		throw new AssertionError("no " + broadcast);
	}
}
