/*
 * Opens MyPointsActivity with a balance of 300 and buys the 200-point offer from the exchange
 * dialog. The balance must drop to 100, the dialog must close, and the points log must reload with
 * one entry reading -200.
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;

import ac.mm.android.view.ScrollPagingListView;

import android.app.AlertDialog;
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
public class MyPointsActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void exchangeSpendsPointsAndReloadsTheLog() throws Exception {
		TestBackend.startAndLogin();
		MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
		final TextView points = (TextView) activity.findViewById(R.id.points);
		TestBackend.await(() -> points.getText().toString().contains("300"));

		activity.findViewById(R.id.exchange).performClick();
		// The offer list lives inside the exchange dialog, so it is looked up there rather than in
		// the activity.
		AlertDialog offers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		final ScrollPagingListView list = (ScrollPagingListView) offers.findViewById(R.id.coupon_list);
		TestBackend.await(() -> list.getAdapter().getCount() == 2);
		// the free offer is claimed elsewhere; the 200-point one can be bought
		assertFalse(list.getAdapter().isEnabled(0));
		// Clicks position 1 with id 1 and no row view; this opens a confirmation dialog.
		list.performItemClick(null, 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 300 - 200 = 100.
		TestBackend.await(() -> points.getText().toString().contains("100"));
		assertFalse(offers.isShowing());
		final ScrollPagingListView log = (ScrollPagingListView) activity.findViewById(R.id.points_list);
		TestBackend.await(() -> log.getAdapter().getCount() == 1);
		assertEquals("-200", ((TextView) log.getAdapter().getView(0, null, log).findViewById(R.id.points)).getText().toString());
	}
}
