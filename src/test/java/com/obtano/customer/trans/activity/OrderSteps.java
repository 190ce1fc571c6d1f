/*
 * Helpers the ordering tests share to reach a given screen with realistic extras and to answer
 * dialogs. trip asks the stub backend for the car grades and packs them into the
 * ChooseCarTypeActivity Intent; orderInfo and submit push that Intent one and two screens further
 * by tapping through real activities. book and claimCoupon call the backend client directly for
 * the logged-in user. dialog, answer, confirm and next poll the Robolectric shadows and fail with
 * the latest message or toast when nothing appears.
 */
package com.obtano.customer.trans.activity;

import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.widget.ListView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test steps shared by the ordering tests: the trip QueryRentActivity hands on, orders booked directly, dialog answers. */
public class OrderSteps {
	/**
	 * Start and end of every trip, in millionths of a degree; they match the coordinates sent as
	 * strings in trip and book.
	 */
	static final SerializablePoiItem START = new SerializablePoiItem("", 121470000, 31230000, "人民广场", "上海");
	static final SerializablePoiItem END = new SerializablePoiItem("", 121500000, 31250000, "外滩", "上海");

	/** Tomorrow 10:00, a pickup time with day prices. */
	static long tomorrow() {
		Calendar c = Calendar.getInstance();
		// Adding a day rolls into the next month or year as needed. Seconds and milliseconds keep
		// their current values, so the time is 10:00 plus the present seconds.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	/** The Intent QueryRentActivity starts ChooseCarTypeActivity with, for a 5 km general trip at this time. */
	@SuppressWarnings("unchecked")
	static Intent trip(long pickupTime) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("pickupLongX", "121.47");
		p.put("pickupLatY", "31.23");
		p.put("dischargeLongX", "121.5");
		p.put("dischargeLatY", "31.25");
		p.put("pickupTime", String.valueOf(pickupTime));
		p.put("mileage", "5");
		p.put("productType", "0");
		// The grades come straight from the backend, so the Intent carries the same list,
		// passenger name and mobile the server returns for the current login state.
		Map<String, Object> r = TestBackend.client().listCarGrade(p);
		return new Intent(RuntimeEnvironment.getApplication(), ChooseCarTypeActivity.class).putExtra("startPoiItem", START)
				.putExtra("endPoiItem", END).putExtra("pickupTime", pickupTime).putExtra("mileage", 5).putExtra("dischargeMinute", 15)
				.putExtra("productType", 0).putExtra("passengerName", (String) r.get("passengerName"))
				.putExtra("passengerMobile", (String) r.get("passengerMobile"))
				.putExtra("carTypeList", (Serializable) (List<Map<String, Object>>) r.get("carGrades"));
	}

	/** A fresh backend with the seeded user logged in, as after the login screen. */
	public static void login() throws Exception {
		TestBackend.startAndLogin();
		((CustomerApplication) RuntimeEnvironment.getApplication()).setLogon(true);
	}

	/** The Intent OrderInfoActivity starts SubmitOrderActivity with for this row's grade. */
	static Intent submit(int row) throws Exception {
		OrderInfoActivity a = open(OrderInfoActivity.class, orderInfo(row));
		a.findViewById(R.id.header_right).performClick();
		return next(a);
	}

	/** Chooses this row's grade on ChooseCarTypeActivity: the Intent it starts OrderInfoActivity with. */
	static Intent orderInfo(int row) throws Exception {
		// Always uses tomorrow's trip, so the grades carry day prices.
		ChooseCarTypeActivity a = open(ChooseCarTypeActivity.class, trip(tomorrow()));
		final ListView list = (ListView) a.findViewById(R.id.car_grade_list);
		// Waits until the requested row exists before tapping it.
		TestBackend.await(() -> list.getAdapter().getCount() > row);
		shadowOf(list).performItemClick(row);
		a.findViewById(R.id.header_right).performClick();
		return next(a);
	}

	/** Books an order of this grade for the logged-in user as the order request does; returns the reply. */
	public static Map<String, Object> book(int grade, int km) {
		return book(grade, km, null);
	}

	/** The same with a coupon item of the user's (null: none). */
	public static Map<String, Object> book(int grade, int km, String couponItemId) {
		Map<String, String> p = new HashMap<String, String>();
		// The coupon item id is sent only when one is given.
		if (couponItemId != null)
			p.put("couponItemId", couponItemId);
		p.put("pickupX", "121.47");
		p.put("pickupY", "31.23");
		p.put("unloadX", "121.5");
		p.put("unloadY", "31.25");
		// Orders booked here always use pickup time 0 and the trip's fixed start and end.
		p.put("pickupTime", "0");
		p.put("mileage", String.valueOf(km));
		p.put("carGradeId", String.valueOf(grade));
		return TestBackend.client().requestOrder(p);
	}

	/** Claims the seeded 10 yuan coupon (orders from 30 yuan) for the logged-in user. */
	public static void claimCoupon() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("couponId", "1");
		TestBackend.client().getCoupons(p);
	}

	/** Waits for a shown dialog whose message contains the text and returns it. */
	static AlertDialog dialog(final String text) throws Exception {
		try {
			TestBackend.await(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				// Matches by containment, so a caller may pass only part of a long message.
				return d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text);
			});
		} catch (AssertionError e) {
			// On timeout, the failure names the latest dialog's message (or the dialog itself if
			// it is not an AlertDialog) and the latest toast, to show what the screen did instead.
			Dialog d = ShadowDialog.getLatestDialog();
			throw new AssertionError("no dialog \"" + text + "\"; latest: " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d)
					+ "; toast: " + ShadowToast.getTextOfLatestToast());
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(String text, int button) throws Exception {
		// Clicks the given button of the dialog that shows this text, then runs the main looper so
		// that whatever the click posts, such as the next dialog or finishing, has happened before
		// returning.
		dialog(text).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void confirm(String text) throws Exception {
		answer(text, DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits for the next activity the app starts. */
	static Intent next(final Activity from) throws Exception {
		// A one-element array lets the lambda keep the Intent it finds, because a captured local
		// must stay effectively final. getNextStartedActivity removes the Intent it returns, so
		// the first one found has to be kept.
		final Intent[] next = new Intent[1];
		try {
			TestBackend.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		} catch (AssertionError e) {
			throw new AssertionError("nothing started; toast: " + ShadowToast.getTextOfLatestToast());
		}
		return next[0];
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Takes the activity through setup, so its views and creation work are ready when it is
		// returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
