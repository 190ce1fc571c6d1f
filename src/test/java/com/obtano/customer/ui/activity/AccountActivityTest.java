/*
 * Exercises AccountActivity and ModifyPhoneNumberActivity against the stub BackendServer after
 * TestBackend.startAndLogin has signed a test user in. Each test acts through the screen's dialogs
 * or buttons, then checks the effect twice: on what the UI shows and on the server, read back
 * through TestBackend.client(). Waits go through TestBackend.await because replies arrive
 * asynchronously, and tearDown stops the server after every test. The last test switches
 * auto-login off and replays the splash and distributor start to see a login screen requested.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.SplashActivityTest;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.security.util.AutoLoginUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Fills the three fields of the change-password dialog by id; the dialog must already be shown
	 * so that its content view exists.
	 */
	private static void fill(AlertDialog dialog, String oldPassword, String password, String rePassword) {
		((EditText) dialog.findViewById(R.id.user_password)).setText(oldPassword);
		((EditText) dialog.findViewById(R.id.new_password)).setText(password);
		((EditText) dialog.findViewById(R.id.again_password)).setText(rePassword);
	}

	@Test
	public void passwordChangeChecksTheRepeatThenTakesEffectOnTheServer() throws Exception {
		TestBackend.startAndLogin();
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		activity.findViewById(R.id.main_account_modify_password).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

		// The repeat differs in its last digit, so the screen refuses with a toast and keeps the
		// dialog open for another try.
		fill(dialog, "123456", "654321", "654322");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.main_password_not_same), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		fill(dialog, "123456", "654321", "654321");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close, then proves the change by logging in afresh with the new
		// password.
		TestBackend.await(() -> !dialog.isShowing());
		Map<String, String> login = new HashMap<String, String>();
		// Fetching a captcha first makes the stub server issue one, which lastCaptcha then reads
		// back for the login form.
		TestBackend.client().getCaptcha();
		login.put("j_username", TestBackend.MOBILE);
		login.put("j_password", "654321");
		login.put("j_captcha_response", BackendServer.lastCaptcha());
		assertTrue((Boolean) TestBackend.client().login(login).get("success"));
	}

	@Test
	public void realNameIsCheckedThenChangedOnTheServer() throws Exception {
		TestBackend.startAndLogin();
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		activity.findViewById(R.id.main_account_modify_account_info).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is itself the name field.
		EditText name = (EditText) shadowOf(dialog).getView();

		// Confirming while the field is still empty only raises a toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("李四");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.await(() -> !dialog.isShowing());

		// Success is reported in a new alert dialog, and the server's user record, under its
		// message map, holds the new real name.
		assertEquals(activity.getString(R.string.main_modify_name_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("李四", ((Map<?, ?>) TestBackend.client().getUser().get("message")).get("realName"));
	}

	@Test
	public void mobileChangeWithTheSmsCodeUpdatesTheStoredUserName() throws Exception {
		TestBackend.startAndLogin();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.main_account_modify_phone_number).performClick();
		// The account screen's click starts ModifyPhoneNumberActivity, and that Intent is replayed
		// through buildActivity so the screen gets the same extras.
		final ModifyPhoneNumberActivity modify = Robolectric.buildActivity(ModifyPhoneNumberActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		final EditText phone = (EditText) modify.findViewById(R.id.phone);
		// The phone field is prefilled with the current mobile once the screen's own load
		// completes.
		TestBackend.await(() -> TestBackend.MOBILE.equals(phone.getText().toString()));

		phone.setText("13900000002");
		modify.findViewById(R.id.get_verification_code).performClick();
		// The stub server records the SMS code it sent to the new number, and the test types that
		// code back in.
		TestBackend.await(() -> BackendServer.lastSmsCode("13900000002") != null);
		((EditText) modify.findViewById(R.id.verification_code)).setText(BackendServer.lastSmsCode("13900000002"));
		modify.findViewById(R.id.confirm).performClick();
		TestBackend.await(() -> modify.getString(R.string.main_modify_moible_success).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the OK click lets the dismissal and finish run before the stored user name
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(modify.isFinishing());
		assertEquals("13900000002", modify.getSharedPreferences().getString(LoginActivity.USER_NAME, null));
		assertEquals("13900000002", ((Map<?, ?>) TestBackend.client().getUser().get("message")).get("mobile"));
	}

	@Test
	public void mobileChangeAnsweredAfterTheUserLeftOpensNoDialog() throws Exception {
		TestBackend.startAndLogin();
		ActivityController<ModifyPhoneNumberActivity> screen = Robolectric.buildActivity(ModifyPhoneNumberActivity.class).setup();
		ModifyPhoneNumberActivity modify = screen.get();
		// Drains the tasks the screen queued at start-up before the test sends its own request.
		TestBackend.awaitQueuedTasks();
		Map<String, String> sms = new HashMap<String, String>();
		sms.put("url", modify.getString(R.string.get_verification_code_url));
		sms.put("mobileNo", "13900000003");
		TestBackend.client().getSmsVerifyCode(sms);
		((EditText) modify.findViewById(R.id.phone)).setText("13900000003");
		((EditText) modify.findViewById(R.id.verification_code)).setText(BackendServer.lastSmsCode("13900000003"));
		modify.findViewById(R.id.confirm).performClick();
		// Cancelling the progress dialog, pressing back and destroying the screen all happen while
		// the change request may still be pending.
		ShadowDialog.getLatestDialog().cancel();
		modify.onBackPressed();
		screen.pause().stop().destroy();
		TestBackend.awaitQueuedTasks();

		assertEquals("13900000003", ((Map<?, ?>) TestBackend.client().getUser().get("message")).get("mobile"));
		// The change still reaches the server, yet the latest alert is still the progress dialog,
		// so no result dialog was opened for the destroyed screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void autoLoginSwitchedOffMeansTheNextStartAsksForLogin() throws Exception {
		TestBackend.startAndLogin().getHttpClient().afterSuccessLogin(null);
		CustomerApplication app = (CustomerApplication) RuntimeEnvironment.getApplication();
		AutoLoginUtil.enableAutoLogin(app);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		CheckBox autoLogin = (CheckBox) account.findViewById(R.id.main_account_auto_login);
		// With auto-login enabled beforehand, the account screen shows the checkbox ticked.
		assertTrue(autoLogin.isChecked());

		// Unticking switches auto-login off. Replacing the cookie store and clearing the logon
		// flag then mimic a fresh start.
		autoLogin.performClick();
		app.setCookieStore(new BasicCookieStore());
		app.setLogon(false);
		SplashActivityTest.splash();
		DistributorActivity distributor = Robolectric.buildActivity(DistributorActivity.class, SplashActivityTest.nextStarted()).setup().get();

		assertFalse(app.isLogon());
		// The distributor starts LoginActivity for a result instead of logging in silently, and
		// the app stays logged out.
		assertEquals(LoginActivity.class.getName(), shadowOf(distributor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
