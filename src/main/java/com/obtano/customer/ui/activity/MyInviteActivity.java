/*
 * Invite screen: it fetches the user's invite number on open, then texts that number to each valid
 * number in the field, one message at a time. sendInvite validates and resets the batch lists,
 * sendNext walks mobiles in order using the sent and failed counts as its cursor, and afterSending
 * re-enables the button, lists failures and reports the sent numbers to the endpoint.
 */
package com.obtano.customer.ui.activity;

import ac.mm.android.util.communication.PhoneUtil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the user's invite number and sends it by SMS to numbers typed or picked from contacts.
 * The numbers that went out are reported with inviteSuccess.
 */
public class MyInviteActivity extends BackOnlyActivity {
	/**
	 * Request code for the contact picker; its result appends one number to the field.
	 */
	private static final int PICK_CONTACT = 1000;

	private TextView inviteNoView;
	private EditText mobilesEditText;
	private String inviteNo;
	private PhoneUtil phoneUtil;
	/**
	 * The batch being sent: mobiles is the validated list, and every entry ends up in exactly one
	 * of sentMobiles or failedMobiles.
	 */
	private List<String> mobiles;
	private List<String> sentMobiles;
	private List<String> failedMobiles;
	/**
	 * undelivered and reportsDue track sent messages whose delivery report hasn't come; they reset
	 * only when a batch starts or when reportsDue returns to 0.
	 */
	private List<String> undelivered;
	private int reportsDue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_my_invite);
		initNavTopBar(R.string.main_more_invite_firend);
		inviteNoView = (TextView) findViewById(R.id.invite_no);
		mobilesEditText = (EditText) findViewById(R.id.phone);
		findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendInvite();
			}
		});
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return getInviteNo();
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				// Until this succeeds inviteNo stays null, and sendInvite refuses to send.
				if (result == null) {
					shortToast(R.string.request_fail);
				} else if ((Boolean) result.get("success")) {
					inviteNo = (String) result.get("message");
					inviteNoView.setText(getString(R.string.main_invite_no, inviteNo));
				} else {
					shortToast((String) result.get("message"));
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			// Only the first row of the picked contact is read; an empty cursor adds nothing.
			if (cursor.moveToFirst()) {
				String mobile = CommonUtil.formatPhone(cursor.getString(0));
				String text = mobilesEditText.getText().toString().trim();
				// A picked number is appended after a comma, one of the separators sendInvite
				// splits on, so picking twice builds a list.
				mobilesEditText.setText(text.length() == 0 ? mobile : text + "," + mobile);
			}
			cursor.close();
		}
	}

	private void sendInvite() {
		if (inviteNo == null) {
			shortToast(R.string.request_fail);
			return;
		}
		mobiles = new ArrayList<String>();
		// Splits on runs of ASCII or full-width commas and semicolons and on whitespace; "a，b; c"
		// gives a, b and c, and a leading separator yields an empty first piece, skipped below.
		for (String mobile : mobilesEditText.getText().toString().split("[,，;；\\s]+")) {
			if (mobile.length() == 0)
				continue;
			ValidateResult result = TextValidator.checkMobileNo(mobile);
			// One invalid number stops the whole batch before anything is sent, naming that number
			// with the reason.
			if (!result.validity) {
				shortToast(mobile + " " + result.reason);
				return;
			}
			mobiles.add(mobile);
		}
		if (mobiles.isEmpty()) {
			shortToast(R.string.main_invite_friend_hint);
			return;
		}
		phoneUtil = new PhoneUtil(this);
		// The SIM check comes after validation, so a bad number is reported even on a phone
		// without a SIM.
		if (phoneUtil.isAbsentSim()) {
			showAlertDialog(R.string.main_invite_no_sim);
			return;
		}
		// The button stays disabled until afterSending, so a second tap can't reset the lists
		// while a batch is running.
		findViewById(R.id.confirm).setEnabled(false);
		sentMobiles = new ArrayList<String>();
		failedMobiles = new ArrayList<String>();
		undelivered = new ArrayList<String>();
		reportsDue = 0;
		sendNext();
	}

	/**
	 * One number at a time: PhoneUtil's receivers hear every "sent" and "delivered" broadcast, so each is
	 * unregistered before the next message goes out, and a late delivery report reaches the next one's.
	 */
	private void sendNext() {
		// The count of handled numbers is also the index of the next one: with 3 numbers, 1 sent
		// and 1 failed, mobiles.get(2) goes next, and at 3 the batch ends.
		int done = sentMobiles.size() + failedMobiles.size();
		if (done == mobiles.size()) {
			afterSending();
			return;
		}
		final String mobile = mobiles.get(done);
		phoneUtil.sendSMS(mobile, getString(R.string.invite_friend_join, inviteNo), new PhoneUtil.SmsSendBackCall() {
			public void sendSuccess() {
				phoneUtil.unregisterSMSReceiver();
				sentMobiles.add(mobile);
				undelivered.add(mobile);
				reportsDue++;
				sendNext();
			}

			public void sendFail() {
				phoneUtil.unregisterSMSReceiver();
				failedMobiles.add(mobile);
				sendNext();
			}

			/** A report doesn't say which message it is for: it names a number only when that number alone awaits one. */
			public void received() {
				// Worked example: two sent messages make reportsDue 2; the first report leaves 1,
				// the second reaches 0 with two numbers waiting, so no number is named and the
				// list is cleared.
				if (--reportsDue == 0) {
					if (undelivered.size() == 1)
						shortToast(getString(R.string.main_invite_sms_received, undelivered.get(0)));
					undelivered.clear();
				}
			}
		});
	}

	private void afterSending() {
		findViewById(R.id.confirm).setEnabled(true);
		if (!failedMobiles.isEmpty()) {
			longToast(getString(R.string.main_invite_sms_failed, TextUtils.join(",", failedMobiles)));
		}
		// Only numbers that were sent are reported; a batch where every send failed ends with the
		// failure toast alone.
		if (sentMobiles.isEmpty()) {
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobiles", TextUtils.join(",", sentMobiles));
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return inviteSuccess(params);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				// The messages went out whatever the report's outcome.
				showAlertDialog(getString(R.string.main_invite_sms_success, params.get("mobiles")));
				// A refused report adds its message as a toast after the dialog; a null result
				// adds nothing.
				if (result != null && !(Boolean) result.get("success")) {
					shortToast((String) result.get("message"));
				}
			}
		}.execute();
	}
}
