/*
 * Covers the registration screen that is reached from login. The tests cover getting an SMS code
 * with its sixty-second countdown, registering and then logging in as the new user, the order of
 * the local input checks, and keeping typed input after leaving and reopening the screen. open
 * clicks register on a LoginActivity and builds RegisterActivity from the intent that was started
 * for a result. fill types every field and always uses NEW_MOBILE as the phone. tearDown stops the
 * stub backend after each test.
 */
package com.obtano.customer.security.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * Every registration here uses this phone number, and the tests look up its SMS code on the
	 * stub server by it.
	 */
	private static final String NEW_MOBILE = "13900000009";

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static RegisterActivity open(LoginActivity login) {
		login.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void fill(RegisterActivity r, String name, String password, String again, String code) {
		type(r, R.id.name, name);
		type(r, R.id.phone, NEW_MOBILE);
		type(r, R.id.user_password, password);
		type(r, R.id.again_password, again);
		type(r, R.id.verification_code, code);
	}

	@Test
	public void registerWithTheSmsCodeThenLogInAsTheNewUser() throws Exception {
		RegisterActivity register = open(LoginActivityTest.openFromMoreTab());
		final Button sms = (Button) register.findViewById(R.id.get_verification_code);

		type(register, R.id.phone, NEW_MOBILE);
		sms.performClick();
		// Robolectric only records that CountDownService was started, so the next line builds and
		// starts the service by hand to produce the ticks.
		assertEquals(CountDownService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1. Idling the main looper then delivers
		// the first tick, which the button shows as 60.
		Robolectric.buildService(CountDownService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60", sms.getText().toString());
		// A second tap during the countdown must only show the wait toast.
		sms.performClick();
		assertEquals(register.getString(R.string.main_wait_count_down), ShadowToast.getTextOfLatestToast());
		TestBackend.await(() -> BackendServer.lastSmsCode(NEW_MOBILE) != null);
		// Moving the looper sixty simulated seconds ahead runs the countdown to its end, after
		// which the button must show its original label again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(register.getString(R.string.get_sms_code), sms.getText().toString());

		// The code typed here is the one the stub sent to NEW_MOBILE, read back from the server.
		fill(register, "新用户", "abcdef", "abcdef", BackendServer.lastSmsCode(NEW_MOBILE));
		((CheckBox) register.findViewById(R.id.registerProvisionCheckBox)).setChecked(true);
		// The terms box was checked just before this, because the local checks reject an unchecked
		// box (see the next test).
		register.findViewById(R.id.register).performClick();
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& register.getString(R.string.register_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the positive button, which must finish the screen.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(register.isFinishing());
		// Logging in with the new number and password on a fresh login screen proves the account
		// exists on the server.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginActivityTest.awaitCaptcha(login);
		LoginActivityTest.fill(login, NEW_MOBILE, "abcdef", BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		TestBackend.await(login::isFinishing);
		assertEquals("新用户", shadowOf(login).getResultIntent().getStringExtra("realName"));
	}

	@Test
	public void checksNameFirstThenTheResetChecksThenTheTerms() throws Exception {
		RegisterActivity register = open(LoginActivityTest.openFromMoreTab());
		((CheckBox) register.findViewById(R.id.registerProvisionCheckBox)).setChecked(false);
		// Each row holds name, password, confirmation, code and expected toast. Each row repairs
		// only the previous failure, which shows the order of the checks: name, matching
		// passwords, a four-digit code, then the terms box, which was unchecked above.
		String[][] cases = { { "", "abcdef", "abcdef", "1234", "姓名不能为空" },
				{ "新用户", "abcdef", "abcdeg", "1234", register.getString(R.string.main_password_not_same) },
				{ "新用户", "abcdef", "abcdef", "123", "验证码应为4位" },
				{ "新用户", "abcdef", "abcdef", "1234", register.getString(R.string.main_term_not_check) } };
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2], c[3]);
			register.findViewById(R.id.register).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// No failed check may have sent an SMS to the number, and the register button must stay
		// enabled for another try.
		assertNull(BackendServer.lastSmsCode(NEW_MOBILE));
		assertTrue(register.findViewById(R.id.register).isEnabled());
	}

	@Test
	public void termsLinkOpensTheAgreementAndBackReturnsTheInput() throws Exception {
		LoginActivity login = LoginActivityTest.openFromMoreTab();
		RegisterActivity register = open(login);
		TextView terms = (TextView) register.findViewById(R.id.registerProvisionText);
		((Spanned) terms.getText()).getSpans(0, 4, URLSpan.class)[0].onClick(terms);
		// The expected link names the stub backend's host and port.
		assertEquals("http://127.0.0.1:18080/get_agreement", shadowOf(register).getNextStartedActivity().getDataString());

		fill(register, "新用户", "abcdef", "abcde", "12");
		register.findViewById(R.id.cancel).performClick();
		assertTrue(register.isFinishing());
		// Cancel only finishes the register screen, so its result is handed to login explicitly
		// with receiveResult.
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());

		login.findViewById(R.id.register).performClick();
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup();
		// The register screen started again from login must come up with the name typed before
		// cancel.
		RegisterActivity again = controller.get();
		assertEquals("新用户", ((EditText) again.findViewById(R.id.name)).getText().toString());
		// edits survive a visit to the terms page
		type(again, R.id.user_password, "abcde");
		// Walking the controller through pause, stop, restart, start and resume stands in for
		// leaving and coming back. Every field must keep its text through this, including the ones
		// carried over from the first screen.
		controller.pause().stop().restart().start().resume();
		assertEquals("abcde", ((EditText) again.findViewById(R.id.user_password)).getText().toString());
		assertEquals(NEW_MOBILE, ((EditText) again.findViewById(R.id.phone)).getText().toString());
		assertEquals("abcde", ((EditText) again.findViewById(R.id.again_password)).getText().toString());
		assertEquals("12", ((EditText) again.findViewById(R.id.verification_code)).getText().toString());
	}
}
