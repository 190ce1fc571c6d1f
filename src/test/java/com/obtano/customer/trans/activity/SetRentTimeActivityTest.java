/*
 * Checks the rent-time screen, opened with a start, an end, a service time and a 3 km mileage. The
 * rider either asks to be met now, or books a time with a date picker followed by a time picker. A
 * final confirm dialog then starts the car-choice screen, carrying the route and a pickupTime. A
 * past date, or a time less than an hour ahead, is refused with a toast and the same picker is
 * shown again.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.obtano.customer.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRentTimeActivityTest {

	private SetRentTimeActivity start() {
		// The serviceTime string is displayed as given, and mileage and endPoiItem are forwarded
		// untouched.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SetRentTimeActivity.class)
				.putExtra("startPoiItem", new SerializablePoiItem("", 121470000, 31230000, "人民广场", "上海"))
				.putExtra("endPoiItem", new SerializablePoiItem("", 121490000, 31240000, "外滩", "上海"))
				.putExtra("serviceTime", "00:00-24:00").putExtra("mileage", 3);
		return Robolectric.buildActivity(SetRentTimeActivity.class, i).setup().get();
	}

	private Intent confirm(SetRentTimeActivity a) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	private void pick(Dialog picker) {
		// android.R.id.button1 is the positive button of the platform picker dialogs, so clicking
		// it accepts the chosen value.
		picker.findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void meetMeNowLeadsToTheCarTypesWithTheRoute() {
		SetRentTimeActivity a = start();
		assertEquals("00:00-24:00", ((TextView) a.findViewById(R.id.service_time)).getText().toString());
		a.findViewById(R.id.meet_me).performClick();
		Intent next = confirm(a);
		assertEquals(ChoseCarActivity.class.getName(), next.getComponent().getClassName());
		// A pickupTime of 0 means riding now, and the time label then shows the now string.
		assertEquals(0L, next.getLongExtra("pickupTime", -1));
		assertEquals(3, next.getIntExtra("mileage", 0));
		assertEquals("外滩", ((SerializablePoiItem) next.getSerializableExtra("endPoiItem")).getTitle());
		assertEquals(a.getString(R.string.now), ((TextView) a.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void bookedTimeTomorrowIsSentAsPickupTime() {
		SetRentTimeActivity a = start();
		a.findViewById(R.id.order_car_time).performClick();
		Calendar when = Calendar.getInstance();
		// Adding one day rolls the month and year over when needed; for example, the last day of a
		// month becomes the 1st of the next.
		when.add(Calendar.DATE, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
		pick(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time picker opens only after the date is accepted, so it is fetched as the latest
		// dialog.
		time.updateTime(10, 30);
		pick(time);

		long pickupTime = confirm(a).getLongExtra("pickupTime", 0);
		Calendar got = Calendar.getInstance();
		got.setTimeInMillis(pickupTime);
		// Only the day of month, hour and minute are compared, all read in Calendar's default time
		// zone.
		assertEquals(when.get(Calendar.DATE), got.get(Calendar.DATE));
		assertEquals(10, got.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, got.get(Calendar.MINUTE));
	}

	@Test
	public void pastDayOrTimeUnderAnHourAheadIsRefused() {
		SetRentTimeActivity a = start();
		a.findViewById(R.id.order_car_time).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
		pick(date);
		// The refused date picker is offered again and is fetched anew below.
		assertEquals(a.getString(R.string.book_riding_date_error), ShadowToast.getTextOfLatestToast());

		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		pick(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The current hour and minute are less than an hour ahead, which the screen refuses.
		time.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		pick(time);
		assertEquals(a.getString(R.string.book_riding_time_error), ShadowToast.getTextOfLatestToast());
		// After the refusal the latest dialog is a time picker again, so the rider can choose
		// another time.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
	}
}
