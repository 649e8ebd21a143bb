/*
 * Serves a folder over HTTP on 127.0.0.1. /stream loops the first non-playlist file, in sorted
 * order, as an endless response paced to BITRATE. /7.html returns a comma-separated status line
 * with the current, peak, maximum and unique listener counts. /files/NAME returns that file, or
 * 404 if it does not exist. The stream handler updates the listener counts under the object's
 * lock, and the status handler reads them under the same lock.
 */
package com.bellarix.laguselfi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's stream server, which can't be had here (not app code: the app only reaches it
 * by URL). On 127.0.0.1 it serves /stream, the first clip in its folder looped as a live stream at
 * BITRATE; /7.html, the SHOUTcast-style status line with the listeners it counts; and /files/NAME,
 * any file of its folder (downloads, playlist files). Start: java stubs/server/StreamServer.java [port]
 */
public final class StreamServer {
	public static final int MAX_LISTENERS = 32;
	/** kbit/s. */
	public static final int BITRATE = 128;

	private final HttpServer server;
	private final File folder;
	private final File clip;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	/** Serves folder on 127.0.0.1:port (0 = a free port). */
	public StreamServer(int port, File folder) throws IOException {
		this.folder = folder;
		File[] clips = folder.listFiles((dir, name) -> !name.endsWith(".m3u") && !name.endsWith(".pls"));
		Arrays.sort(clips == null ? new File[0] : clips);
		clip = clips == null || clips.length == 0 ? null : clips[0];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.createContext("/files/", this::file);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The title it streams: the clip's name without its extension. */
	public String getTitle() {
		return clip == null ? "" : clip.getName().replaceFirst("\\.[^.]*$", "");
	}

	public void stop() {
		server.stop(0);
	}

	private void stream(HttpExchange exchange) throws IOException {
		if (clip == null) {
			send(exchange, 404, "text/plain", "no clip".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(clip.toPath());
		synchronized (this) {
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", contentType(clip.getName()));
			exchange.sendResponseHeaders(200, 0);
			int bytesPerTenth = BITRATE * 1000 / 8 / 10;
			for (int position = 0; ; ) {
				int length = Math.min(bytesPerTenth, data.length - position);
				out.write(data, position, length);
				out.flush();
				position = (position + length) % data.length;
				Thread.sleep(100L * length / bytesPerTenth);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
					+ BITRATE + "," + getTitle();
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (file.isFile()) {
			send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String contentType(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				new File("stubs/server/files"));
		System.out.println("Stream server stand-in on http://127.0.0.1:" + server.getPort() + "/ streaming \""
				+ server.getTitle() + "\"");
	}
}
