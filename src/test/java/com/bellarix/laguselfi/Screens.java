package com.bellarix.laguselfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The hands of the start command and of the screens' tests on an audio screen: opens it from the
 * home screen with the device's part done, reads its rows and controls, and works its menus.
 */
public final class Screens {

	/** The prefix of the app's actions and extras. */
	public static final String P = "com.example.laguselfi.";
	/** How long every clip and file lasts, as the device describes the media. */
	public static final int CLIP_MS = 3000;
	/**
	 * Each test sandbox has its own copy of this field; only the system property below is seen by
	 * the run's other sandboxes.
	 */
	private static StreamServer server;
	/** The system property that tells the run's other sandboxes that the stand-in serves. */
	private static final String SERVING = "laguselfi.streamServer";

	private Screens() {
	}

	/**
	 * Starts the stream server's stand-in on 8765, where the track arrays point; it serves until the
	 * run ends, for each test sandbox of the run. While another run's holds the port, it waits for it
	 * (up to 20 s), then uses that one.
	 */
	public static void startStreamServer() throws Exception {
		// 200 tries of 100 ms give the 20 s. If the port is still held after them, the loop ends
		// with neither a server nor the property set, and without an error.
		for (int i = 0; i < 200 && server == null && System.getProperty(SERVING) == null; i++) {
			try {
				server = new StreamServer(8765, new File("stubs/server/files"));
				// This is set only after the bind succeeded, so the other sandboxes skip the loop
				// instead of waiting on a port this one holds.
				System.setProperty(SERVING, "127.0.0.1:8765");
				return;
			} catch (BindException e) {
				Thread.sleep(100);
			}
		}
	}

	/** The services that the screens bind, as the device created them for this test's app. */
	public static AudioService audioService;
	public static AudioCacheService cacheService;
	private static Context deviceApp;

	/**
	 * Does the device's part once per test (the stand-in server, Wi-Fi, the media's description,
	 * the bound services), then opens the screen that the home screen lists at position and waits
	 * until it shows its tracks.
	 */
	public static Activity open(int position) throws Exception {
		// Each test gets a new application object, so this block runs once per test and not once
		// per run.
		if (deviceApp != RuntimeEnvironment.getApplication()) {
			deviceApp = RuntimeEnvironment.getApplication();
			// This runs before the services are bound, so the new test's receivers don't sit
			// beside the last test's.
			endProcess();
			startStreamServer();
			// Every source reports CLIP_MS long with no preparation delay, so playback positions
			// in the tests line up with CLIP_MS.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
			ConnectivityManager connectivity = (ConnectivityManager) deviceApp.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The active network is a connected Wi-Fi one for any screen that checks it before
			// streaming.
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			audioService = Device.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
			cacheService = Device.bindable(AudioCacheService.class);
		}
		// setupActivity runs the home screen through create, start and resume before the row at
		// position is opened.
		return shown(Device.open(Robolectric.setupActivity(HomeActivity.class), position));
	}

	/** Opens the screen that intent names (as a notification does) and waits until it shows its tracks. */
	@SuppressWarnings("unchecked")
	public static Activity openFrom(Intent intent) throws Exception {
		// The intent must name its component; an implicit intent gives a null component and a
		// NullPointerException here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return shown(Robolectric.buildActivity(cls, intent).setup().get());
	}

	private static Activity shown(Activity screen) throws Exception {
		// At least one row is required, so a screen whose list stays empty fails after until's 10
		// s.
		until(() -> recycler(screen).getAdapter() != null && recycler(screen).getAdapter().getItemCount() > 0);
		return screen;
	}

