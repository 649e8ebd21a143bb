package com.bellarix.laguselfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device's part, which Robolectric does only when told: creates the real services that the
 * app binds or starts, and runs the intents that it starts them with.
 */
public final class Device {

	/**
	 * Each started command gets a new id, as on a device.
	 */
	private static int startId;
	/**
	 * The one instance per class that bindable created; run delivers started intents to it.
	 */
	private static final Map<Class<?>, Service> bound = new HashMap<>();

	private Device() {
	}

	/** The list that the home screen shows. */
	public static ListView homeList(HomeActivity home) {
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Creates the real service and hands its binder to every bindService for it, with any of
	 * the given actions (null is an intent with no action).
	 */
	public static <S extends Service> S bindable(Class<S> cls, String... actions) {
		// Created but not bound through Robolectric; the binder comes from onBind below, once per
		// action.
		S service = Robolectric.buildService(cls).create().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		for (String action : actions.length == 0 ? new String[] {null} : actions) {
			Intent intent = new Intent(action).setComponent(component);
			// Each action gets the binder that onBind returns for its own intent.
			app.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
		bound.put(cls, service);
		return service;
	}

	/** Runs each service intent that the app started, as run does, until none is left. */
	public static void runStartedServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Also runs intents that were started while earlier ones were being handled.
		while ((intent = app.getNextStartedService()) != null) {
			run(intent);
		}
		idle();
	}

	/**
	 * Runs one started service intent: in the service that bindable created, as a phone has one
	 * instance of a service, else in a new one; waits until an IntentService has handled it.
	 */
	@SuppressWarnings("unchecked")
	public static void run(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = bound.get(cls);
		// Robolectric lists bindService's intent as started too; the app starts a bound service only with an action.
		if (service != null && intent.getAction() == null) {
			return;
		}
		// An instance left from an earlier test belongs to another application, so a new instance
		// replaces it.
		if (service != null && service.getApplication() == RuntimeEnvironment.getApplication()) {
			service.onStartCommand(intent, 0, ++startId);
		} else {
			service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get();
		}
		// An IntentService handles the intent on its worker thread, after onStartCommand returns.
		if (service instanceof IntentService) {
			awaitWorker((IntentService) service);
		}
		idle();
	}

	/** Waits until the IntentService's worker thread has handled what it was given. */
	private static void awaitWorker(IntentService service) {
		try {
			// This field is private to IntentService; if it is absent, this throws
			// IllegalStateException.
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			CountDownLatch handled = new CountDownLatch(1);
			// The worker's queue runs in order, so the latch counts down only after the intent
			// queued before it.
			new Handler((Looper) looper.get(service)).post(handled::countDown);
			// Waits 10 s at most; the result of the wait is not checked.
			handled.await(10, TimeUnit.SECONDS);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers what waits on the main looper: broadcasts, posted runnables, AsyncTask results. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that the home screen lists at position, as a tap does. */
	public static Activity open(HomeActivity home, int position) {
		ListView list = homeList(home);
		// getChildAt counts from the first visible row, so position must be on screen in an
		// unscrolled list.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Builds the started activity with its intent and takes it through setup, as happens when
		// it opens.
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
