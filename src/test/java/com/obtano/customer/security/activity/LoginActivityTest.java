/*
 * Exercises the login screen from end to end. openFromMoreTab reaches the screen the way a
 * logged-out user does, through the first entry of the More menu, and waits for the captcha before
 * anything is typed. fill writes mobile, password and captcha. The tests then check three things:
 * a successful login (result intent, session, TCP service start, saved preferences), a refused
 * login that must renew the captcha, and the order in which the local input checks fail. Every
 * test starts the stub backend on port 18080, and tearDown stops it.
 */
package com.obtano.customer.security.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.MoreMenuActivity;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.common.service.PassengerTcpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** The login screen as the More tab opens it while logged out, with its captcha loaded. */
	static LoginActivity openFromMoreTab() throws Exception {
		BackendServer.start(18080);
		MoreMenuActivity more = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
		((ListView) more.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
		// The More menu starts login for a result, so the recorded intent is replayed to build
		// LoginActivity exactly as it was launched.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(more).getNextStartedActivityForResult().intent).setup().get();
		awaitCaptcha(login);
		return login;
	}

	static void awaitCaptcha(final LoginActivity login) throws Exception {
		final TextView captcha = (TextView) login.findViewById(R.id.get_verification_code);
		// The screen counts as ready when the captcha control is enabled and has a top compound
		// drawable. Index 1 is the top slot of left, top, right and bottom.
		TestBackend.await(() -> captcha.isEnabled() && captcha.getCompoundDrawables()[1] != null);
	}

	static void fill(Activity a, String mobile, String password, String captcha) {
		((EditText) a.findViewById(R.id.user_name)).setText(mobile);
		((EditText) a.findViewById(R.id.user_password)).setText(password);
		((EditText) a.findViewById(R.id.verification_code)).setText(captcha);
	}

	@Test
	public void loginFromTheMoreTabLogsInStartsTheTcpServiceAndAnswersTheCaller() throws Exception {
		final LoginActivity login = openFromMoreTab();
		CustomerApplication app = (CustomerApplication) login.getApplication();

		// BackendServer.lastCaptcha returns the code the stub issued last, which is the one the
		// screen is showing.
		fill(login, TestBackend.MOBILE, "123456", BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		// A finishing activity is the signal that the login reply was handled, and every check
		// below depends on it.
		TestBackend.await(login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("演示用户", result.getStringExtra("realName"));
		assertEquals(TestBackend.MOBILE, result.getStringExtra("userName"));
		assertTrue(app.isLogon());
		assertEquals(PassengerTcpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The session id is read by reflection from a private static field of AppMessage. It must
		// map back to the same mobile on the server, which shows the client keeps the session the
		// server created.
		String sessionId = ReflectionHelpers.getStaticField(AppMessage.class, "SESSION_ID");
		assertEquals(TestBackend.MOBILE, BackendServer.mobileOfSession(sessionId));
		SharedPreferences prefs = login.getSharedPreferences();
		assertEquals(TestBackend.MOBILE, prefs.getString(LoginActivity.USER_NAME, null));
		// The remember-me cookie saved in preferences must equal the one in the application's
		// cookie store.
		assertEquals(app.getCookieByName(LoginActivity.SPRING_SECURITY_REMEMBER_ME_COOKIE).getValue(),
				prefs.getString(LoginActivity.SPRING_SECURITY_REMEMBER_ME_COOKIE, null));
	}

	@Test
	public void failureShowsTheServersMessageAndANewCaptcha() throws Exception {
		LoginActivity login = openFromMoreTab();
		String first = BackendServer.lastCaptcha();

		fill(login, TestBackend.MOBILE, "654321", first);
		login.findViewById(R.id.login).performClick();
		// The wrong password (654321 instead of 123456) must show the server's message.
		// awaitCaptcha then waits for the new captcha the screen fetches on its own.
		TestBackend.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		awaitCaptcha(login);

		String second = BackendServer.lastCaptcha();
		// Every refresh, whether it comes automatically after a failure or from a tap on the
		// control, must produce a different code. The typed code must also be cleared.
		assertNotEquals(first, second);
		login.findViewById(R.id.get_verification_code).performClick();
		awaitCaptcha(login);
		assertNotEquals(second, BackendServer.lastCaptcha());
		assertEquals("", ((EditText) login.findViewById(R.id.verification_code)).getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(login.getApp().isLogon());
	}

	@Test
	public void checksMobileThenPasswordThenCaptchaBeforeAsking() throws Exception {
		BackendServer.start(18080);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		awaitCaptcha(login);
		// Each row holds mobile, password, captcha, expected toast and the id name of the field
		// that must take focus. Each row makes one more field valid than the row before, so the
		// rows show the order of the checks: mobile, then password, then captcha. The bad values
		// are a ten-digit number, a five-character password and a padded three-character code.
		String[][] cases = { { "", "123456", "1234", "手机号码不能为空", "user_name" },
				{ "1380000000", "123456", "1234", "非法的手机号码，手机号码应为1开头的11位数字", "user_name" },
				{ TestBackend.MOBILE, "12345", "1234", "密码长度应为6到20位", "user_password" },
				{ TestBackend.MOBILE, "123456", " 123 ", "验证码应为4位", "verification_code" } };
		for (String[] c : cases) {
			fill(login, c[0], c[1], c[2]);
			login.findViewById(R.id.login).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// The id name is resolved at run time with getIdentifier, and it also serves as the
			// assertion message.
			assertTrue(c[4], login.findViewById(login.getResources().getIdentifier(c[4], "id", login.getPackageName())).isFocused());
		}
		// None of the rows may lead to a logged-in state.
		assertFalse(login.getApp().isLogon());
	}
}
