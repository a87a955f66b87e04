package com.sydario.qoriinter;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval milliseconds while running. The owner posts the
 * first tick and sets running; stop() ends the chain.
 */
class RepeatingTimer {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	final Runnable tick;

	RepeatingTimer(final Runnable task) {
		this.tick = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
