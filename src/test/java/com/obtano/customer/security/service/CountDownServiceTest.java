/*
 * Drives CountDownService directly. Before each test, a receiver is registered for broadcasts
 * whose action is the service's class name, and it records the countDown extra of every tick. The
 * main looper is advanced in simulated time, so the tests check how many ticks arrive and what
 * values they carry without any real waiting.
 */
package com.obtano.customer.security.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CountDownServiceTest {
	private final List<Integer> seconds = new ArrayList<Integer>();

	@Before
	public void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A value of -1 marks a broadcast that has no countDown extra.
				seconds.add(intent.getIntExtra("countDown", -1));
			}
		}, new IntentFilter(CountDownService.class.getName()));
	}

	@Test
	public void countsDownEachSecondToZeroThenStops() {
		ServiceController<CountDownService> controller = Robolectric.buildService(CountDownService.class).create().startCommand(0, 1);
		// 61 simulated seconds cover one tick per second from 60 down to 0. That gives 61 entries,
		// with 60 at index 0 and 0 at index 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

		assertEquals(61, seconds.size());
		assertEquals(Integer.valueOf(60), seconds.get(0));
		assertEquals(Integer.valueOf(0), seconds.get(60));
		// The service must stop itself once it has sent zero.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void stoppedServiceSendsNothingMore() {
		ServiceController<CountDownService> controller = Robolectric.buildService(CountDownService.class).create().startCommand(0, 1);
		// Five seconds give the ticks 60 down to 55. Destroying the service must cancel the rest,
		// so the last value is still 55 after another sixty seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

		assertEquals(Integer.valueOf(55), seconds.get(seconds.size() - 1));
	}
}
