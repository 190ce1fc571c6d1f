/*
 * Adds member cards through MyMemberCardActivity's add dialog against the stub backend and checks
 * how the list shows them. Before any card exists the list holds a row with a tmall_button. Once a
 * card is added, the adapter becomes MemberCardAdapter, whose rows mark each card valid or
 * expired. Codes are checked for length on the screen and then by the server, and the same dialog
 * stays open for the next code.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyMemberCardActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Clicks OK and idles the main looper so that work the click posted has run before the caller
	 * checks anything.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types the code into the second child of the dialog's custom view, which is where the code
	 * field sits, then confirms.
	 */
	private static void confirm(AlertDialog dialog, String code) {
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText(code);
		ok(dialog);
	}

	private static AlertDialog addDialog(MyMemberCardActivity a) {
		a.findViewById(R.id.header_right).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Waits until the latest alert shows the add-success message, then presses its OK button.
	 */
	private static void added(MyMemberCardActivity a) throws Exception {
		TestBackend.await(() -> a.getString(R.string.main_card_add_success)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void cardsAddedByCodeAreListedValidOrExpired() throws Exception {
		TestBackend.startAndLogin();
		MyMemberCardActivity a = Robolectric.buildActivity(MyMemberCardActivity.class).setup().get();
		final ListView cards = (ListView) a.findViewById(R.id.card_list);
		TestBackend.await(() -> cards.getAdapter() != null);
		// Before any card is added, the first row carries a tmall_button.
		assertNotNull(cards.getAdapter().getView(0, null, cards).findViewById(R.id.tmall_button));

		confirm(addDialog(a), "VIP88000");
		added(a);
		TestBackend.await(() -> cards.getAdapter() instanceof MyMemberCardActivity.MemberCardAdapter);
		// The first added card is listed first, valid, with its discount shown as 8.5.
		View gold = cards.getAdapter().getView(0, null, cards);
		assertEquals("有效", text(gold, R.id.valid));
		assertEquals("折扣：8.5", text(gold, R.id.discount));

		confirm(addDialog(a), "OLD20130");
		added(a);
		TestBackend.await(() -> cards.getAdapter().getCount() == 2);
		View old = cards.getAdapter().getView(1, null, cards);
		assertEquals("已过期", text(old, R.id.valid));
		// The expired card is appended as the second row with an empty discount text.
		assertEquals("", text(old, R.id.discount));
	}

	@Test
	public void malformedOrUnknownCodeIsRefusedAndTheDialogTakesAnother() throws Exception {
		TestBackend.startAndLogin();
		MyMemberCardActivity a = Robolectric.buildActivity(MyMemberCardActivity.class).setup().get();
		AlertDialog dialog = addDialog(a);
		// Seven characters are refused at once with a length toast. The await on the next code is
		// needed because that refusal comes from the server.
		confirm(dialog, "VIP8800");
		assertEquals("会员卡验证码应为8位", ShadowToast.getTextOfLatestToast());
		confirm(dialog, "VIP12345");
		TestBackend.await(() -> "会员卡验证码无效".equals(ShadowToast.getTextOfLatestToast()));
		confirm(dialog, "VIP99000");
		added(a);
		TestBackend.await(() -> ((ListView) a.findViewById(R.id.card_list)).getAdapter() instanceof MyMemberCardActivity.MemberCardAdapter);
	}
}
