package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of an audio screen, on Audio611945 opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio611945Test {

	private static final String REMOTE = "http://127.0.0.1:8765/files/remote_tone.wav";

	@Test
	public void showsItsTracksOpenedFromTheHomeScreen() throws Exception {
		Activity screen = Screens.open(3);
		assertEquals("Audio 611945", screen.getTitle().toString());
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
		assertEquals("No track", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void playPauseNextPreviousSeekAndStop() throws Exception {
		Activity screen = Screens.open(3);
		Screens.tapRow(screen, 1);
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		assertEquals("0:03", Screens.text(screen, R.id.time_total));
		assertEquals("High tone [Playing]", Screens.rows(screen).get(1));
		Screens.tap(screen, R.id.pause);
		assertEquals("High tone [Paused]", Screens.rows(screen).get(1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Screens.tap(screen, R.id.next);
		assertEquals("Live stream", Screens.text(screen, R.id.track_title));
		Screens.tap(screen, R.id.prev);
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Device.idle();
		assertEquals("0:02", Screens.text(screen, R.id.time_current));
		Screens.chooseMenu(screen, R.id.stop);
		assertEquals("High tone", Screens.rows(screen).get(1).replace(" [Current]", ""));
		assertEquals("0:00", Screens.text(screen, R.id.time_current));
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreShownAndRemembered() throws Exception {
		Activity screen = Screens.open(3);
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
		Activity again = Screens.open(3);
		assertTrue(Screens.menuItem(again, R.id.shuffle_mode_on).isChecked());
		assertTrue(Screens.menuItem(again, R.id.repeat_mode_single).isChecked());
		ImageView repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
	}

	@Test
	public void trackInfoForAClipAndForTheLiveStream() throws Exception {
		Activity screen = Screens.open(3);
		Screens.chooseContext(screen, 0, "Track info");
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Low tone"));
		assertEquals("A bundled clip", Screens.dialogText(R.id.description_text));
		// Robolectric prepares an activity's dialog only when it creates it: a new screen shows the next one.
		screen = Screens.open(3);
		Screens.chooseContext(screen, 2, "Track info");
		String separator = System.getProperty("line.separator");
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Live stream" + separator + separator + "remote_tone"));
		assertTrue(Screens.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		Activity screen = Screens.open(3);
		Screens.chooseContext(screen, 0, "Share");
		assertEquals("Listening to Low tone", Screens.sharedText(screen));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundAfterTheSettingsPageAllowsIt() throws Exception {
		Activity screen = Screens.open(3);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
		Screens.chooseContext(screen, 0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Device.runStartedServices();
		Screens.chooseContext(screen, 0, "Set as notification sound");
		Screens.chooseContext(screen, 0, "Set as alarm sound");
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	private static void allowWriteSettings(Activity screen, int mode) {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void downloadsATrackPlaysTheCopyAndDeletesIt() throws Exception {
		Activity screen = Screens.open(3);
		Screens.chooseContext(screen, 3, "Download and play");
		Screens.until(() -> "Remote tone [Playing]".equals(Screens.rows(screen).get(3)));
		File copy = new File(Screens.cacheService.getFilePath(REMOTE));
		assertTrue(copy.exists());
		assertFalse("the copy plays", Screens.audioService.isStreaming());
		Screens.chooseContext(screen, 3, "Delete download");
		Screens.until(() -> !copy.exists());
		assertTrue(Screens.contextLabels(screen, 3).contains("Download"));
	}

	@Test
	public void refreshRebuildsThePlaylist() throws Exception {
		Activity screen = Screens.open(3);
		Object before = ((TrackListAdapter) Screens.recycler(screen).getAdapter()).getItem(3);
		Screens.chooseMenu(screen, R.id.refresh);
		Screens.until(() -> ((TrackListAdapter) Screens.recycler(screen).getAdapter()).getItem(3) != before);
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
		assertNotSame(before, ((TrackListAdapter) Screens.recycler(screen).getAdapter()).getItem(3));
	}

	@Test
	public void goesToTheCurrentTrackOrSaysThereIsNone() throws Exception {
		Activity screen = Screens.open(3);
		Screens.chooseMenu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		Screens.tapRow(screen, 1);
		assertEquals(1, Screens.goToCurrentTrack(screen));
	}

	@Test
	public void thePlaybackNotificationOpensThisScreen() throws Exception {
		Activity screen = Screens.open(3);
		Screens.tapRow(screen, 0);
		Notification notification = shadowOf(Screens.audioService).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(opens.getBooleanExtra("fromNotification", false));
		Activity reopened = Screens.openFrom(opens);
		assertEquals(Audio611945.class, reopened.getClass());
		assertEquals("Low tone [Playing]", Screens.rows(reopened).get(0));
	}
}
