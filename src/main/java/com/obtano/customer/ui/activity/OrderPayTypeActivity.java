/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package com.obtano.customer.ui.activity;

import android.app.Activity;

public class OrderPayTypeActivity extends Activity {
}
