package com.bellarix.laguselfi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast-style status page (/7.html) of a live stream's server: "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class StreamMetadataTask extends MetadataTask<String, StreamInfo> {

	/** Gets the stream's status once; on failure onError comes first, then StreamInfo.empty(). */
	public interface Listener {
		void onStreamInfoLoaded(StreamInfo info);

		/** code: -1 no status page (HTTP error), -3 not a status line, -2 a passing I/O error. */
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// Kept for onPostExecute, which passes it to onError.
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// SHOUTcast servers send the stream itself, not the page, to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten seconds each for connecting and reading; a timeout is an IOException and ends as
			// error -2.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = -1;
					return null;
				}
				StringBuilder page = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
				// Tags are stripped and the text split at most seven ways, so commas stay in the
				// title: "1,1,5,100,3,128,A, B" gives "A, B".
				String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
				if (fields.length != 7) {
					errorCode = -3;
					return null;
				}
				StreamInfo info = new StreamInfo();
				info.currentListeners = Integer.parseInt(fields[0].trim());
				info.status = Integer.parseInt(fields[1].trim());
				info.peakListeners = Integer.parseInt(fields[2].trim());
				info.maxListeners = Integer.parseInt(fields[3].trim());
				info.uniqueListeners = Integer.parseInt(fields[4].trim());
				info.bitrate = Integer.parseInt(fields[5].trim());
				info.songTitle = fields[6];
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException e) {
			// A count that is not a number is treated as not a status line.
			errorCode = -3;
		} catch (IOException e) {
			errorCode = -2;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, errorCode);
			info = StreamInfo.empty();
		}
		listener.onStreamInfoLoaded(info);
	}
}
