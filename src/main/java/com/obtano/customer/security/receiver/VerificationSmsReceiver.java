/*
 * Checks each SMS passed in by SmsReceiver. When the body contains the gateway text, it shows the
 * message in a toast and writes it into the given text view.
 */
package com.obtano.customer.security.receiver;

import ac.mm.android.util.receiver.SmsReceiver;

import android.content.Context;
import android.telephony.SmsMessage;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;

public class VerificationSmsReceiver extends SmsReceiver {
	
	private TextView verificationCodeText;
	
	private Context context;
	
	public VerificationSmsReceiver(Context context, TextView verificationCodeText) {
		this.context = context;
		this.verificationCodeText = verificationCodeText;
	}
	
	@Override
	public void handleSmsMessage(SmsMessage smsMessage) {
		String sms = smsMessage.getDisplayMessageBody();
		if(smsMessage.getDisplayMessageBody().contains(context.getString(R.string.sms_gateway))) {
			Toast.makeText(context, context.getString(R.string.verification_code_hint) + ": " + sms, Toast.LENGTH_LONG).show();
			// The toast uses the display body while the field gets the raw message body, each
			// prefixed with its own label string.
			verificationCodeText.setText(context.getString(R.string.sms_verification_code) + ": " + smsMessage.getMessageBody());
		}
	}
}
