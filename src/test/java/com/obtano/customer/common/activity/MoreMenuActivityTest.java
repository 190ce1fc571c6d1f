/*
 * Tests of the more-menu list. They cover which rows open which screens depending on the logon
 * flag, and the balance row, whose server answer shows as an alert or, when refused, a toast. They
 * also cover the logout row and the two-step back confirmation. The helpers open the activity with
 * a chosen logon flag, click a row by position and return the next started intent, or read the
 * latest alert's message.
 */
package com.obtano.customer.common.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.ui.activity.AccountActivity;
import com.obtano.customer.ui.activity.FaqActivity;
import com.obtano.customer.ui.activity.MyCouponListActivity;
import com.obtano.customer.ui.activity.MyInviteActivity;
import com.obtano.customer.ui.activity.MyMemberCardActivity;
import com.obtano.customer.ui.activity.MyOrderListActivity;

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
public class MoreMenuActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * The logon flag is set before the activity is built, so the menu already sees it during
	 * setup.
	 */
	private static MoreMenuActivity open(boolean logon) {
		((CustomerApplication) RuntimeEnvironment.getApplication()).setLogon(logon);
		return Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
	}

	private static Intent click(MoreMenuActivity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.menu_list);
		// A null view and id 0 still reach the list's item-click listener with the row position.
		// The returned intent is null when the row started nothing.
		list.performItemClick(null, row, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loggedOutOnlyLoginAndFaqWorkTheRestAskToLogIn() {
		MoreMenuActivity a = open(false);
		// The list has eight rows, 0 through 7. When logged out, rows 1 to 6 each show the log-in
		// alert and start nothing; only row 0 (LoginActivity) and row 7 (FAQ) open screens.
		assertEquals(8, ((ListView) a.findViewById(R.id.menu_list)).getAdapter().getCount());
		for (int row = 1; row <= 6; row++) {
			// Resetting the dialog shadow before each click makes alert() read this row's dialog,
			// not one left by the row before.
			ShadowAlertDialog.reset();
			assertNull(click(a, row));
			assertEquals("请先登录", alert());
		}
		assertEquals(LoginActivity.class.getName(), click(a, 0).getComponent().getClassName());
		assertEquals(FaqActivity.class.getName(), click(a, 7).getComponent().getClassName());
	}

	@Test
	public void loggedInRowsOpenTheirScreensBalanceComesFromTheServerAndLogoutLogsOut() throws Exception {
		TestBackend.startAndLogin();
		MoreMenuActivity a = open(true);
		// The array index is the row number. Index 3 is null because the balance row asks the
		// server and starts no screen. Row 7 lies past the array and is clicked separately
		// because, when logged in, it logs out.
		Class<?>[] screens = { MyOrderListActivity.class, MyCouponListActivity.class, MyMemberCardActivity.class, null,
				MyInviteActivity.class, AccountActivity.class, FaqActivity.class };
		for (int row = 0; row < screens.length; row++)
			if (screens[row] != null)
				assertEquals(screens[row].getName(), click(a, row).getComponent().getClassName());

		assertNull(click(a, 3));
		// The balance arrives asynchronously, so the test polls until the alert shows the stub's
		// amount for the seeded user.
		TestBackend.await(() -> "您的账户余额为100元".equals(alert()));

		click(a, 7);
		// Logout also runs in the background. Once the app is no longer logged on, the menu has
		// started LoginActivity for result.
		TestBackend.await(() -> !a.getApp().isLogon());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void balanceRefusedByTheServerIsOnlyToasted() throws Exception {
		// The server is started but nobody logs in, so it refuses the balance request. The answer
		// then shows only as a toast, and no alert dialog is left showing.
		BackendServer.start(18080);
		MoreMenuActivity a = open(true);
		click(a, 3);
		TestBackend.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backAsksFirstThenEveryScreenCloses() {
		// A second menu opened underneath shows that confirming exit finishes every open screen,
		// not only the current one.
		MoreMenuActivity below = open(true);
		MoreMenuActivity a = open(true);
		a.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.confirm_exit), alert());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Button clicks post their work to the main looper. Idling runs that work before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());

		a.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(below.isFinishing());
	}
}
