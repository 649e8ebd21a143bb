package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of an audio screen, on Audio611943 opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio611943Test {

	@After
	public void tearDown() throws Exception {
		Screens.endProcess();
	}

	@Test
	public void playsPausesMovesSeeksAndStopsShowingTitleAndTime() throws Exception {
		Activity screen = Screens.open(2);
		assertEquals("Audio 611943", screen.getTitle().toString());
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
		Screens.tapRow(screen, 0);
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
		assertEquals("0:03", Screens.text(screen, R.id.time_total));
		Screens.tap(screen, R.id.pause);
		assertEquals("Low tone [Paused]", Screens.rows(screen).get(0));
		Screens.tap(screen, R.id.play);
		Screens.tap(screen, R.id.next);
		assertEquals(Arrays.asList("Low tone", "High tone [Playing]"), Screens.rows(screen).subList(0, 2));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		Screens.tap(screen, R.id.prev);
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Device.idle();
		assertTrue(Screens.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", Screens.text(screen, R.id.time_current));
		Screens.chooseMenu(screen, R.id.stop);
		assertEquals("Low tone [Current]", Screens.rows(screen).get(0));
		assertEquals("", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuShowOnTheIndicatorsAndAreRemembered() throws Exception {
		Activity screen = Screens.open(2);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(active, shuffle.getColorFilter());
		Screens.chooseMenu(screen, R.id.shuffle_mode_on);
		Screens.chooseMenu(screen, R.id.repeat_mode_single);
		assertEquals(active, shuffle.getColorFilter());
		TrackListAdapter adapter = (TrackListAdapter) Screens.recycler(screen).getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			assertEquals(((AudioItem) adapter.getItem(i)).title, Screens.rows(screen).get(i));
		}
		Activity again = Screens.open(2);
		assertTrue(Screens.menuItem(again, R.id.shuffle_mode_on).isChecked());
		assertTrue(Screens.menuItem(again, R.id.repeat_mode_single).isChecked());
		assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		ImageView repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsTrackInfoOfAClipAndOfTheLiveStream() throws Exception {
		Activity screen = Screens.open(2);
		Screens.chooseContext(screen, 0, "Track info");
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Low tone"));
		assertEquals("A bundled clip", Screens.dialogText(R.id.description_text));
		// Robolectric prepares a managed dialog only when it creates it; a phone prepares it at each show.
		screen.removeDialog(2);
		Screens.chooseContext(screen, 2, "Track info");
		String separator = System.getProperty("line.separator");
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Live stream" + separator + separator + "remote_tone"));
		assertTrue(Screens.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void sharesATrackFromItsRowAndThePlayingOneFromTheMenu() throws Exception {
		Activity screen = Screens.open(2);
		Screens.chooseContext(screen, 2, "Share");
		assertEquals("Listening to Live stream http://127.0.0.1:8765/stream", Screens.sharedText(screen));
		Screens.tapRow(screen, 1);
		Screens.chooseMenu(screen, R.id.share);
		assertEquals("Listening to High tone", Screens.sharedText(screen));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundAfterTheSettingsPageAllowsIt() throws Exception {
		Activity screen = Screens.open(2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
		Screens.chooseContext(screen, 0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.bellarix.laguselfi", settings.getDataString());
		allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Device.runStartedServices();
		Screens.chooseContext(screen, 1, "Set as notification sound");
		Screens.chooseContext(screen, 0, "Set as alarm sound");
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	/** Whether the user lets the app change system settings. */
	private static void allowWriteSettings(Activity screen, int mode) {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void downloadsATrackPlaysTheCopyAndDeletesIt() throws Exception {
		Activity screen = Screens.open(2);
		Screens.chooseContext(screen, 3, "Download");
		Screens.until(() -> Screens.contextLabels(screen, 3).contains("Delete download"));
		String uri = "http://127.0.0.1:8765/files/remote_tone.wav";
		File copy = new File(Screens.cacheService.getFilePath(uri));
		assertTrue(copy.exists());
		Screens.tapRow(screen, 3);
		Screens.until(() -> Screens.audioService.isPlaying());
		assertEquals("Remote tone [Playing]", Screens.rows(screen).get(3));
		assertFalse(Screens.audioService.isStreaming());
		Screens.chooseContext(screen, 3, "Delete download");
		Screens.until(() -> !copy.exists() && Screens.contextLabels(screen, 3).contains("Download"));
	}

	@Test
	public void refreshesThePlaylistShowingProgressUntilItIsRebuilt() throws Exception {
		Activity screen = Screens.open(2);
		TrackListAdapter adapter = (TrackListAdapter) Screens.recycler(screen).getAdapter();
		Object first = adapter.getItem(0);
		MenuItem refresh = Screens.menuItem(screen, R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		Screens.until(() -> MenuItemCompat.getActionView(refresh) == null);
		assertNotSame(first, adapter.getItem(0));
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
	}

	@Test
	public void goesToTheCurrentTrackOrSaysThereIsNone() throws Exception {
		Activity screen = Screens.open(2);
		Screens.chooseMenu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		Screens.tapRow(screen, 1);
		assertEquals(1, Screens.goToCurrentTrack(screen));
	}

	@Test
	public void thePlaybackNotificationOpensThisScreen() throws Exception {
		Activity screen = Screens.open(2);
		Screens.tapRow(screen, 1);
		Notification playing = shadowOf(Screens.audioService).getLastForegroundNotification();
		Intent open = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(Audio611943.class.getName(), open.getComponent().getClassName());
		Activity reopened = Screens.openFrom(open);
		assertEquals("High tone [Playing]", Screens.rows(reopened).get(1));
		assertEquals("High tone", Screens.text(reopened, R.id.track_title));
	}
}
