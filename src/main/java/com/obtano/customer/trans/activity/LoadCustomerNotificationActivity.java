package com.obtano.customer.trans.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;

/**
 * Shows the passenger-on-board push and acknowledges it (the push carries no seqNo).
 */
public class LoadCustomerNotificationActivity extends MBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcp_notification);
		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ack goes out once the user has seen the message.
				getApp().getPassengerTcpService().respondNofityLoad(getIntent().getIntExtra("seqNo", 0));
				finish();
			}
		});
	}
}
