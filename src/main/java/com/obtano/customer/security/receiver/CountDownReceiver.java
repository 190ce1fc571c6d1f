/*
 * Receives count down broadcasts from CountDownService and writes the remaining seconds onto the
 * code button, restoring its label when the count reaches zero.
 */
package com.obtano.customer.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.security.service.CountDownService;

public class CountDownReceiver extends BroadcastReceiver {
	
	private Button getSmsCodeButton;
	
	public CountDownReceiver(Button getSmsCodeButton){
		this.getSmsCodeButton = getSmsCodeButton;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(CountDownService.class.getName())){
			int countDown = intent.getIntExtra("countDown", 0);
			// Seconds are zero-padded to two digits, so 7 shows as 07 and 42 as 42; a missing
			// extra reads as 0, which restores the label.
			getSmsCodeButton.setText(countDown < 10 ? ("0" + countDown) : ("" + countDown));
			if(countDown == 0) {
				getSmsCodeButton.setText(R.string.get_sms_code);
			}
		}
	}
}
