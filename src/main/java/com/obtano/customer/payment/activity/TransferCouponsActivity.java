/*
 * Transfers one coupon to another mobile number. The coupon row arrives as a serializable map
 * extra and fills the header. The number is either typed or taken from a contact picked through
 * the phone content provider and formatted by CommonUtil. transfer validates the trimmed number
 * before posting couponNo and mobileNo to transferCoupon. Only on success does the screen finish
 * with RESULT_OK and the couponNo, so the caller knows which coupon was given away.
 */
package com.obtano.customer.payment.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives one coupon (extra "coupons", a getMyCoupons row) to another mobile number, typed or picked
 * from contacts. On success returns RESULT_OK with the coupon's couponNo.
 */
public class TransferCouponsActivity extends BackOnlyActivity {
	/**
	 * Request code that ties the contact pick to its result in onActivityResult.
	 */
	private static final int PICK_CONTACT = 1000;

	private EditText mobileEditText;
	private Map<String, ?> coupons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_coupons);
		initNavTopBar(R.string.transfer_coupons);
		// Read once here; transfer later takes couponNo from this same map.
		coupons = (Map<String, ?>) getIntent().getSerializableExtra("coupons");
		((TextView) findViewById(R.id.name)).setText((String) coupons.get("name"));
		((TextView) findViewById(R.id.info)).setText((String) coupons.get("description"));
		((TextView) findViewById(R.id.end_time)).setText("过期时间:" + coupons.get("endDate"));
		mobileEditText = (EditText) findViewById(R.id.phone);
		findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				transfer();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			// Asks only for the NUMBER column of the picked phone row, so column 0 is the number.
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			// An empty cursor leaves the field unchanged; the cursor is closed either way.
			if (cursor.moveToFirst()) {
				mobileEditText.setText(CommonUtil.formatPhone(cursor.getString(0)));
			}
			cursor.close();
		}
	}

	private void transfer() {
		final String mobileNo = mobileEditText.getText().toString().trim();
		ValidateResult result = TextValidator.checkMobileNo(mobileNo);
		// An invalid number shows the validator's reason, puts focus back on the field and sends
		// nothing.
		if (!result.validity) {
			shortToast(result.reason);
			mobileEditText.requestFocus();
			return;
		}
		// Read on the UI thread into a final local so the background task and the result intent
		// use the same value.
		final String couponNo = (String) coupons.get("couponNo");
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("couponNo", couponNo);
				info.put("mobileNo", mobileNo);
				return transferCoupon(info);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> reply) {
				progressDialog.dismiss();
				// On any failure the screen stays open with the number still entered, so the user
				// can retry.
				if (reply == null) {
					longToast(R.string.request_fail);
				} else if (!StatusCode.SUCCESS.equals(reply.get("statusCode"))) {
					longToast((String) reply.get("statusMessage"));
				} else {
					shortToast((String) reply.get("statusMessage"));
					setResult(RESULT_OK, new Intent().putExtra("couponNo", couponNo));
					finish();
				}
			}
		}.execute();
	}
}
