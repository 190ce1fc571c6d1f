/*
 * Tests the password reset screen that the find-password button on login opens. One test resets
 * with the SMS code and then logs in with the new password. The other has a refused SMS request,
 * which must stop the countdown and give the button its label back. open reuses
 * LoginActivityTest.openFromMoreTab, so each test starts the stub backend, and tearDown stops it.
 */
package com.obtano.customer.security.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.security.service.CountDownService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static ResetPasswordActivity open() throws Exception {
		LoginActivity login = LoginActivityTest.openFromMoreTab();
		login.findViewById(R.id.find_password).performClick();
		return Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void type(ResetPasswordActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void resetWithTheSmsCodeThenTheNewPasswordLogsIn() throws Exception {
		final ResetPasswordActivity reset = open();
		type(reset, R.id.phone, TestBackend.MOBILE);
		reset.findViewById(R.id.get_verification_code).performClick();
		// The stub server generates the SMS code, so the test waits until a code exists for the
		// seeded mobile before typing it.
		TestBackend.await(() -> BackendServer.lastSmsCode(TestBackend.MOBILE) != null);

		type(reset, R.id.user_password, "newpass1");
		type(reset, R.id.again_password, "newpass1");
		type(reset, R.id.verification_code, BackendServer.lastSmsCode(TestBackend.MOBILE));
		reset.findViewById(R.id.confirm).performClick();
		// The success dialog depends on the reset reply, so its message is matched inside the wait
		// rather than asserted straight away.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& reset.getString(R.string.main_reset_password_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reset.isFinishing());

		// Logging in with newpass1 on a fresh login screen proves the server stored the new
		// password.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginActivityTest.awaitCaptcha(login);
		LoginActivityTest.fill(login, TestBackend.MOBILE, "newpass1", BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		TestBackend.await(login::isFinishing);
	}

	@Test
	public void refusedSmsRequestStopsTheCountDownAndRestoresTheButton() throws Exception {
		ResetPasswordActivity reset = open();
		Button sms = (Button) reset.findViewById(R.id.get_verification_code);
		// The server must refuse this number, as the toast awaited below shows.
		type(reset, R.id.phone, "13900000001");
		sms.performClick();
		// The label is forced to a countdown value, so the final check proves the refusal restored
		// it rather than it never having changed.
		sms.setText("59");

		TestBackend.await(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(CountDownService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Two simulated seconds let any pending label update run before the label is compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(reset.getString(R.string.get_sms_code), sms.getText().toString());
	}
}
