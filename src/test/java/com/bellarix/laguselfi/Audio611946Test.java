package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio611946 screen, opened from the home screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio611946Test {

	private static final int HOME_POSITION = 4;
	private static final String REMOTE = "http://127.0.0.1:8765/files/remote_tone.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio611946 screen;

	@Before
	public void open() throws Exception {
		screen = (Audio611946) Screens.open(HOME_POSITION);
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
	}

	@After
	public void close() throws Exception {
		Screens.endProcess();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		DataSource.reset();
	}

	private static void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tappingATrackPlaysItWithTitleAndTime() throws Exception {
		Screens.tapRow(screen, 1);
		assertEquals(Arrays.asList("Low tone", "High tone [Playing]", "Live stream", "Remote tone"), Screens.rows(screen));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		assertEquals("0:03", Screens.text(screen, R.id.time_total));
		playFor(1500);
		assertEquals("0:01", Screens.text(screen, R.id.time_current));
	}

	@Test
	public void pauseThenPlayGoesOn() throws Exception {
		Screens.tapRow(screen, 0);
		Screens.tap(screen, R.id.pause);
		assertEquals("Low tone [Paused]", Screens.rows(screen).get(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Screens.tap(screen, R.id.play);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		Screens.tapRow(screen, 0);
		Screens.chooseMenu(screen, R.id.stop);
		assertEquals("Low tone [Current]", Screens.rows(screen).get(0));
		assertEquals("", Screens.text(screen, R.id.track_title));
		assertEquals("0:00", Screens.text(screen, R.id.time_current));
	}

	@Test
	public void nextAndPrevious() throws Exception {
		Screens.tapRow(screen, 0);
		Screens.tap(screen, R.id.next);
		assertEquals("High tone [Playing]", Screens.rows(screen).get(1));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		Screens.tap(screen, R.id.prev);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		Screens.tapRow(screen, 1);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Device.idle();
		assertTrue(Screens.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", Screens.text(screen, R.id.time_current));
	}

	@Test
	public void shuffleFromTheMenuLightsItsIndicatorAndIsRemembered() throws Exception {
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		Screens.chooseMenu(screen, R.id.shuffle_mode_on);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		String first = Screens.rows(screen).get(0);
		Screens.tapRow(screen, 0);
		assertEquals(first, Screens.text(screen, R.id.track_title));

		Activity again = Screens.open(HOME_POSITION);
		assertEquals(play.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertTrue(Screens.menuItem(again, R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void repeatFromTheMenuShowsItsIndicatorAndIsRemembered() throws Exception {
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
		Screens.chooseMenu(screen, R.id.repeat_mode_single);
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		Activity again = Screens.open(HOME_POSITION);
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertTrue(Screens.menuItem(again, R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoOfAClipShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Screens.chooseContext(screen, 0, "Track info");
		Screens.until(() -> screen.showingTrackInfo);
		assertEquals("Low tone", Screens.dialogText(R.id.title_text));
		assertEquals("Tone Maker", Screens.dialogText(R.id.artist_text));
		assertEquals("2001", Screens.dialogText(R.id.year_text));
		assertEquals("A bundled clip", Screens.dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
		Screens.chooseContext(screen, 2, "Track info");
		Screens.until(() -> screen.showingTrackInfo);
		assertTrue(Screens.dialogText(R.id.title_text).startsWith("Live stream\n\n"));
		assertTrue(Screens.dialogText(R.id.shoutcast_text).startsWith("Status: online\n"));
	}

	@Test
	public void shareSendsTheTrackAndItsAddress() throws Exception {
		Screens.chooseContext(screen, 3, "Share");
		assertEquals("Listening to Remote tone http://127.0.0.1:8765/files/remote_tone.wav", Screens.sharedText(screen));
	}

	@Test
	public void setsAClipAsRingtoneNotificationAndAlarmSoundOnceTheSettingsPageAllowsIt() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		Screens.chooseContext(screen, 1, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Device.runStartedServices();
		Screens.chooseContext(screen, 1, "Set as notification sound");
		Screens.chooseContext(screen, 0, "Set as alarm sound");
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	/** Whether the user lets the app change system settings. */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void downloadPlaysTheCopyAndDeleteRemovesIt() throws Exception {
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(Screens.CLIP_MS, 0);
		});
		Screens.chooseContext(screen, 3, "Download");
		Screens.until(() -> Screens.contextLabels(screen, 3).contains("Delete download"));
		File copy = new File(Screens.cacheService.getFilePath(REMOTE));
		assertTrue(copy.isFile());
		Screens.tapRow(screen, 3);
		assertEquals(DataSource.toDataSource(copy.getPath()), played.get(played.size() - 1));

		Screens.chooseContext(screen, 3, "Delete download");
		Screens.until(() -> Screens.contextLabels(screen, 3).contains("Download"));
		assertFalse(copy.exists());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		MenuItem refresh = Screens.menuItem(screen, R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		Screens.until(() -> MenuItemCompat.getActionView(refresh) == null);
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
	}

	@Test
	public void goesToTheCurrentTrackOrSaysThereIsNone() throws Exception {
		Screens.chooseMenu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		Screens.tapRow(screen, 2);
		assertEquals(2, Screens.goToCurrentTrack(screen));
	}

	@Test
	public void thePlaybackNotificationOpensThisScreen() throws Exception {
		Screens.tapRow(screen, 1);
		shadowOf(Screens.audioService).getLastForegroundNotification().contentIntent.send();
		Activity opened = Screens.openFrom(shadowOf(app).getNextStartedActivity());
		assertEquals(Audio611946.class, opened.getClass());
		assertEquals("High tone [Playing]", Screens.rows(opened).get(1));
		assertEquals("High tone", Screens.text(opened, R.id.track_title));
	}
}
