/*
 * A started service that counts seconds with a main-thread Handler and sends one broadcast per
 * step.
 */
package com.obtano.customer.security.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Counts the wait for a new SMS code: broadcasts action CountDownService.class.getName() with int
 * "countDown" at once and then every second down to 0, then stops. A new start begins again at
 * the top; once stopped it sends nothing more.
 */
public class CountDownService extends Service {
	private static final int COUNT_DOWN_SECONDS = 60;

	private Handler handler = new Handler();
	private int countDown;

	private Runnable tick = new Runnable() {
		public void run() {
			countDown--;
			sendCountDown();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Drops any pending tick so a restart in the middle of a count does not run two timers.
		handler.removeCallbacks(tick);
		countDown = COUNT_DOWN_SECONDS;
		sendCountDown();
		return START_NOT_STICKY;
	}

	private void sendCountDown() {
		sendBroadcast(new Intent(CountDownService.class.getName()).putExtra("countDown", countDown));
		if (countDown > 0) {
			// Sixty seconds give 61 broadcasts: 60 at once, then 59 down to 0, one second apart.
			handler.postDelayed(tick, 1000);
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; it is driven only through start intents.
		return null;
	}
}
