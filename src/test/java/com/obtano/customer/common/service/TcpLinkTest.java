/*
 * End-to-end tests of the passenger TCP link against the stub HTTP backend on port 18080 and the
 * stub TCP server on port 18081. login() logs in through the real login screen and builds the
 * service that screen starts. order() books a ride. Each TcpServer.advance call pushes the next
 * step of that ride, and the service answers by opening a notice activity. confirm() presses the
 * notice's button and waits until the matching ack command reaches the server. tearDown destroys
 * the service and stops both servers.
 */
package com.obtano.customer.common.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.util.MNotificationUtil;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.trans.activity.GetOffCarNotificationActivity;
import com.obtano.customer.trans.activity.GetOnCarNotificationActivity;
import com.obtano.customer.trans.activity.LoadCustomerNotificationActivity;
import com.obtano.customer.trans.activity.SentCarNotificationActivity;
import com.obtano.customer.ui.activity.MyCommentActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;
import stub.server.TcpServer;

@RunWith(RobolectricTestRunner.class)
public class TcpLinkTest {
	private ServiceController<PassengerTcpService> link;

	@After
	public void tearDown() {
		if (link != null) link.destroy();
		TcpServer.stop();
		BackendServer.stop();
	}

	/** Logs the seeded user in on the login screen and starts the service it asks for; waits for CONNECT. */
	public static ServiceController<PassengerTcpService> login() throws Exception {
		BackendServer.start(18080);
		TcpServer.start(18081);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen requests a captcha when it opens. Waiting until the stub has issued one
		// lets the field be filled with the right value.
		TestBackend.await(() -> BackendServer.lastCaptcha() != null);
		((EditText) login.findViewById(R.id.user_name)).setText(TestBackend.MOBILE);
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		((EditText) login.findViewById(R.id.verification_code)).setText(BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		// Login runs in the background. The screen finishes only once it succeeds, and by then it
		// has queued the service start.
		TestBackend.await(login::isFinishing);
		Intent service = shadowOf(login).getNextStartedService();
		assertEquals(PassengerTcpService.class.getName(), service.getComponent().getClassName());
		// The service is built from the same intent the login screen started. create() is what
		// opens its connection.
		ServiceController<PassengerTcpService> link = Robolectric.buildService(PassengerTcpService.class, service).create();
		TestBackend.await(() -> TcpServer.received().contains(0x0101));
		while (shadowOf(login).getNextStartedActivity() != null);
		// The empty-bodied loop above drains every activity the login queued. This way
		// pushedNext() later sees only intents caused by pushes.
		return link;
	}

	public static String order() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("pickupX", "121.47");
		p.put("pickupY", "31.23");
		p.put("unloadX", "121.50");
		p.put("unloadY", "31.25");
		p.put("pickupTime", "0");
		p.put("mileage", "5");
		p.put("carGradeId", "1");
		p.put("pickupAddress", "人民广场");
		p.put("unloadAddress", "陆家嘴");
		return (String) TestBackend.client().requestLeaseCar(p).get("orderNo");
	}

	private static Intent pushed(String orderNo, String step) throws Exception {
		// advance returns the name of the step the stub pushed. Asserting that name keeps the test
		// in step with the stub's script.
		assertEquals(step, TcpServer.advance(orderNo));
		return pushedNext();
	}

	private static Intent pushedNext() throws Exception {
		final Intent[] next = new Intent[1];
		Application app = RuntimeEnvironment.getApplication();
		// Pushes are handled off the test thread, so the started activity is polled for.
		TestBackend.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the notice screen as the system would, checks its text and confirms it; the ack must reach the server. */
	private static Activity confirm(Intent intent, Class<? extends Activity> cls, int ack) throws Exception {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Activity notice = Robolectric.buildActivity(cls, intent).setup().get();
		// The notice is built from the pushed intent, so it reads the same extras it would in real
		// use.
		notice.findViewById(R.id.confirm).performClick();
		assertTrue(notice.isFinishing());
		// Each notice has its own ack: 0x0202 for dispatch, 0x0203 for arrival, 0x0204 for loading
		// and 0x0205 for unloading, as the calls below pass them.
		TestBackend.await(() -> TcpServer.received().contains(ack));
		return notice;
	}

	@Test
	public void pushesOfARideOpenTheirNoticesAndEndInTheRating() throws Exception {
		link = login();
		String orderNo = order();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		Intent sent = pushed(orderNo, "dispatch");
		// The dispatch text contains the licence number the stub gave the order. By this point the
		// stub reports status 3.
		assertTrue(sent.getStringExtra("content").contains((String) BackendServer.order(orderNo).get("licenseNo")));
		assertEquals(3, BackendServer.order(orderNo).get("orderStatus"));
		confirm(sent, SentCarNotificationActivity.class, 0x0202);

		// A "position" step opens no notice; otherwise the next pushedNext would return the wrong
		// screen. So it is advanced without confirming.
		assertEquals("position", TcpServer.advance(orderNo));
		Intent arrived = pushed(orderNo, "arrival");
		assertNotNull(shadowOf(nm).getNotification(MNotificationUtil.CAR_ARRIVE_NOTIFICATION));
		confirm(arrived, GetOnCarNotificationActivity.class, 0x0203);
		// Confirming the arrival notice also cancels the arrival notification.
		assertNull(shadowOf(nm).getNotification(MNotificationUtil.CAR_ARRIVE_NOTIFICATION));

		confirm(pushed(orderNo, "loaded"), LoadCustomerNotificationActivity.class, 0x0204);
		assertEquals(4, BackendServer.order(orderNo).get("orderStatus"));
		assertEquals("position", TcpServer.advance(orderNo));

		Activity off = confirm(pushed(orderNo, "unloaded"), GetOffCarNotificationActivity.class, 0x0205);
		assertEquals(5, BackendServer.order(orderNo).get("orderStatus"));
		// Confirming the get-off notice starts the comment screen for the same order number.
		Intent rate = shadowOf(off).getNextStartedActivity();
		assertEquals(MyCommentActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(orderNo, rate.getStringExtra("orderNo"));
		Activity comment = Robolectric.buildActivity(MyCommentActivity.class, rate).setup().get();
		comment.findViewById(R.id.header_right).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded. The wait must end on the
		// confirmation dialog, not on the dialog shown while the rating is sent.
		TestBackend.await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After confirming, the stub holds rating 5 for the order, and the comment screen has
		// returned to the distributor.
		assertEquals(5, BackendServer.order(orderNo).get("rate"));
		assertEquals(DistributorActivity.class.getName(), shadowOf(comment).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pulseOfASessionTheServerNoLongerKnowsLogsOut() throws Exception {
		link = login();
		BackendServer.start(18080); // restarted backend: the session is gone
		// The pulse is sent directly instead of waiting for the timer. Against the restarted
		// backend, the service logs out, opens the login screen and stops itself.
		link.get().sendPulse();
		Application app = RuntimeEnvironment.getApplication();
		Intent next = pushedNext();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(((CustomerApplication) app).isLogon());
		assertTrue(shadowOf(link.get()).isStoppedBySelf());
	}
}
