/*
 * Checks the two notification screens that the passenger confirms by tapping a button. A
 * PassengerTcpService is built but not started, installed on the application, and its output is
 * redirected into a byte buffer. Each confirm can then be read back as one AppMessage frame, whose
 * command code is compared with the expected acknowledgement. After confirming, the trip-end
 * screen opens the comment screen and the arrival screen clears the arrival notification.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.common.domain.BusinessCode;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.common.service.PassengerTcpServiceTest;
import com.obtano.customer.common.util.MNotificationUtil;
import com.obtano.customer.ui.activity.MyCommentActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpNotificationActivityTest {
	/**
	 * JUnit builds a new test instance per test, so the buffer starts empty each time.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	/** A logged-in service that is not started: its frames go to {@link #sent}, no socket or timers. */
	@Before
	public void setUp() throws Exception {
		PassengerTcpService service = Robolectric.buildService(PassengerTcpService.class).get();
		PassengerTcpServiceTest.writeTo(service, sent);
		((CustomerApplication) RuntimeEnvironment.getApplication()).setPassengerTcpService(service);
	}

	private <T extends Activity> T confirm(Class<T> cls, Intent intent, BusinessCode ack) {
		// setClass overwrites any target in the given intent, so callers pass only the extras.
		T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
		assertEquals(intent.getStringExtra("content"), ((TextView) activity.findViewById(R.id.content)).getText().toString());
		// Nothing may be sent before the tap, which ties the frame checked below to the confirm
		// button.
		assertEquals(0, sent.size());
		activity.findViewById(R.id.confirm).performClick();
		// The frame is parsed from the start of the buffer, so it must be the first thing written;
		// its command code then maps back to a BusinessCode.
		assertEquals(ack, BusinessCode.codeOf(new AppMessage(sent.toByteArray()).getCmdCode()));
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void tripEndAcknowledgesAndOpensCommentForTheOrder() {
		Activity activity = confirm(GetOffCarNotificationActivity.class, new Intent().putExtra("orderNo", "201").putExtra("content", "行程结束"),
				BusinessCode.MT_UNLOAD_CUSTOMER_REQ);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyCommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("201", next.getStringExtra("orderNo"));
		// The order number is carried over from the notification, so the comment screen opens for
		// the finished trip.
		assertTrue(next.getBooleanExtra("shouldGoComment", false));
	}

	@Test
	public void carArrivedConfirmStopsTheArrivalNotification() {
		Context app = RuntimeEnvironment.getApplication();
		new MNotificationUtil(app).notifyCarArrive();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting the arrival notification first makes its removal by the confirm observable.
		assertNotNull(shadowOf(manager).getNotification(MNotificationUtil.CAR_ARRIVE_NOTIFICATION));
		confirm(GetOnCarNotificationActivity.class, new Intent().putExtra("content", "车已到达").putExtra("seqNo", 7), BusinessCode.MT_NOTIFY_RIDE_REQ);
		assertNull(shadowOf(manager).getNotification(MNotificationUtil.CAR_ARRIVE_NOTIFICATION));
	}
}
