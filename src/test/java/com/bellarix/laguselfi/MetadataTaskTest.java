/*
 * Runs three metadata tasks against a real local HTTP server or Robolectric's retriever shadow and
 * checks what reaches their listeners. Each task is executed, then run waits for its background
 * work and drains the main looper, so the callbacks have fired before the assertions read calls or
 * tags.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Keeps every listener call in arrival order, a StreamInfo as itself and an error as "url
	 * code", so one list shows both kinds and their sequence.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
		@Override
		public void onStreamInfoLoaded(StreamInfo info) {
			calls.add(info);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	private static void run(AsyncTask<?, ?, ?> task) throws Exception {
		// Blocks until the background work has returned, or throws a TimeoutException after 10 s;
		// the idle then delivers whatever the task posted to the main looper.
		task.get(10, TimeUnit.SECONDS);
		Device.idle();
	}

	@Test
	public void streamTaskReadsTheStatusThatTheStreamServerCounts() throws Exception {
		// The title expected back is this file name without ".mp3", comma included.
		Files.write(folder.newFile("Song, Two.mp3").toPath(), new byte[4000]);
		StreamServer server = new StreamServer(0, folder.getRoot());
		String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
		// This open connection, read once, is the one listener that all three listener counts
		// expect; the try keeps it open while the task runs.
		try (InputStream listening = new URL(stream).openStream()) {
			listening.read();
			run(new StreamMetadataTask(listener).execute(stream));
		} finally {
			server.stop();
		}
		assertEquals(1, calls.size());
		StreamInfo info = (StreamInfo) calls.get(0);
		assertEquals(Arrays.asList(1, 1, 1, 1, StreamServer.MAX_LISTENERS, StreamServer.BITRATE, "Song, Two"),
				Arrays.asList(info.status, info.currentListeners, info.peakListeners, info.uniqueListeners,
						info.maxListeners, info.bitrate, info.getSongTitle()));
	}

	@Test
	public void streamTaskReportsAMissingPageOrABadLineThenGivesEmptyOnce() throws Exception {
		// Port 0 lets the system choose; with no context yet, the JDK server answers every path
		// with 404, which the first run reports as -1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			run(new StreamMetadataTask(listener).execute(stream));
			server.createContext("/7.html", exchange -> {
				// Seven comma-separated fields in the order the first test reads, but with a word
				// where the peak listener count goes; this run reports -3.
				byte[] body = "<html><body>3,1,two,32,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			run(new StreamMetadataTask(listener).execute(stream));
		} finally {
			server.stop(0);
		}
		// Each failing run makes two calls, the error first and then one empty StreamInfo.
		assertEquals(Arrays.asList(stream + " -1", StreamInfo.empty(), stream + " -3", StreamInfo.empty()), calls);
	}

	@Test
	public void tagTasksGiveTheRetrieversTagsOrNullWithoutAny() throws Exception {
		File clip = folder.newFile("clip.mp3");
		Files.write(clip.toPath(), new byte[100]);
		AssetFileDescriptor file = new AssetFileDescriptor(
				ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), 0, 100);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// An array, because the lambdas may only assign into elements of an effectively final
		// local.
		TrackInfo[] tags = {null, new TrackInfo()}; // [1] turns null only when the task delivers null
		run(new AssetMetadataTask(trackInfo -> tags[0] = trackInfo).execute(file));
		run(new UrlMetadataTask(trackInfo -> tags[1] = trackInfo).execute("http://127.0.0.1/files/untagged.mp3"));
		assertEquals(Arrays.asList("Title", "Artist", "Album", "1999"),
				Arrays.asList(tags[0].title, tags[0].artist, tags[0].album, tags[0].year));
		assertNull(tags[1]);
	}
}
