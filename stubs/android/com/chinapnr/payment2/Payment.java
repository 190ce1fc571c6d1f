// Stand-in for the payment plug-in's Activity: there is no real payment here, so it answers unpaid (11), except for the one
// payment after a test's call to payNextForTest(), which it answers paid (10).
package com.chinapnr.payment2;

import android.app.Activity;
import android.os.Bundle;

public class Payment extends Activity {
	public static final int RESULT_PAID = 10;
	public static final int RESULT_UNPAID = 11;
	private static boolean payNext;

	/** For tests only: the next payment succeeds. */
	public static void payNextForTest() {
		payNext = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(payNext ? RESULT_PAID : RESULT_UNPAID);
		payNext = false;
		finish();
	}
}
