/*
 * Runs MyInviteActivity with SmsManager shadowed by PhoneUtilTest.SmsServiceSmsManager and the
 * invite number served by the stub backend. Without a SIM the invite is not sent and an alert
 * explains why. With several numbers the messages go out one at a time, and each next send follows
 * the previous message's sent report. A delivery report toasts the number it belongs to.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.util.communication.PhoneUtilTest;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneUtilTest.SmsServiceSmsManager.class)
public class MyInviteActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void showsInviteNumberAndWithoutSimSendsNothing() throws Exception {
		TestBackend.startAndLogin();
		final MyInviteActivity activity = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		// The SIM state is set after the screen is built, so it is read when confirm is pressed.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		TestBackend.await(() -> ((TextView) activity.findViewById(R.id.invite_no)).getText().toString().equals("我的邀请码：800001"));
		((EditText) activity.findViewById(R.id.phone)).setText("13912345678");
		activity.findViewById(R.id.confirm).performClick();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(activity.getString(R.string.main_invite_no_sim),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deliveryReportNamesTheNumberItIsFor() throws Exception {
		TestBackend.startAndLogin();
		final MyInviteActivity activity = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		// Waiting for more than six characters means the invite number has been appended to the
		// label.
		TestBackend.await(() -> ((TextView) activity.findViewById(R.id.invite_no)).getText().length() > 6);
		((EditText) activity.findViewById(R.id.phone)).setText("13912345678,13912345679");
		activity.findViewById(R.id.confirm).performClick();
		// At this point only the first of the two comma-separated numbers has been sent.
		ShadowSmsManager.TextSmsParams first = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Firing the first message's sent intent with RESULT_OK and idling makes the screen send
		// to the second number.
		first.getSentIntent().send(activity, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13912345679", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The first message's delivery intent arrives after the second send, and the toast still
		// names the first number.
		first.getDeliveryIntent().send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13912345678 已收到邀请短信", ShadowToast.getTextOfLatestToast());
	}
}
