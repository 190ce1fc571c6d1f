/*
 * Tests OrderInfoActivity, the order details reached by choosing a grade, together with
 * ChooseCouponActivity, which it opens to pick a coupon item. A coupon comes back as an activity
 * result that lowers the fee and shows the saving. A passenger can be filled from a contact picked
 * through a stub contacts provider. The header button checks the mobile number before starting
 * SubmitOrderActivity with the fee, passenger and coupon, and results between activities are
 * handed back with receiveResult.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static String text(Activity a, int id) {
		// Reads the shown text of a TextView or EditText by id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the only coupon's items, taps the first row and confirms it; gives the items dialog. */
	private static Dialog confirmFirstItem(ChooseCouponActivity coupons) throws Exception {
		final ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
		// Waits for exactly one coupon row, the one the test claimed or passed in.
		TestBackend.await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Dialog items = ShadowDialog.getLatestDialog();
		// The row tap opens a dialog listing the coupon's items; its first row is tapped and the
		// dialog's own header button confirms it.
		shadowOf((ListView) items.findViewById(R.id.item_list)).performItemClick(0);
		items.findViewById(R.id.header_right).performClick();
		return items;
	}

	@Test
	public void couponChosenLowersTheAmountSubmitted() throws Exception {
		OrderSteps.login();
		// The claim gives the coupon list its one row, and the 43 yuan order qualifies for it.
		OrderSteps.claimCoupon();
		OrderInfoActivity a = OrderSteps.open(OrderInfoActivity.class, OrderSteps.orderInfo(1));
		// Before any coupon, the price and fee are both 43 and nothing is saved.
		assertEquals("43元", text(a, R.id.order_price));
		assertEquals("43元", text(a, R.id.order_fee));
		assertEquals("已节省0元", text(a, R.id.order_saving));
		assertEquals("演示用户", text(a, R.id.passenger_name_text));

		a.findViewById(R.id.use_coupon).performClick();
		Intent toCoupons = OrderSteps.next(a);
		ChooseCouponActivity coupons = OrderSteps.open(ChooseCouponActivity.class, toCoupons);
		confirmFirstItem(coupons);
		coupons.findViewById(R.id.header_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
		// The coupon screen's OK result is handed back, and the fee drops by the coupon's 10, from
		// 43 to 33, shown without the currency suffix.
		shadowOf(a).receiveResult(toCoupons, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("33", text(a, R.id.order_fee));
		assertEquals("已节省10元", text(a, R.id.order_saving));
		assertEquals("新用户10元券，编号：1", text(a, R.id.coupon_tip));

		((EditText) a.findViewById(R.id.passenger_name_text)).setText("王五");
		// The name typed over the filled-in one is what the submit Intent carries.
		a.findViewById(R.id.header_right).performClick();
		Intent submit = OrderSteps.next(a);
		assertEquals(SubmitOrderActivity.class.getName(), submit.getComponent().getClassName());
		assertEquals(33, submit.getIntExtra("price", -1));
		assertEquals("王五", submit.getStringExtra("passengerName"));
		// The coupon extra is a map whose chosenCouponItem map holds item id 1, the item confirmed
		// in the dialog.
		assertEquals(1, ((Map<?, ?>) ((Map<?, ?>) submit.getSerializableExtra("coupon")).get("chosenCouponItem")).get("couponItemId"));
	}

	@Test
	public void couponWithoutItemsHasNoItemToConfirm() throws Exception {
		// A coupon built by hand with an empty item list is passed to ChooseCouponActivity as
		// dataList, with no backend involved.
		Map<String, Object> coupon = new HashMap<String, Object>();
		coupon.put("name", "满减券");
		coupon.put("couponCount", 0);
		coupon.put("fee", 40);
		coupon.put("status", true);
		coupon.put("couponItems", new ArrayList<Map<String, Object>>());
		ChooseCouponActivity coupons = OrderSteps.open(ChooseCouponActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChooseCouponActivity.class).putExtra("dataList", new ArrayList<Map<String, Object>>(Arrays.asList(coupon))));
		Dialog items = confirmFirstItem(coupons);
		// With no real item to choose, confirming shows the select-first toast instead of
		// returning a result.
		assertEquals(coupons.getString(R.string.order_info_select_coupon_first), ShadowToast.getTextOfLatestToast());
		// header_left closes the items dialog without a choice.
		items.findViewById(R.id.header_left).performClick();

		shadowOf((ListView) coupons.findViewById(R.id.coupon_list)).performItemClick(0);
		ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
		// Reopening the coupon shows one placeholder row with the no-coupon text where the items
		// would be listed.
		assertEquals(coupons.getString(R.string.order_info_no_coupon), ((TextView) again.getAdapter().getView(0, null, again)).getText().toString());
	}

	/** A contact with two numbers: the first fills the form, the other is offered by the number button. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A path starting with /contacts gets one contact, id 7, that has a phone number.
			// Every other query is treated as a phone lookup and gets both numbers only when the
			// first selection argument is "7"; otherwise it gets an empty cursor.
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
				c.addRow(new Object[] {7, "李四", "1"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			if ("7".equals(args[0])) {
				c.addRow(new Object[] {"+86 139 0000 0001"});
				c.addRow(new Object[] {"13900000002"});
			}
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedContactFillsThePassengerAndOffersItsOtherNumber() throws Exception {
		// Registers the stub under the contacts authority, so the activity's contact queries reach
		// it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		OrderSteps.login();
		OrderInfoActivity a = OrderSteps.open(OrderInfoActivity.class, OrderSteps.orderInfo(0));
		a.findViewById(R.id.passenger_name_button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact comes back as the contacts URI with id 7 appended.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("李四", text(a, R.id.passenger_name_text));
		// The first number, "+86 139 0000 0001", is shown as 13900000001, without the country code
		// or spaces.
		assertEquals("13900000001", text(a, R.id.passenger_mobile_text));
		// Because the contact has a second number, the mobile button becomes visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.passenger_mobile_button).getVisibility());

		a.findViewById(R.id.passenger_mobile_button).performClick();
		// The button's list offers both numbers, and item 1 is the second.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("13900000002", text(a, R.id.passenger_mobile_text));
	}

	@Test
	public void badMobileStopsAtTheCheck() throws Exception {
		OrderSteps.login();
		OrderInfoActivity a = OrderSteps.open(OrderInfoActivity.class, OrderSteps.orderInfo(0));
		((EditText) a.findViewById(R.id.passenger_mobile_text)).setText("1380000");
		a.findViewById(R.id.header_right).performClick();
		assertEquals("非法的手机号码，手机号码应为1开头的11位数字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
