/*
 * Turns the broadcast's raw PDUs into SmsMessage objects and hands them to subclasses one at a
 * time.
 */
package ac.mm.android.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Receives SMS_RECEIVED broadcasts and hands each message in the "pdus" extra to handleSmsMessage.
 */
public abstract class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		// The format tells createFromPdu which encoding the PDUs use.
		String format = bundle.getString("format");
		// A long message split into parts arrives as several PDUs, so handleSmsMessage runs once
		// per part.
		for (Object pdu : pdus) {
			handleSmsMessage(SmsMessage.createFromPdu((byte[]) pdu, format));
		}
	}

	public abstract void handleSmsMessage(SmsMessage smsMessage);

}
