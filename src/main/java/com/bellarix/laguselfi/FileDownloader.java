/*
 * Downloads one remote file per queued intent to a local path. It reports each step as a local
 * broadcast that carries all of the request's extras. CANCEL intents are caught in onStartCommand
 * on the main thread and never queued. They record a cancel time for their uri, and a download
 * checks that record before connecting and before writing each chunk. Status codes other than 200,
 * rejected MIME types and I/O failures become ERROR broadcasts. A cancel or an error also deletes
 * the partly written file.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, FROM_URI to TO_PATH, and tells AudioCacheService how it goes; a
 * CANCEL intent stops the download of its uri that was asked for before it.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.example.laguselfi.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/** The time of the last cancel of each uri; static, as the download may run in another instance. */
	private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning here without calling the superclass keeps the cancel out of the worker queue,
		// so it takes effect while a download is still running.
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// A later cancel for the same uri overwrites the stored time. A missing TIMESTAMP is
			// stored as 0, which matches only downloads whose timestamp is 0 or less.
			cancels.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		HttpURLConnection connection = null;
		try {
			// This catches a cancel that arrived while the request was still waiting in the queue.
			if (isCancelled(uri, timestamp)) {
				send(intent, "CANCELLED");
				return;
			}
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			// Any status other than 200 becomes an ERROR whose message is the code plus the
			// reason, for example "404 Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("unacceptable MIME type " + type);
			}
			// This is -1 when the server gives no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			send(intent, "DOWNLOADING");
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(uri, timestamp)) {
						// The stream is closed before the delete so the file is no longer open
						// when it is removed.
						out.close();
						file.delete();
						send(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS broadcast goes out per chunk of at most 65536 bytes, carrying
					// the running total.
					send(new Intent(BROADCAST + "PROGRESS").putExtras(intent)
							.putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
							.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
				}
			}
			send(intent, "DOWNLOADED");
		} catch (IOException e) {
			file.delete();
			send(new Intent(BROADCAST + "ERROR").putExtras(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** True once, for a download asked for before the last cancel of its uri. */
	private static boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancels.get(uri);
		// The two-argument remove succeeds only while the stored time is unchanged, so exactly one
		// download uses up each cancel. For example, with a cancel at 100 and queued downloads
		// stamped 90 and 95, the one stamped 90 is cancelled and the one stamped 95 proceeds.
		return cancelTime != null && timestamp <= cancelTime && cancels.remove(uri, cancelTime);
	}

	/** Broadcasts the result, with all of the download's extras echoed. */
	private void send(Intent download, String result) {
		// putExtras copies the extras only; the action is built from the result name.
		send(new Intent(BROADCAST + result).putExtras(download));
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
