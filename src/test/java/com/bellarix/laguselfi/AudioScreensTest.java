/*
 * Runs the same tests once for each of the five audio screens: the parameters pair a home-screen
 * position with the Activity class expected there, and the runner names each run after that class.
 * Each test opens its screen through Screens.open and works it as a user would, by tapping rows
 * and controls and choosing from menus and context menus, then reads back row labels, view texts,
 * toasts, dialogs and the services' state. After each test, endProcess calls Screens.endProcess,
 * registers a null cache map and resets DataSource. This keeps a shuffle setting, a cached copy or
 * a file descriptor transform from one run out of the next.
 */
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
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each of the five audio screens, each opened from the home screen at its position. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

	/**
	 * Row labels of every screen's playlist, in order, while no track is current; the current row
	 * adds its state in brackets, as in "Low tone [Playing]".
	 */
	private static final List<String> TRACKS = Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone");
	/** A phone 360dp wide. */
	private static final String PHONE = "w360dp-h640dp-xhdpi";
	/**
	 * The remote track's address, both as shared text and as the key of its cached copy.
	 */
	private static final String REMOTE = "http://127.0.0.1:8765/files/remote_tone.wav";

	/**
	 * The {1} names each run after the screen class in the second element of its pair.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens() {
		// Home-screen positions 0 to 4 and the screen class each must open.
		return Arrays.asList(new Object[][] {{0, Audio611882.class}, {1, Audio611942.class}, {2, Audio611943.class},
				{3, Audio611945.class}, {4, Audio611946.class}});
	}

	private final int position;
	private final Class<? extends Activity> screenClass;

	public AudioScreensTest(int position, Class<? extends Activity> screenClass) {
		this.position = position;
		this.screenClass = screenClass;
	}

	@After
	public void endProcess() throws Exception {
		Screens.endProcess();
		// A null map for the cache file, so a copy downloaded in one run is not found in the next.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Drops the file descriptor transform and the metadata set up in the track-info test.
		DataSource.reset();
	}

	@Test
	@Config(qualifiers = PHONE)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsItsTracksOpenedFromTheHomeScreen() throws Exception {
		Activity screen = Screens.open(position);
		assertEquals(screenClass, screen.getClass());
		// The title is the class's simple name with a space after Audio, so Audio611882 must show
		// as "Audio 611882".
		assertEquals(screenClass.getSimpleName().replace("Audio", "Audio "), screen.getTitle().toString());
		ArrayList<View> titles = new ArrayList<>();
		// Looks for the toolbar view that shows the title; an ellipsis count of zero on its first
		// line means the 360dp phone shows it uncut.
		screen.findViewById(R.id.toolbar).findViewsWithText(titles, screen.getTitle(), View.FIND_VIEWS_WITH_TEXT);
		assertEquals("the toolbar shows the whole title", 0, ((TextView) titles.get(0)).getLayout().getEllipsisCount(0));
		assertEquals(TRACKS, Screens.rows(screen));
		// Before anything plays, the title area says so instead of being blank.
		assertEquals("No track", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void playsPausesMovesSeeksAndStopsShowingTitleAndTime() throws Exception {
		Activity screen = Screens.open(position);
		Screens.tapRow(screen, 0);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals(Arrays.asList("Low tone", "0:03"), Arrays.asList(Screens.text(screen, R.id.track_title), Screens.text(screen, R.id.time_total)));
		// 1500 ms of playback shows as 0:01, so the played time is cut to whole seconds, not
		// rounded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("0:01", Screens.text(screen, R.id.time_current));
		Screens.tap(screen, R.id.pause);
		assertEquals("Low tone [Paused]", Screens.rows(screen).get(0));
		// Pausing swaps the pause button for the play button, and playing again swaps them back.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Screens.tap(screen, R.id.play);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Screens.tap(screen, R.id.next);
		// Next marks only the second row as playing; the other labels stay as in TRACKS.
		assertEquals(Arrays.asList("Low tone", "High tone [Playing]", "Live stream", "Remote tone"), Screens.rows(screen));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		Screens.tap(screen, R.id.prev);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a drag by the user to 2000 ms, with fromUser true.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		// Idled so the seek reaches the player before the position is read.
		Device.idle();
		// At least 2000, since the clip may have moved on past the point it was sought to.
		assertTrue(Screens.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", Screens.text(screen, R.id.time_current));
		Screens.chooseMenu(screen, R.id.stop);
		// Stop keeps the track current but not playing, clears the title, sets the time to 0:00
		// and hides the pause button.
		assertEquals("Low tone [Current]", Screens.rows(screen).get(0));
		assertEquals(Arrays.asList("", "0:00"), Arrays.asList(Screens.text(screen, R.id.track_title), Screens.text(screen, R.id.time_current)));
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void shuffleAndRepeatFromTheMenuOrTheIndicatorsShowOnTheIndicatorsAndAreRemembered() throws Exception {
		Activity screen = Screens.open(position);
		assertControlsFitTheirRow(screen);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The play button's colour filter marks an active control; the indicators must differ from
		// it while their mode is off and match it once it is on.
		ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(active, shuffle.getColorFilter());
		assertNotEquals(active, repeat.getColorFilter());
		Screens.chooseMenu(screen, R.id.shuffle_mode_on);
		Screens.chooseMenu(screen, R.id.repeat_mode_single);
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(active, repeat.getColorFilter());
		// Single repeat shows the repeat-one image.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		TrackListAdapter adapter = (TrackListAdapter) Screens.recycler(screen).getAdapter();
		// With shuffle on, each row still shows the adapter's item at that index with no state
		// marker, so shuffling does not reorder the list.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			assertEquals(((AudioItem) adapter.getItem(i)).title, Screens.rows(screen).get(i));
		}
		String first = Screens.rows(screen).get(0);
		// Tapping the first row plays that row's track, not one the shuffle picked.
		Screens.tapRow(screen, 0);
		assertEquals(first, Screens.text(screen, R.id.track_title));
		// A second screen opened on the same position shows both modes checked in the menu and lit
		// on the indicators, so they were kept.
		Activity again = Screens.open(position);
		assertTrue(Screens.menuItem(again, R.id.shuffle_mode_on).isChecked());
		assertTrue(Screens.menuItem(again, R.id.repeat_mode_single).isChecked());
		assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		assertControlsFitTheirRow(again);
		Screens.tap(again, R.id.indicator_shuffle);
		// A tap on the lit shuffle indicator turns shuffle off, with a toast, and dims it.
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		// Starting from single, each repeat tap moves to all, then off, then single again; the
		// repeat-one image shows only for single, and the indicator is lit except when off, at i
		// == 1.
		String[] toasts = {"Repeating all songs", "Repeat is off", "Repeating the current song"};
		int[] images = {R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
		for (int i = 0; i < 3; i++) {
			Screens.tap(again, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(i != 1, active.equals(repeat.getColorFilter()));
		}
	}

	/** Each control that shows lies whole inside the row and is at least as wide as it is high. */
	private static void assertControlsFitTheirRow(Activity screen) {
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			View control = screen.findViewById(id);
			if (control.getVisibility() == View.VISIBLE) {
				String name = screen.getResources().getResourceEntryName(id) + " " + control.getLeft() + "-" + control.getRight();
				// The left edge is not below zero and the right edge not past the parent's width;
				// the message names the control and its span.
				assertTrue(name, control.getLeft() >= 0 && control.getRight() <= ((View) control.getParent()).getWidth());
				assertTrue(name, control.getWidth() >= control.getHeight());
			}
		}
	}

	@Test
	public void showsTrackInfoOfAClipWithItsTagsAndOfTheLiveStream() throws Exception {
		// The device describes the clip's tags; a bundled clip is known by where it starts in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		Activity screen = Screens.open(position);
		DataSource clip;
		// Builds the same string from the asset's start offset, so tags added for it are found
		// when the screen reads the bundled clip.
		try (AssetFileDescriptor fd = screen.getAssets().openFd("clips/tone_low.wav")) {
			clip = DataSource.toDataSource("asset at " + fd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Screens.chooseContext(screen, 0, "Track info");
		// The lookup runs in the background, so the test waits until the dialog shows the clip's
		// title.
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Low tone"));
		// No album tag was added, so the album text is empty.
		assertEquals(Arrays.asList("Artist", "", "1999", "A bundled clip"), Arrays.asList(Screens.dialogText(R.id.artist_text),
				Screens.dialogText(R.id.album_text), Screens.dialogText(R.id.year_text), Screens.dialogText(R.id.description_text)));
		// A screen recreated while the lookup runs, before its playlist is loaded again, looks the clip up anew.
		Activity looking = Screens.open(position);
		// An executor that drops its tasks stops the lookup from ever running, so the screen is
		// caught in the middle of it; reset brings normal execution back before the state is
		// saved.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		Screens.chooseContext(looking, 0, "Track info");
		ShadowPausedAsyncTask.reset();
		Bundle state = new Bundle();
		// The saved state feeds the screen that is built again below.
		new Instrumentation().callActivityOnSaveInstanceState(looking, state);
		// Robolectric's showDialog keeps its dialogs out of the state: add what a phone keeps for the showing progress dialog (3).
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", new Bundle());
		state.putBundle("android:savedDialogs", dialogs);
		// Recreates the screen from the saved state under its own intent.
		Robolectric.buildActivity(screenClass, looking.getIntent()).setup(state);
		// The artist can only appear if the recreated screen ran the lookup again.
		Screens.until(() -> Screens.dialogText(R.id.artist_text).equals("Artist"));
		// Robolectric prepares an activity's dialog only when it creates it: a new screen shows the next one.
		screen = Screens.open(position);
		Screens.chooseContext(screen, 2, "Track info");
		String separator = System.getProperty("line.separator");
		// The live stream's title text is its track title, an empty line, then remote_tone, joined
		// by the platform line separator.
		Screens.until(() -> Screens.dialogText(R.id.title_text).equals("Live stream" + separator + separator + "remote_tone"));
		// The stream's status text opens with the online status and ends with its bitrate of 128.
		assertTrue(Screens.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(Screens.dialogText(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void sharesATrackFromItsRowAndThePlayingOneFromTheMenu() throws Exception {
		Activity screen = Screens.open(position);
		Screens.chooseContext(screen, 3, "Share");
		// A remote file is shared with its title and address, a live stream with its stream
		// address, and a bundled clip with its title alone.
		assertEquals("Listening to Remote tone " + REMOTE, Screens.sharedText(screen));
		Screens.chooseContext(screen, 2, "Share");
		assertEquals("Listening to Live stream http://127.0.0.1:8765/stream", Screens.sharedText(screen));
		Screens.chooseContext(screen, 0, "Share");
		assertEquals("Listening to Low tone", Screens.sharedText(screen));
		Screens.tapRow(screen, 1);
		// The menu's share names the track that is playing, not a long-pressed row.
		Screens.chooseMenu(screen, R.id.share);
		assertEquals("Listening to High tone", Screens.sharedText(screen));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundAfterTheSettingsPageAllowsIt() throws Exception {
		Activity screen = Screens.open(position);
		// Mounted external storage and the write permission are granted, so only the
		// system-settings permission is missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An errored mode makes the app ask before it may change the ringtone.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Screens.chooseContext(screen, 0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings page is opened for this app's own package.
		assertEquals("package:com.bellarix.laguselfi", settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once the mode allows writing, the page returns RESULT_OK to the screen.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Device.runStartedServices();
		// With the permission held, the next two choices need no dialog.
		Screens.chooseContext(screen, 1, "Set as notification sound");
		Screens.chooseContext(screen, 0, "Set as alarm sound");
		// After the three choices, each sound type has a default set.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
	}

	/** Whether the user lets the app change system settings. */
	private static void writeSettings(int mode) {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the write-settings operation for this process's uid and the app's package.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void downloadsATrackPlaysTheCopyAndDeletesIt() throws Exception {
		Activity screen = Screens.open(position);
		List<DataSource> played = new ArrayList<>();
		// Records each source the player is given and reports every one as CLIP_MS long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(Screens.CLIP_MS, 0);
		});
		Screens.chooseContext(screen, 3, "Download");
		// The row's menu offers "Delete download" only once the cache marks the file as
		// downloaded, so this waits for the download to finish.
		Screens.until(() -> Screens.contextLabels(screen, 3).contains("Delete download"));
		File copy = new File(Screens.cacheService.getFilePath(REMOTE));
		assertTrue(copy.isFile());
		Screens.tapRow(screen, 3);
		Screens.until(() -> Screens.audioService.isPlaying());
		assertEquals("Remote tone [Playing]", Screens.rows(screen).get(3));
		assertFalse(Screens.audioService.isStreaming());
		// The player gets the local copy as its latest source, not the remote address.
		assertEquals(DataSource.toDataSource(copy.getPath()), played.get(played.size() - 1));
		Screens.chooseContext(screen, 3, "Delete download");
		// Deleting removes the copy, and the row's menu goes back to offering Download.
		Screens.until(() -> !copy.exists() && Screens.contextLabels(screen, 3).contains("Download"));
		// Stopped first, so only "Download and play" can make the track play again.
		Screens.chooseMenu(screen, R.id.stop);
		// Cleared so the next check sees only sources loaded by "Download and play".
		played.clear();
		Screens.chooseContext(screen, 3, "Download and play");
		Screens.until(() -> Screens.audioService.isPlaying());
		assertTrue(copy.isFile());
		assertEquals("Remote tone [Playing]", Screens.rows(screen).get(3));
		assertFalse(Screens.audioService.isStreaming());
		assertEquals(DataSource.toDataSource(copy.getPath()), played.get(played.size() - 1));
	}

	@Test
	public void refreshesThePlaylistShowingProgressUntilItIsRebuilt() throws Exception {
		Activity screen = Screens.open(position);
		TrackListAdapter adapter = (TrackListAdapter) Screens.recycler(screen).getAdapter();
		Object first = adapter.getItem(0);
		MenuItem refresh = Screens.menuItem(screen, R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// While the refresh runs, the refresh item shows an action view for its progress; it is
		// removed when the playlist is rebuilt.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		Screens.until(() -> MenuItemCompat.getActionView(refresh) == null);
		// A different first item object means the playlist was built anew, yet its labels are the
		// same as before.
		assertNotSame(first, adapter.getItem(0));
		assertEquals(TRACKS, Screens.rows(screen));
	}

	@Test
	public void goesToTheCurrentTrackOrSaysThereIsNone() throws Exception {
		Activity screen = Screens.open(position);
		Screens.chooseMenu(screen, R.id.goto_current_track);
		// With no track current, the menu item only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		Screens.tapRow(screen, 2);
		// After row 2 is tapped, going to the current track lands on row 2.
		assertEquals(2, Screens.goToCurrentTrack(screen));
	}

	@Test
	public void thePlaybackNotificationOpensThisScreen() throws Exception {
		Screens.tapRow(Screens.open(position), 1);
		// Fires the content intent of the service's foreground notification, as a tap on it would.
		shadowOf(Screens.audioService).getLastForegroundNotification().contentIntent.send();
		Intent opens = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The screen is opened with a fromNotification extra set to true.
		assertTrue(opens.getBooleanExtra("fromNotification", false));
		Activity screen = Screens.openFrom(opens);
		assertEquals(screenClass, screen.getClass());
		assertEquals("High tone [Playing]", Screens.rows(screen).get(1));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
	}
}
