package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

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

		fill(dialog, "123456", "654321", "654322");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.main_password_not_same), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		fill(dialog, "123456", "654321", "654321");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.await(() -> !dialog.isShowing());
		Map<String, String> login = new HashMap<String, String>();
		TestBackend.client().getCaptcha();
		login.put("j_username", TestBackend.MOBILE);
		login.put("j_password", "654321");
		login.put("j_captcha_response", BackendServer.lastCaptcha());
		assertTrue((Boolean) TestBackend.client().login(login).get("success"));
	}
}
