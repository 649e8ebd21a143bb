/*
 * Marks the KEY uri as downloaded to PATH and saves the map to the AUDIO_CACHE_FILENAME file. The
 * map used is the one registered with AudioCacheService, or else the one in the file, or else a
 * new empty map when no file exists yet. The broadcast copies every extra of the incoming intent
 * and ends in SAVED, or in ERROR if loading or saving fails.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, loaded or not. */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.example.laguselfi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.laguselfi.extra.KEY");
		String path = intent.getStringExtra("com.example.laguselfi.extra.PATH");
		// echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		Intent broadcast = new Intent("com.example.laguselfi.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		try {
			// Updating the registered map keeps the in-memory cache in step with the file.
			AudioCacheMap map = AudioCacheService.getCacheMap(file);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Each setter notifies the map's listener, so a listener hears three changes. Only the
			// last one reports DOWNLOADED.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, file);
		} catch (IOException e) {
			// Only the action changes, so the copied extras still go out with the error.
			broadcast.setAction("com.example.laguselfi.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
