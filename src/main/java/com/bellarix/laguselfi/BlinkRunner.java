package com.bellarix.laguselfi;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(). */
public class BlinkRunner {

	private static final long INTERVAL = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			// The tick posts itself again after each run, so it repeats until stop() removes it.
			// The first run comes one interval after start(), not at once.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkRunner(Runnable runnable) {
		this.runnable = runnable;
	}

	/** Does nothing while already running. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
