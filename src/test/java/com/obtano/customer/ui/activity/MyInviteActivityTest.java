package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyInviteActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void showsInviteNumberAndWithoutSimSendsNothing() throws Exception {
		TestBackend.startAndLogin();
		final MyInviteActivity activity = Robolectric.buildActivity(MyInviteActivity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		TestBackend.await(() -> ((TextView) activity.findViewById(R.id.invite_no)).getText().toString().equals("我的邀请码：800001"));
		((EditText) activity.findViewById(R.id.phone)).setText("13912345678");
		activity.findViewById(R.id.confirm).performClick();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(activity.getString(R.string.main_invite_no_sim),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
