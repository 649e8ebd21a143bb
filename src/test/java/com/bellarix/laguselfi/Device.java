package com.bellarix.laguselfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device's part, which Robolectric does only when told: creates the real services that the
 * app binds or starts, and runs the intents that it starts them with.
 */
public final class Device {

	private static int startId;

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
		S service = Robolectric.buildService(cls).create().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		for (String action : actions.length == 0 ? new String[] {null} : actions) {
			Intent intent = new Intent(action).setComponent(component);
			app.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
		return service;
	}

	/** Runs each service intent that the app started, in a new service instance, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
			idle();
		}
		idle();
	}

	/** Delivers what waits on the main looper: broadcasts, posted runnables, AsyncTask results. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds (work on a service's own thread may still be going on), for up to 10 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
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
