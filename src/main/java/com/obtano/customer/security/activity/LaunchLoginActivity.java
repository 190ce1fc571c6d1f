/*
 * Starts DistributorActivity from startLogin with an explicit intent carrying no extras, and this
 * activity stays open underneath.
 */
package com.obtano.customer.security.activity;

import android.content.Intent;

import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.NavigationActivity;

public class LaunchLoginActivity extends NavigationActivity {
	protected void startLogin() {
		Intent intent = new Intent(this, DistributorActivity.class);
		startActivity(intent);
	}
}
