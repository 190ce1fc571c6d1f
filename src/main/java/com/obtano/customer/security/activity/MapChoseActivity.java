/*
 * Shows a chooser built entirely in code: a full-screen vertical LinearLayout holding two
 * full-width buttons labelled Map ABC and Google Map. Both buttons start the same
 * RentCarWithSydeDexActivity with no extras, so which one is pressed does not change what opens.
 * This activity stays in the back stack.
 */
package com.obtano.customer.security.activity;

import ac.mm.android.activity.GestureSwitchPageActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtano.customer.trans.activity.RentCarWithSydeDexActivity;

public class MapChoseActivity extends GestureSwitchPageActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No XML layout is used; the views are created here and set as the content only after both
		// buttons are added.
		LinearLayout viewGroup = new LinearLayout(this);
		viewGroup.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		viewGroup.setOrientation(LinearLayout.VERTICAL);
		Button mapAbcButton = new Button(this);
		mapAbcButton.setText("Map ABC");
		mapAbcButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mapAbcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MapChoseActivity.this,RentCarWithSydeDexActivity.class);
				startActivity(intent);
			}
		});
		// Its listener is the same as the Map ABC button's, and nothing in the intent records
		// which button was pressed.
		Button googleMapButton = new Button(this);
		googleMapButton.setText("Google Map");
		googleMapButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		googleMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MapChoseActivity.this,RentCarWithSydeDexActivity.class);
				startActivity(intent);
			}
		});
		viewGroup.addView(mapAbcButton);
		viewGroup.addView(googleMapButton);
		setContentView(viewGroup);
	}
}
