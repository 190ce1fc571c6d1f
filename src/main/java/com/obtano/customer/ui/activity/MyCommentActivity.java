/*
 * Lets the customer rate an order on three five-star rows (total, driver, car), add a text
 * comment, and submit both. Each star button carries an Integer tag whose tens digit picks the row
 * and whose units digit is the star number. onClick routes a tap by tag range to that row's
 * handler, which stores the rating and repaints the row through showStar. The three rating fields
 * start at 5 in initContent and are read when rightButtonClicked sends them. After a successful
 * submission, or on back, the shouldGoComment extra decides whether DistributorActivity is
 * restarted before this screen closes.
 */
package com.obtano.customer.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCommentActivity extends NavigationActivity implements View.OnClickListener{
	private static final String Tag = "MyCommentActivity";
	/**
	 * One list per row, each holding its five star buttons in order from star 1 to star 5;
	 * showStar walks a list to repaint that row.
	 */
	private List<Button> totalButtonList;
	private List<Button> driverButtonList;
	private List<Button> carButtonList;
	/**
	 * Current rating per row, from 1 to 5; it is sent as a string on submission.
	 */
	private Integer totalRate;
	private Integer driverRate;
	private Integer carRate;
	private ClearanceEditText commentEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_order_comment);
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);

		// Must come after setContentView, because it looks up the star buttons and comment field
		// in that layout.
		initContent();
	}

	private void initContent() {
		// Each row defaults to five stars, so submitting without touching a row sends 5 for it.
		totalRate = 5;
		driverRate = 5;
		carRate = 5;

		// Total rating star
		totalButtonList = new ArrayList<>();

		Button totalButton1 = (Button)findViewById(R.id.total_button_1);
		totalButton1.setOnClickListener(this);
		// Total row tags are 10 plus the star number (11 to 15); onClick and checkTotalButton rely
		// on this range.
		totalButton1.setTag(11);
		totalButtonList.add(totalButton1);

		Button totalButton2 = (Button)findViewById(R.id.total_button_2);
		totalButton2.setOnClickListener(this);
		totalButton2.setTag(12);
		totalButtonList.add(totalButton2);

		Button totalButton3 = (Button)findViewById(R.id.total_button_3);
		totalButton3.setOnClickListener(this);
		totalButton3.setTag(13);
		totalButtonList.add(totalButton3);

		Button totalButton4 = (Button)findViewById(R.id.total_button_4);
		totalButton4.setOnClickListener(this);
		totalButton4.setTag(14);
		totalButtonList.add(totalButton4);

		Button totalButton5 = (Button)findViewById(R.id.total_button_5);
		totalButton5.setOnClickListener(this);
		totalButton5.setTag(15);
		totalButtonList.add(totalButton5);

		// Driver rating star
		driverButtonList = new ArrayList<>();

		Button driverButton1 = (Button)findViewById(R.id.driver_button_1);
		driverButton1.setOnClickListener(this);
		// Driver row tags are 20 plus the star number (21 to 25).
		driverButton1.setTag(21);
		driverButtonList.add(driverButton1);

		Button driverButton2 = (Button)findViewById(R.id.driver_button_2);
		driverButton2.setOnClickListener(this);
		driverButton2.setTag(22);
		driverButtonList.add(driverButton2);

		Button driverButton3 = (Button)findViewById(R.id.driver_button_3);
		driverButton3.setOnClickListener(this);
		driverButton3.setTag(23);
		driverButtonList.add(driverButton3);

		Button driverButton4 = (Button)findViewById(R.id.driver_button_4);
		driverButton4.setOnClickListener(this);
		driverButton4.setTag(24);
		driverButtonList.add(driverButton4);

		Button driverButton5 = (Button)findViewById(R.id.driver_button_5);
		driverButton5.setOnClickListener(this);
		driverButton5.setTag(25);
		driverButtonList.add(driverButton5);

		// Car rating star
		carButtonList = new ArrayList<>();

		Button carButton1 = (Button)findViewById(R.id.car_button_1);
		carButton1.setOnClickListener(this);
		// Car row tags are 30 plus the star number (31 to 35).
		carButton1.setTag(31);
		carButtonList.add(carButton1);

		Button carButton2 = (Button)findViewById(R.id.car_button_2);
		carButton2.setOnClickListener(this);
		carButton2.setTag(32);
		carButtonList.add(carButton2);

		Button carButton3 = (Button)findViewById(R.id.car_button_3);
		carButton3.setOnClickListener(this);
		carButton3.setTag(33);
		carButtonList.add(carButton3);

		Button carButton4 = (Button)findViewById(R.id.car_button_4);
		carButton4.setOnClickListener(this);
		carButton4.setTag(34);
		carButtonList.add(carButton4);

		Button carButton5 = (Button)findViewById(R.id.car_button_5);
		carButton5.setOnClickListener(this);
		carButton5.setTag(35);
		carButtonList.add(carButton5);

		commentEditText = (ClearanceEditText)findViewById(R.id.comment);
	}

	/**
	 * Rating star button click event
	 * @param v The clicked rating star button
	 */
	public void onClick(View v) {
		// Every view wired to this listener is a star button with an Integer tag. For example, tag
		// 23 falls in 21 to 25, so it goes to the driver handler.
		Integer tag = (Integer)v.getTag();

		if (tag >= 11 && tag <= 15) {
			checkTotalButton((Button)v);
			return;
		}

		if (tag >= 21 && tag <= 25) {
			checkDriverButton((Button) v);
			return;
		}

		if (tag >= 31 && tag <= 35) {
			checkCarButton((Button) v);
			return;
		}
	}

	/**
	 * Check total rating star button click
	 * @param button Total rating star button
	 */
	private void checkTotalButton(Button button) {
		// Subtracting the row offset turns the tag into the rating, so tag 13 gives 3. A tap on
		// the star already selected changes nothing and causes no repaint.
		int tagRate = (Integer)button.getTag()-10;

		if (totalRate != tagRate) {
			totalRate = tagRate;
			showStar(totalRate, totalButtonList, 10);
		}
	}

	/**
	 * Check driver rating star button click
	 * @param button driver rating star button
	 */
	private void checkDriverButton(Button button) {
		// Same as the total row with offset 20; tag 24 gives a driverRate of 4.
		int tagRate = (Integer)button.getTag()-20;

		if (driverRate != tagRate) {
			driverRate = tagRate;
			showStar(driverRate, driverButtonList, 20);
		}
	}

	/**
	 * Check car rating star button click
	 * @param button car rating star button
	 */
	private void checkCarButton(Button button) {
		// Same as the total row with offset 30; tag 31 gives a carRate of 1.
		int tagRate = (Integer)button.getTag()-30;

		if (carRate != tagRate) {
			carRate = tagRate;
			showStar(carRate, carButtonList, 30);
		}
	}

	/**
	 * Display star selections
	 * @param rate rating
	 * @param buttonList The button list
	 * @param diff The difference
	 */
	private void showStar(int rate, List<Button> buttonList, int diff) {
		for (Button button : buttonList) {
			// A star is drawn as selected when its number (tag minus diff) is at most the rating.
			// With rate 3 and diff 20, tags 21 to 23 get the pressed image and tags 24 and 25 get
			// the normal one.
			if (rate >= (Integer)button.getTag()-diff) {
				button.setBackgroundResource(R.drawable.btn_rating_star_off_pressed);
			} else {
				button.setBackgroundResource(R.drawable.btn_rating_star_off_normal);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// When the launching intent has shouldGoComment set, DistributorActivity is started with
		// CLEAR_TOP before the normal back handling. The extra is removed first, so a later check
		// on the same intent sees false.
		boolean shouldGoComment = intent.getBooleanExtra("shouldGoComment", false);

		if (shouldGoComment) {
			intent.removeExtra("shouldGoComment");

			startActivity(new Intent(this, DistributorActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}

		// Runs in both cases, so back always closes this screen.
		super.onBackPressed();
	}

	/**
	 * Submits the rating when the right navigation button is clicked
	 */
	protected void rightButtonClicked(){
		// The dialog is modal and cannot be cancelled; the post-execute callback dismisses it
		// whatever the outcome.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, false);

		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				// The values are read when the background task runs. The ratings go as decimal
				// strings such as "4", and orderNo is null if the launching intent has no such
				// extra.
				Map<String, String> params = new HashMap<>();
				params.put("orderNo", getIntent().getStringExtra("orderNo"));
				params.put("rate", totalRate.toString());
				params.put("driverRate", driverRate.toString());
				params.put("carRate", carRate.toString());
				params.put("comment", commentEditText.getText().toString());
				return rateDriver(params);
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();

				// A null result is treated as a failed request.
				if (result == null) {
					longToast(R.string.request_fail);
					return;
				}

				String statusCode = (String) result.get("statusCode");
				Object statusMessage = result.get("statusMessage");
				String statusMsg = statusMessage != null ? statusMessage.toString() : null;


				// Only status code 0000 counts as success. Any other code shows the server's
				// statusMessage, or the generic failure text when none was sent.
				if (!"0000".equals(statusCode)) {
					statusMsg = statusMsg == null ? getContext()
							.getString(R.string.request_fail) : statusMsg;
					longToast(statusMsg);
					return;
				}

				// The success dialog cannot be dismissed without pressing confirm, so the exit
				// path below always runs.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
					.setIcon(R.drawable.alert)
					.setTitle(R.string.main_alert_title)
					.setMessage(R.string.main_comment_success)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							Intent intent = getIntent();
							boolean shouldGoComment = intent.getBooleanExtra("shouldGoComment", false);

							// Either DistributorActivity is restarted, as in onBackPressed, or
							// didComment=true is handed back to the caller with RESULT_OK. In both
							// cases this activity then finishes.
							if (shouldGoComment) {
								intent.removeExtra("shouldGoComment");

								startActivity(new Intent(getContext(), DistributorActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
							} else {
								intent.putExtra("didComment", true);
								setResult(RESULT_OK, intent);
							}

							finish();
						}
					}).setCancelable(false);
				alertDialog.show();
			}
		}.execute();
	}
}
