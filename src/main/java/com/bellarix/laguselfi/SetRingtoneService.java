/*
 * Each intent is handled on the IntentService worker thread: it reads the track, folder and sound
 * type from extras keyed by PREFIX, copies the bundled asset or cached download into the public
 * folder for that type, registers it with the media store and makes it the system default. The
 * outcome goes out twice: as a local broadcast whose action ends in RINGTONE_SET or ERROR, and as
 * a toast.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a track to public storage and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {

	/**
	 * Namespaces both the extra keys and the result actions, so senders and receivers must build
	 * them the same way.
	 */
	private static final String PREFIX = "com.example.laguselfi.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type falls back to ringtone; setSound treats any value other than ringtone or
		// notification as alarm.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set;
		try {
			set = setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			set = false;
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		final int message = set ? R.string.sound_set : R.string.unable_to_set_sound;
		// Posts the toast to the main looper so it is shown on the UI thread rather than on this
		// worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String kind;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directory = Environment.DIRECTORY_RINGTONES;
			kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else {
			directory = Environment.DIRECTORY_ALARMS;
			kind = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		// The last path segment names the copied file, e.g. "clips/bell.mp3" gives "bell.mp3"; it
		// is also the title when the item has none.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
		values.put(kind, true);
		Uri uri;
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store makes the file in the public folder and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is inserted first, and the copy then writes into the stream that the
				// media store opens for that row.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// Before Android 10 the file is written directly, and only then registered by its
				// absolute path in DATA.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		}
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read signals the end; the try closes only the output
			// stream, and the caller's try closes the input.
			for (int n; (n = in.read(buffer)) > 0; ) {
				target.write(buffer, 0, n);
			}
		}
	}

	/** The bundled clip, or the cached copy of a remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder prefixes the asset path, e.g. folder "sounds" and uri "bell.mp3"
			// open "sounds/bell.mp3".
			AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			return descriptor.createInputStream();
		}
		// A remote track is used only once it is cached, so the copy reads the cached file and
		// never the network.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap == null || !cacheMap.isCached(item.uri)) {
			throw new FileNotFoundException(item.uri);
		}
		return new FileInputStream(cacheMap.getFilePath(item.uri));
	}
}
