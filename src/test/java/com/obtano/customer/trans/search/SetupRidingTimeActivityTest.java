/*
 * Robolectric tests for the riding time picker, built directly with the advanceInterval and
 * pickupTime extras the booking tabs pass. open turns a wanted earliest time into an advance
 * interval, each test turns the wheels, and confirm reads the pickupTime the screen returns. at
 * builds the whole-minute local times the results are compared with.
 */
package com.obtano.customer.trans.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obtano.customer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupRidingTimeActivityTest {

	/** The riding time screen as the booking tabs open it, with the earliest time at min (via the advance interval). */
	private Activity open(long min, long pickupTime) {
		// The tests expect the earliest time to be now plus the interval plus 300 seconds, so 300
		// is subtracted here; for a minimum one day ahead the interval comes to about 86100
		// seconds.
		int advance = (int) ((min - System.currentTimeMillis()) / 1000) - 300;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupRidingTimeActivity.class)
				.putExtra("advanceInterval", advance).putExtra("pickupTime", pickupTime);
		return Robolectric.buildActivity(SetupRidingTimeActivity.class, intent).setup().get();
	}

	private static long confirm(Activity s) {
		s.findViewById(R.id.header_right).performClick();
		return shadowOf(s).getResultIntent().getLongExtra("pickupTime", 0);
	}

	private static Calendar at(int addDays, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, addDays);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void unsetTimeBecomesNowPlusTheAdvanceInterval() {
		long before = System.currentTimeMillis();
		// A pickupTime of -1 leaves the time unset, so the screen starts from the advance interval
		// alone.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupRidingTimeActivity.class)
				.putExtra("advanceInterval", 1800).putExtra("pickupTime", -1L);
		long time = confirm(Robolectric.buildActivity(SetupRidingTimeActivity.class, intent).setup().get());
		// 1800 plus 300 seconds is 2100 seconds, so the result must lie 2100000 ms after some
		// moment between before and this check.
		assertTrue(time >= before + 2100000 && time < System.currentTimeMillis() + 2100000);
	}

	@Test
	public void twelveInTheMorningIsJustAfterMidnight() {
		// With the earliest time at tomorrow's midnight and a 9:30 preset, hour item 11 is
		// expected to give 00:30, keeping the preset's minutes.
		Activity s = open(at(1, 0, 0).getTimeInMillis(), at(1, 9, 30).getTimeInMillis());
		((WheelView) s.findViewById(R.id.time_picker_hour)).setCurrentItem(11, true);
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(confirm(s));
		assertEquals(at(1, 0, 30).getTimeInMillis(), picked.getTimeInMillis());
	}

	@Test
	public void dayAfterTheYearEndKeepsItsDate() {
		Calendar min = at(0, 10, 0);
		min.set(Calendar.MONTH, Calendar.DECEMBER);
		min.set(Calendar.DAY_OF_MONTH, 31);
		// Keeps the minimum at least an hour ahead so the advance stays positive, moving to next
		// year's last day when this year's is past or too near.
		if (min.getTimeInMillis() < System.currentTimeMillis() + 3600000)
			min.add(Calendar.YEAR, 1);
		Calendar chosen = (Calendar) min.clone();
		// Two days after the minimum falls on the second of January of the following year.
		chosen.add(Calendar.DAY_OF_YEAR, 2);
		Activity s = open(min.getTimeInMillis(), chosen.getTimeInMillis());
		WheelView day = (WheelView) s.findViewById(R.id.time_picker_day);
		// The day wheel is expected to open on the preset day, two after the minimum.
		assertEquals(2, day.getCurrentItem());
		day.setCurrentItem(2, true);
		// The weekday label on the wheel's second child must match the chosen date, showing the
		// date survives the year end.
		assertEquals(new SimpleDateFormat("EEE").format(chosen.getTime()),
				((TextView) day.getChildAt(1).findViewById(R.id.time2_weekday)).getText().toString());
		((WheelView) s.findViewById(R.id.time_picker_mins)).setCurrentItem(15, true);
		// Minute item 15 gives minute 15, so the expected result is the chosen date at 10:15.
		chosen.set(Calendar.MINUTE, 15);
		assertEquals(chosen.getTimeInMillis(), confirm(s));
	}
}
