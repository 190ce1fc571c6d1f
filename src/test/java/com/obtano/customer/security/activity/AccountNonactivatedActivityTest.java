/*
 * Drives the account activation screen against the stub backend. After login, the email field must
 * be filled from the server. A malformed address must then be rejected on the spot with a toast,
 * and a well-formed one must reach the server as the user's new address. tearDown stops the stub
 * after every test so the next test can start it again on the same port.
 */
package com.obtano.customer.security.activity;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountNonactivatedActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void prefilledMailIsCheckedThenTheActivationMailIsRequested() throws Exception {
		TestBackend.startAndLogin();
		AccountNonactivatedActivity activity = Robolectric.buildActivity(AccountNonactivatedActivity.class).setup().get();
		final EditText email = (EditText) activity.findViewById(R.id.email);
		TestBackend.await(() -> "demo@example.com".equals(email.getText().toString()));

		email.setText("demo@example");
		activity.findViewById(R.id.confirm).performClick();
		// The validation toast is asserted at once, while the reply toast below goes through
		// TestBackend.await, because only the second one depends on the server answering.
		assertEquals("邮箱地址验证不合法", ShadowToast.getTextOfLatestToast());

		email.setText("new.mail@example.com");
		activity.findViewById(R.id.confirm).performClick();
		TestBackend.await(() -> ShadowToast.getTextOfLatestToast().endsWith("激活邮件已发往您的邮箱，请查收"));
		// The user record is read back through the test client, so the test proves the new address
		// reached the server and not only that a success toast appeared.
		assertEquals("new.mail@example.com", ((Map<?, ?>) TestBackend.client().getUser().get("message")).get("email"));
	}
}
