/*
 * Confirmation screen for the car-dispatched push, replying to the TCP service with the push's
 * sequence number.
 */
package com.obtano.customer.trans.activity;

import com.obtano.customer.common.service.PassengerTcpService;

/**
 * Shows the car-dispatched push and acknowledges it.
 */
public class SentCarNotificationActivity extends TcpNotificationActivity {

	@Override
	protected void acknowledge(PassengerTcpService service, int seqNo) {
		service.respondNofityDispatch(seqNo);
	}
}
