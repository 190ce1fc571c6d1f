/*
 * Acknowledges the trip-ended message by its sequence number, then hands the order to the comment
 * screen.
 */
package com.obtano.customer.trans.activity;

import android.content.Intent;

import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.ui.activity.MyCommentActivity;

/**
 * Shows the trip-ended push, acknowledges it and opens the comment screen for the order.
 */
public class GetOffCarNotificationActivity extends TcpNotificationActivity {

	@Override
	protected void acknowledge(PassengerTcpService service, int seqNo) {
		service.respondNofityGetOffCar(seqNo);
		// Passes on the orderNo from this screen's intent and asks the comment screen to go
		// straight to commenting.
		startActivity(new Intent(this, MyCommentActivity.class)
				.putExtra("orderNo", getIntent().getStringExtra("orderNo")).putExtra("shouldGoComment", true));
	}
}