	/** Runs what the app started and delivers what waits on the main looper until done holds (10 s at most). */
	public static void until(BooleanSupplier done) throws Exception {
		// 1000 passes of 10 ms make the 10 s, plus whatever each pass itself takes.
		for (int i = 0; i < 1000; i++) {
			Device.runStartedServices();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the screen never got there");
	}

	/** The track list, laid out as on a phone's screen. */
	public static RecyclerView recycler(Activity screen) {
		// The list is measured and laid out on every call at 480 by 4800 px. This gives it rows
		// without a real window, and enough height for many rows to exist as children.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4800);
		return list;
	}

	/** Chooses "go to current track" and gives the first row that a list one row high then shows. */
	public static int goToCurrentTrack(Activity screen) throws Exception {
		RecyclerView list = recycler(screen);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
		// This shrinks the list to one row's height, so the scroll alone decides which row is
		// first. The weight is set to 0 so the parent layout doesn't stretch it back. At least one
		// row must already be shown.
		params.height = list.getChildAt(0).getHeight();
		params.weight = 0;
		list.setLayoutParams(params);
		chooseMenu(screen, R.id.goto_current_track);
		Device.idle();
		return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
	}

	/** The rows as the screen shows them: the title, and the current track's marker in brackets. */
	public static List<String> rows(Activity screen) {
		RecyclerView list = recycler(screen);
		List<String> rows = new ArrayList<>();
		// Only the laid-out children are read, not every adapter item; rows below the 4800 px are
		// left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String marker = text(row, R.id.track_row_state);
			// An empty marker gives the bare title; otherwise the marker follows in brackets after
			// a space.
			rows.add(text(row, R.id.track_row_title) + (marker.isEmpty() ? "" : " [" + marker + "]"));
		}
		return rows;
	}

	public static void tapRow(Activity screen, int position) throws Exception {
		// position is the index among the shown children, which matches the adapter position only
		// while the list is at its top.
		recycler(screen).getChildAt(position).performClick();
		Device.runStartedServices();
	}

	/** The context menu that a long press on the row opens. */
	public static ContextMenuBuilder contextMenu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		recycler(screen).getChildAt(position).createContextMenu(menu);
		return menu;
	}

	/** The labels of the row's context menu. */
	public static List<String> contextLabels(Activity screen, int position) {
		ContextMenuBuilder menu = contextMenu(screen, position);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			labels.add(menu.getItem(i).getTitle().toString());
		}
		return labels;
	}

	/** Long-presses the row and picks the context-menu entry with that label. */
	public static void chooseContext(Activity screen, int position, String label) throws Exception {
		ContextMenuBuilder menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++) {
			if (label.equals(menu.getItem(i).getTitle().toString())) {
				// This calls the screen's handler directly, and the first entry whose label
				// matches wins.
				screen.onContextItemSelected(menu.getItem(i));
				Device.runStartedServices();
				return;
			}
		}
		// The message lists the labels there are, so a mistyped label shows at once.
		throw new AssertionError("no " + label + " in " + contextLabels(screen, position));
	}

	/** The item of the screen's options menu (the toolbar's), submenus included. */
	public static MenuItem menuItem(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Picks the options-menu item as a tap on it does. */
	public static void chooseMenu(Activity screen, int id) throws Exception {
		((MenuBuilder) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()).performItemAction(menuItem(screen, id), 0);
		Device.runStartedServices();
	}

	public static String text(Activity screen, int id) {
		// Searching from the decor view finds views anywhere in the window, the toolbar included.
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		// A missing id or a view that isn't a TextView fails with an exception rather than giving
		// "".
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the view in the dialog shown last; "" while no dialog shows such a view. */
	public static String dialogText(int id) {
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	/** The text that the screen last shared (the ACTION_SEND it started). */
	public static String sharedText(Activity screen) {
		// This takes the intent off Robolectric's queue of started activities, so a second call
		// reads the next one.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		if (!Intent.ACTION_SEND.equals(intent.getAction())) {
			throw new AssertionError("not shared: " + intent);
		}
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Taps the control (a button of music_controls) as a user does. */
	public static void tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Device.runStartedServices();
	}

	/**
	 * Ends the app's process as a phone does between runs: the support library's broadcast manager
	 * is a static that Robolectric keeps across tests, with the receivers of the last test's screens
	 * and services, so the next test starts it afresh.
	 */
	public static void endProcess() throws ReflectiveOperationException {
		// Clearing the singleton makes the next getInstance build a manager with no receivers. A
		// support library without this field fails here with NoSuchFieldException.
		java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}
}
