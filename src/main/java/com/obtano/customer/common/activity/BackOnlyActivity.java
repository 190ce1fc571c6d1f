/*
 * Navigation activity whose header uses fixed layout ids and drawables, and whose left button
 * simply closes the screen.
 */
package com.obtano.customer.common.activity;

import android.os.Bundle;

import com.obtano.customer.R;

public class BackOnlyActivity extends NavigationActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void leftButtonClicked() {
		// Finishes only this activity and does not return to home.
		finish();
	}

	protected void initNavTopBar(int titleId){
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.nav_right);
		// Runs after the header views are bound, so the title view lookup has already been done.
		getTitleView().setText(titleId);
	}
}
