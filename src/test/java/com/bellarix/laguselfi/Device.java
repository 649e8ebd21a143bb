package com.bellarix.laguselfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device's part, which Robolectric does only when told: creates the real services that the
 * app binds or starts, and runs the intents that it starts them with.
 */
public final class Device {

	private static int startId;
	private static Application boundApp;
	private static final Map<Class<?>, ServiceController<?>> bound = new HashMap<>();

	private Device() {
	}

	/** The list that the home screen shows. */
	public static ListView homeList(HomeActivity home) {
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Creates the real service and hands its binder to every bindService for it, with any of
	 * the given actions (null is an intent with no action). Being bound, it runs the intents
	 * started for it too, as on a phone.
	 */
	public static <S extends Service> S bindable(Class<S> cls, String... actions) {
		ServiceController<S> controller = Robolectric.buildService(cls).create();
		bound().put(cls, controller);
		S service = controller.get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		for (String action : actions.length == 0 ? new String[] {null} : actions) {
			Intent intent = new Intent(action).setComponent(component);
			app.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
		return service;
	}

	/**
	 * Runs each service intent that the app started, in the bound instance or else in a new one,
	 * until none is left.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<?> running = bound().get(cls);
			if (running != null) {
				running.withIntent(intent).startCommand(0, ++startId);
			} else {
				Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
			}
			idle();
		}
		idle();
	}

	/** The services bound in this test's application. */
	private static Map<Class<?>, ServiceController<?>> bound() {
		if (boundApp != RuntimeEnvironment.getApplication()) {
			boundApp = RuntimeEnvironment.getApplication();
			bound.clear();
		}
		return bound;
	}

	/** Delivers what waits on the main looper: broadcasts, posted runnables, AsyncTask results. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that the home screen lists at position, as a tap does. */
	public static Activity open(HomeActivity home, int position) {
		ListView list = homeList(home);
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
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
