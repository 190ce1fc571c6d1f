/*
 * Lets the user pick a pickup time inside an allowed window and returns it to the caller. onCreate
 * sets up the layout and top bar, then initContent reads the intent extras, works out the earliest
 * and latest allowed times, seeds the picker and registers its listener. The time is displayed
 * only after that, because displayPickupTime reads pickupTime. The listener keeps pickupTime
 * current, and the right top-bar button returns it as the result.
 */
package com.obtano.customer.trans.search;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ScrollDateTimePicker;
import com.obtano.customer.common.view.TimePickerListener;

import java.util.Calendar;

public class SetupRidingTimeActivity extends NavigationActivity {
	public static String Tag = SetupRidingTimeActivity.class.getSimpleName();

	/**
	 * Seconds from now before the earliest allowed pickup; getUsablePickupTime reads it, so it
	 * must be set before that call.
	 */
	protected int advanceInterval;//提前叫车时间
	protected long pickupTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentViewResource());

		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right,
				R.drawable.bar_button);

		initContent();
		displayPickupTime();
	}
	@Override
	protected void rightButtonClicked() {
		setResult(RESULT_OK, getResultIntent());
		finish();
	}

	protected void initContent() {
		// The default is 7200 s; adding the 300 s buffer makes the window start 7500 s, that is 2
		// h 5 min, from now.
		advanceInterval = (getIntent().getIntExtra("advanceInterval", 2 * 60 * 60))+5*60;//加5分钟作为缓冲时间
		long minMillis = getUsablePickupTime();
		pickupTime = getIntent().getLongExtra("pickupTime", 0);
		// A missing or past pickupTime extra (default 0) is raised to the earliest allowed time.
		pickupTime = minMillis > pickupTime ? minMillis : pickupTime;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(minMillis);
		calendar.add(Calendar.DAY_OF_YEAR, 7);//后推7天
		// The latest time is 23:59 on the seventh day after the earliest one; an earliest time of
		// 10:00 on the 3rd gives a limit of 23:59 on the 10th.
		Calendar maxCalendar = DateUtil.parseForCalendar(
				DateUtil.getDateStr(calendar.getTimeInMillis(), "yyyyMMdd") + "2359", "yyyyMMddHHmm");
		long maxMillis = maxCalendar.getTimeInMillis();

		String serviceTime = getIntent().getStringExtra("serviceTime");
		if (serviceTime != null){
			((TextView)findViewById(R.id.setup_riding_service_time)).setText(serviceTime);
		}

		final ScrollDateTimePicker dateTimePicker = (ScrollDateTimePicker) findViewById(R.id.riding_time_picker);
		dateTimePicker.setMinMillis(minMillis);
		dateTimePicker.setMaxMillis(maxMillis);
		dateTimePicker.setPresentTime(pickupTime);
		dateTimePicker.setTimePickerListener(new TimePickerListener() {
			@Override
			public void onTimeChanged() {
				pickupTime = dateTimePicker.getPickerCalendar().getTimeInMillis();
				Log.d(Tag, "ridingtime=" + DateUtil.getDateStr(pickupTime, "yyyy年MM月dd日HH时mm分"));
				displayPickupTime();
			}
		});
	}

	protected int getContentViewResource() {
		return R.layout.setup_riding_time;
	}

	protected void displayPickupTime() {
		TextView pickupTimeTextView = (TextView)findViewById(R.id.setup_riding_pickup_time);
		String pickupTimeStr = getString(R.string.main_pickup_time_colon) + DateUtil.getDateStr(pickupTime, "yyyy年MM月dd日HH时mm分");
		pickupTimeTextView.setText(pickupTimeStr);
	}

	protected long getUsablePickupTime(){

		Calendar startTime = Calendar.getInstance();
		startTime.add(Calendar.SECOND, advanceInterval);

		return startTime.getTimeInMillis();
	}

	protected Intent getResultIntent() {
		// Returns the launching intent itself with pickupTime replaced, so its other extras also
		// go back to the caller.
		return getIntent().putExtra("pickupTime", pickupTime);
	}
}
