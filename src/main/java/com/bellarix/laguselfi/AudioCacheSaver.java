/*
 * Saves the map that AudioCacheService holds under the FILENAME extra back to that file, then
 * broadcasts SAVED or ERROR with the file name. onStartCommand puts the service in the foreground
 * with a notification on the "audio_cache" channel before the intent is queued. onHandleIntent
 * then does the save on the worker thread.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map that AudioCacheService registered under FILENAME to that cache file. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		// The superclass queues the intent, which later reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		String result = "ERROR";
		// When no map is registered under that name, nothing is written and the result is ERROR.
		if (map != null) {
			try {
				map.save(this, file);
				result = "SAVED";
			} catch (IOException e) {
				// result stays ERROR
			}
		}
		Intent broadcast = new Intent("com.example.laguselfi.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.laguselfi.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
