/*
 * Tests PhoneUtil.sendSMS against Robolectric's SmsManager shadow. getISmsServiceOrThrow is
 * patched so that SmsManager works without a phone SMS service. The shadow records only the last
 * part sent, and firing that part's sent and delivery PendingIntents and then idling the main
 * looper triggers PhoneUtil's callbacks. The tests check that a long message is split and reported
 * once, and that each message reports only to its own callback.
 */
package ac.mm.android.util.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneUtilTest.SmsServiceSmsManager.class)
public class PhoneUtilTest {

	/** Stand-in for the phone's SMS service, absent here: answers every query with its default (one GSM SIM). */
	@Implements(SmsManager.class)
	public static class SmsServiceSmsManager extends ShadowSmsManager {
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			// ISms.Default answers every call with a default value.
			return new ISms.Default();
		}
	}

	@After
	public void clearSentSms() {
		// Cleared so the next test never reads this test's last message.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@Test
	public void sendsEveryPartAndReportsSentAndReceived() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final List<String> events = new ArrayList<String>();
		StringBuilder message = new StringBuilder();
		// Ten copies of an 18-character text make 180 characters, more than the 70 a single SMS
		// holds for non-GSM characters, so the message must go out in several parts.
		for (int i = 0; i < 10; i++)
			message.append("邀请码：12345678，欢迎使用！");
		new PhoneUtil(app).sendSMS("13800000001", message.toString(), new PhoneUtil.SmsSendBackCall() {
			public void sendSuccess() { events.add("sent"); }
			public void sendFail() { events.add("fail"); }
			public void received() { events.add("received"); }
		});
		ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800000001", last.getDestinationAddress());
		// The recorded text is only the final part, so it is a strict suffix of the message.
		assertTrue(last.getText().length() < message.length() && message.toString().endsWith(last.getText()));

		// Sending the sent intent with RESULT_OK should lead to sendSuccess, and the delivery
		// intent to received.
		last.getSentIntent().send(app, Activity.RESULT_OK, null);
		last.getDeliveryIntent().send();
		// The broadcasts run on the main looper and reach the callbacks only once it idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[sent, received]", events.toString());
	}

	@Test
	public void aSecondMessageReportsOnlyToItsOwnCallback() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final List<String> events = new ArrayList<String>();
		PhoneUtil phone = new PhoneUtil(app);
		for (final String mobile : new String[] { "13800000001", "13800000002" })
			phone.sendSMS(mobile, "邀请码：12345678", new PhoneUtil.SmsSendBackCall() {
				public void sendSuccess() { events.add(mobile); }
				public void sendFail() { events.add("fail"); }
				public void received() { events.add("received"); }
			});
		// Only the second message's sent intent fires, so the first callback must stay silent.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[13800000002]", events.toString());
	}
}
