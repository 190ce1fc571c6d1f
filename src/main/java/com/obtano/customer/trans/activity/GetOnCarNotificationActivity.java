/*
 * Acknowledges the car-arrived message by its sequence number, then cancels the arrival
 * notification so it stops alerting.
 */
package com.obtano.customer.trans.activity;

import com.obtano.customer.common.service.PassengerTcpService;

/**
 * Shows the car-arrived push; confirming acknowledges it and stops the insistent arrival notification.
 */
public class GetOnCarNotificationActivity extends TcpNotificationActivity {

	@Override
	protected void acknowledge(PassengerTcpService service, int seqNo) {
		service.respondNofityRide(seqNo);
		notificationUtil.cancelCarArriveNotification();
	}
}
