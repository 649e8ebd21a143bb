/*
 * Checks, under Robolectric, that starting SetRingtoneService copies a track into the public
 * folder for the chosen sound type, flags it in the media store, makes it that type's default
 * sound, and reports the outcome by local broadcast and toast. setUp registers a receiver that
 * records the short name of each broadcast action in heard. set builds the start intent the way
 * the app's screens do and has Device run the service. tearDown clears the cache map registered
 * under "audio_cache.dat", so a map installed by one test does not carry into the next.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the intent extras and the broadcast actions; the receiver strips it, so
	 * heard holds short names such as "RINGTONE_SET".
	 */
	private static final String P = "com.example.laguselfi.SetRingtoneService.";
	private static final String REMOTE = "http://127.0.0.1:8765/files/song.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one entry per broadcast, in the order received, and is compared whole, so an extra or
	 * missing broadcast fails the test.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// Adding the default category lets broadcasts that carry that category still match the
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Clearing the map means the other test finds no cache entry for REMOTE, so its remote
		// track counts as not downloaded and must broadcast ERROR.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** Starts the service as the screens do, and lets the device run it. */
	private void set(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		// The assertions read results right after this call, so they rely on the service having
		// run by then.
		Device.runStartedServices();
	}

	@Test
	public void eachTypeMakesTheCopiedTrackThatKindsDefaultSound() throws Exception {
		byte[] clip;
		try (InputStream in = app.getAssets().open("clips/tone_low.wav")) {
			clip = in.readAllBytes();
		}
		File cached = new File(app.getFilesDir(), "cached.wav");
		// These three bytes differ from the asset clip, so the byte comparison shows that the
		// remote track was copied from the cached path.
		byte[] download = {1, 2, 3};
		Files.write(cached.toPath(), download);
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(REMOTE, cached.getPath());
		cache.setDownloaded(REMOTE, true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		AudioItem asset = new AudioItem("clips/tone_low.wav", "Low tone", "", AudioItem.TrackType.ASSET);
		AudioItem remote = new AudioItem(REMOTE, "Song", "", AudioItem.TrackType.FILE);
		// Each row holds the type, the track, the expected bytes, the expected parent folder name
		// and the media store flag that must read 1. For example, TYPE_NOTIFICATION with the
		// remote track expects the bytes {1, 2, 3} in the notifications folder, with
		// IS_NOTIFICATION = 1.
		Object[][] cases = {
			{RingtoneManager.TYPE_RINGTONE, asset, clip, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
			{RingtoneManager.TYPE_NOTIFICATION, remote, download, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
			{RingtoneManager.TYPE_ALARM, asset, clip, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
		ContentResolver resolver = app.getContentResolver();
		for (Object[] c : cases) {
			int type = (Integer) c[0];
			set((AudioItem) c[1], type);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.DATA, (String) c[4]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				// Only the parent folder's name is compared, so the check does not depend on the
				// storage root path.
				assertEquals("in the public folder of that kind", c[3], new File(row.getString(0)).getParentFile().getName());
				assertEquals(1, row.getInt(1));
			}
			try (InputStream in = resolver.openInputStream(sound)) {
				assertArrayEquals((byte[]) c[2], in.readAllBytes());
			}
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), heard);
		// Only the latest toast can be checked, so this shows the message from the last run.
		assertEquals("Sound set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackWithNoFileToCopyBroadcastsError() throws Exception {
		set(new AudioItem("clips/missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		set(new AudioItem(REMOTE, "Not downloaded", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(List.of("ERROR", "ERROR"), heard);
		// The null defaults show that neither failed run set a default sound for its type.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
	}
}
