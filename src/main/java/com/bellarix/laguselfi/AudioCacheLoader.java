/*
 * Loads the cache file named by the FILENAME extra and registers the resulting map with
 * AudioCacheService under that same name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the MERGE_AND_DELETE
 * flag, which defaults to false.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file into a map, registers it with AudioCacheService and says LOADED. */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
		String result;
		try {
			// Only a successful load registers a map; on failure the service's registry is left
			// unchanged.
			AudioCacheService.registerCacheMap(file, AudioCacheMap.load(this, file));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.laguselfi.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.laguselfi.extra.FILENAME", file);
		broadcast.putExtra("com.example.laguselfi.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.laguselfi.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
