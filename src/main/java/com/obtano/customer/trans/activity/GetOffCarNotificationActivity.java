package com.obtano.customer.trans.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.ui.activity.MyCommentActivity;

/**
 * Shows the trip-ended push, acknowledges it and opens the comment screen for the order.
 */
public class GetOffCarNotificationActivity extends MBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcp_notification);
		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ack goes out once the user has seen the message.
				getApp().getPassengerTcpService().respondNofityGetOffCar(getIntent().getIntExtra("seqNo", 0));
				startActivity(new Intent(GetOffCarNotificationActivity.this, MyCommentActivity.class)
						.putExtra("orderNo", getIntent().getStringExtra("orderNo")).putExtra("shouldGoComment", true));
				finish();
			}
		});
	}
}
