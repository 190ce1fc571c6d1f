/*
 * Acknowledges the passenger-on-board message to the TCP service by its sequence number and does
 * nothing more in its override.
 */
package com.obtano.customer.trans.activity;

import com.obtano.customer.common.service.PassengerTcpService;

/**
 * Shows the passenger-on-board push and acknowledges it.
 */
public class LoadCustomerNotificationActivity extends TcpNotificationActivity {

	@Override
	protected void acknowledge(PassengerTcpService service, int seqNo) {
		service.respondNofityLoad(seqNo);
	}
}
