/*
 * Base screen for TCP push messages: it shows the content extra, and the confirm button hands the
 * push's seqNo to the subclass's acknowledge before closing. Subclasses choose which reply
 * PassengerTcpService sends.
 */
package com.obtano.customer.trans.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.service.PassengerTcpService;

/**
 * Shows the text of a TCP push; confirming acknowledges it and closes the screen.
 */
public abstract class TcpNotificationActivity extends MBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcp_notification);
		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		// When the intent has no seqNo extra, 0 is acknowledged.
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ack goes out once the user has seen the message.
				acknowledge(getApp().getPassengerTcpService(), getIntent().getIntExtra("seqNo", 0));
				finish();
			}
		});
	}

	/** Sends the ack of this push, and does whatever else confirming it means. */
	protected abstract void acknowledge(PassengerTcpService service, int seqNo);
}
