/*
 * Lets the user pick a pickup time inside a product's service window, bounded by the beginTime and
 * endTime passed in the intent. Each change to the date-time picker is stored in pickupTime.
 */
package com.obtano.customer.trans.search;

import android.util.Log;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ScrollDateTimePicker;
import com.obtano.customer.common.view.TimePickerListener;

import java.util.Calendar;

public class ProductFlightInfoActivity extends SetupFlightInfoActivity {
	public static String Tag = ProductFlightInfoActivity.class.getSimpleName();
	private long beginTime;
	private long endTime;
	
	@Override
	protected void initContent(){
		beginTime = getIntent().getLongExtra("beginTime", 0);
		endTime = getIntent().getLongExtra("endTime", 0);
		
		// The earliest allowed time, which is beginTime here. An incoming pickupTime below it is
		// raised to it, so a missing extra (0) becomes beginTime.
		long minMillis = getUsablePickupTime();
		pickupTime = getIntent().getLongExtra("pickupTime", 0);
		pickupTime = minMillis>pickupTime?minMillis:pickupTime;
		
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minMillis);
        long maxMillis = endTime;
        
        //显示可选的时间范围
        String serviceTime = getString(R.string.main_pickup_time_range, DateUtil.getDateStr(beginTime, "yyyy-MM-dd HH:mm"), DateUtil.getDateStr(endTime, "yyyy-MM-dd HH:mm"));
        ((TextView)findViewById(R.id.setup_riding_service_time)).setText(serviceTime);
		
		final ScrollDateTimePicker dateTimePicker = (ScrollDateTimePicker) findViewById(R.id.riding_time_picker);
		dateTimePicker.setMinMillis(minMillis);
		dateTimePicker.setMaxMillis(maxMillis);
		dateTimePicker.setPresentTime(pickupTime);
		dateTimePicker.setTimePickerListener(new TimePickerListener() {
			@Override
			public void onTimeChanged() {
				// Each change in the picker overwrites pickupTime.
				pickupTime = dateTimePicker.getPickerCalendar().getTimeInMillis();
				displayPickupTime();
			}
		});
	}
	
	/**
	 * Lower bound used both for the picker and for the clamp in initContent.
	 */
	protected long getUsablePickupTime() {
		return beginTime;
	}

	@Override
	protected int getContentViewResource() {
		return R.layout.product_flight_info;
	}

	@Override
	protected void displayPickupTime() {
		// Only logs the time. Nothing on screen is updated here.
		Log.d(Tag, "pickupTime:" + DateUtil.getDateStr(pickupTime, "yyyy-MM-dd HH:mm"));
	}

}
