// Stand-in for the map SDK's timed animation: calls applyScale every interval ms on the main thread until duration has
// passed, then onFinish (stopTimer also ends with onFinish).
package com.sydedex.mapapi.map;

import android.os.Handler;
import android.os.Looper;

abstract class TimedAnimation {
	protected int duration;
	protected int interval;
	private int elapsed;
	private boolean running;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		public void run() {
			elapsed += interval;
			applyScale();
			if (elapsed < duration)
				handler.postDelayed(this, interval);
			else {
				running = false;
				onFinish();
			}
		}
	};

	TimedAnimation(int duration, int interval) {
		this.duration = duration;
		this.interval = interval;
	}

	protected abstract void applyScale();

	protected abstract void onFinish();

	boolean isRunning() {
		return running;
	}

	void startTimer() {
		elapsed = 0;
		running = true;
		handler.postDelayed(tick, interval);
	}

	void stopTimer() {
		handler.removeCallbacks(tick);
		if (running) {
			running = false;
			onFinish();
		}
	}
}
