/*
 * Drives ChooseCarTypeActivity against the stub backend. Each test starts it with the trip Intent
 * that OrderSteps builds, waits for the grade list to fill, then taps rows and header or footer
 * buttons and checks what the screen shows and which Intent it starts next. Choosing a grade
 * reveals the header button, which leads to login when no user is logged in and otherwise straight
 * to OrderInfoActivity. The footer buttons move the pickup time by an hour, and the backend's
 * answers decide whether a grade or a time is refused.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.security.activity.LoginActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseCarTypeActivityTest {
	/**
	 * One hour in milliseconds (60 × 60 × 1000), used to shift pickup times.
	 */
	static final long HOUR = 3600000L;

	/**
	 * Every test starts BackendServer or logs into it, so the server is stopped after each one.
	 */
	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * The list fills only after the backend answers, so this waits until it holds exactly the
	 * given number of rows; the test fails if that count never comes.
	 */
	private static ListView shown(ChooseCarTypeActivity a, int rows) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.car_grade_list);
		TestBackend.await(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view for the position (no view to reuse) and reads its child with the
		// given id, so rows need not be on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void gradeChosenWhileLoggedOutLogsInAndGoesToOrderInfo() throws Exception {
		// The server is started without a login, so the user is logged out and choosing a grade
		// has to pass through LoginActivity.
		BackendServer.start(18080);
		ChooseCarTypeActivity a = OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(OrderSteps.tomorrow()));
		ListView list = shown(a, 3);
		assertEquals("经济型车", row(list, 0, R.id.car_grade_name));
		assertEquals("28元", row(list, 0, R.id.car_grade_price));
		assertTrue(row(list, 0, R.id.pickup_time).startsWith("用车时间："));
		// The header button stays hidden until a grade is chosen.
		assertEquals(View.GONE, a.findViewById(R.id.header_right).getVisibility());

		shadowOf(list).performItemClick(0);
		a.findViewById(R.id.header_right).performClick();
		Intent toLogin = OrderSteps.next(a);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = OrderSteps.open(LoginActivity.class, toLogin);
		// The login form needs the captcha the server issued, so the test waits for it before
		// typing it in.
		TestBackend.await(() -> BackendServer.lastCaptcha() != null);
		((EditText) login.findViewById(R.id.user_name)).setText(TestBackend.MOBILE);
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		((EditText) login.findViewById(R.id.verification_code)).setText(BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		TestBackend.await(login::isFinishing);
		// Robolectric does not pass results between activities by itself, so the login screen's
		// result is handed to the grade screen here; only after that does the grade screen start
		// OrderInfoActivity.
		shadowOf(a).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		Intent orderInfo = OrderSteps.next(a);
		assertEquals(OrderInfoActivity.class.getName(), orderInfo.getComponent().getClassName());
		// The passenger extras come from the now logged-in user, while grade id 1 and price 28
		// belong to row 0.
		assertEquals("演示用户", orderInfo.getStringExtra("passengerName"));
		assertEquals(TestBackend.MOBILE, orderInfo.getStringExtra("passengerMobile"));
		assertEquals(1L, orderInfo.getLongExtra("carGradeId", -1));
		assertEquals(28, orderInfo.getIntExtra("price", -1));
		assertEquals("经济型", orderInfo.getStringExtra("carTypeName"));
	}

	@Test
	public void backFromOrderInfoAsksForTheGradeAgain() throws Exception {
		OrderSteps.login();
		ChooseCarTypeActivity a = OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(OrderSteps.tomorrow()));
		shadowOf(shown(a, 3)).performItemClick(1);
		a.findViewById(R.id.header_right).performClick();
		Intent toInfo = OrderSteps.next(a);
		OrderInfoActivity info = OrderSteps.open(OrderInfoActivity.class, toInfo);
		info.onBackPressed();
		// The order details screen's back result is handed back; once queued tasks have run, the
		// header button is hidden again, so a grade must be chosen anew.
		shadowOf(a).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		TestBackend.awaitQueuedTasks();
		assertEquals(View.GONE, a.findViewById(R.id.header_right).getVisibility());
	}

	@Test
	public void gradeRowShowsItsPicture() throws Exception {
		BackendServer.start(18080);
		ListView list = shown(OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(OrderSteps.tomorrow())), 3);
		ImageView picture = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.car_grade_image);
		// The picture loads asynchronously, so the test only passes once the row's ImageView holds
		// a bitmap.
		TestBackend.await(() -> picture.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anHourLaterListsTheGradesOfTheNewTime() throws Exception {
		BackendServer.start(18080);
		long t = System.currentTimeMillis() + 2 * HOUR;
		ChooseCarTypeActivity a = OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(t));
		final ListView list = shown(a, 3);
		// foot_right moves the pickup time one hour later. The row count is 3 both before and
		// after, so the reload is recognised by row 2's pickupTime becoming t + HOUR.
		a.findViewById(R.id.foot_right).performClick();
		TestBackend.await(() -> list.getAdapter().getCount() == 3
				&& Long.valueOf(t + HOUR).equals(((Map<?, ?>) list.getAdapter().getItem(2)).get("pickupTime")));
		assertEquals("商务型车", row(list, 2, R.id.car_grade_name));
	}

	@Test
	public void unavailableGradeIsRefusedAndAnAvailableOneGoesStraightOn() throws Exception {
		OrderSteps.login();
		// Grade 3 is booked for 5 km beforehand, and the test expects row 2 to show the booked-out
		// text as a result.
		OrderSteps.book(3, 5);
		ChooseCarTypeActivity a = OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(System.currentTimeMillis() + 2 * HOUR));
		ListView list = shown(a, 3);
		assertEquals("该车型已订完", row(list, 2, R.id.pickup_time));
		shadowOf(list).performItemClick(2);
		// Tapping the booked-out row brings a dialog with the no-car message, and confirming it
		// leaves no grade chosen.
		OrderSteps.confirm(a.getString(R.string.choose_car_type_no_car));
		assertEquals(View.GONE, a.findViewById(R.id.header_right).getVisibility());

		// Row 1 is grade 2, and since the user is logged in the header button goes straight to
		// OrderInfoActivity.
		shadowOf(list).performItemClick(1);
		a.findViewById(R.id.header_right).performClick();
		Intent orderInfo = OrderSteps.next(a);
		assertEquals(OrderInfoActivity.class.getName(), orderInfo.getComponent().getClassName());
		assertEquals(2L, orderInfo.getLongExtra("carGradeId", -1));
	}

	@Test
	public void anHourEarlierInsideTheBookingLeadIsRefusedAndLeaves() throws Exception {
		BackendServer.start(18080);
		// The pickup is set to now + 70 minutes (HOUR + 600000 ms). foot_left moves it an hour
		// earlier, to now + 10 minutes, and the expected dialog refuses that as under the
		// 30-minute lead.
		Activity a = OrderSteps.open(ChooseCarTypeActivity.class, OrderSteps.trip(System.currentTimeMillis() + HOUR + 600000));
		shown((ChooseCarTypeActivity) a, 3);
		a.findViewById(R.id.foot_left).performClick();
		android.app.AlertDialog refusal = OrderSteps.dialog("请至少提前30分钟预约");
		// The refusal cannot be cancelled, so its button is the only way out, and the activity is
		// finishing once the main looper has run.
		assertFalse(shadowOf(refusal).isCancelable());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
