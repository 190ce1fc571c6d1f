/*
 * Sets ScrollDatePicker's bounds and present time, then checks that the year, month and day wheels
 * sit where expected. It also checks that getPickerCalendar reads back what the wheels show, with
 * the day clamped when a month change makes it too large.
 */
package com.obtano.customer.common.view;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollDatePickerTest {

	@Test
	public void pickedDateIsTheOneTheWheelsShow() {
		ScrollDatePicker picker = new ScrollDatePicker(Robolectric.buildActivity(Activity.class).setup().get(), null);
		Calendar date = Calendar.getInstance();
		date.set(date.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 10, 0, 0);
		picker.setMinMillis(date.getTimeInMillis());
		// 400 * 24 * 3600 = 34,560,000 still fits an int; the trailing 1000L makes the last
		// product a long (34,560,000,000 ms), so the range spans into the following year.
		picker.setMaxMillis(date.getTimeInMillis() + 400 * 24 * 3600 * 1000L);
		date.set(Calendar.DATE, 31);
		picker.setPresentTime(date.getTimeInMillis());
		assertEquals(1, picker.getYear().getCurrentItem());
		// Day items are zero-based, so item 30 is the 31st.
		assertEquals(30, picker.getDay().getCurrentItem());

		// From the 31st, February has no such day. The picker must clamp the date to February's
		// last day (28 or 29, by leap year), and the day wheel index must follow as that date
		// minus 1.
		picker.getMonth().setCurrentItem(Calendar.FEBRUARY, true);
		Calendar picked = picker.getPickerCalendar();
		assertEquals(date.get(Calendar.YEAR), picked.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
		assertEquals(picked.getActualMaximum(Calendar.DATE), picked.get(Calendar.DATE));
		assertEquals(picked.get(Calendar.DATE) - 1, picker.getDay().getCurrentItem());
	}
}
