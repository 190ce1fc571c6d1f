/*
 * Collects the pickup time for a ride between a start place and an end place passed in the intent,
 * then hands off to ChoseCarActivity. The meet-me button clears dateAndTimeCalendar so that no
 * time is set. The booking button opens a date picker whose DateSetListener stores the date and
 * opens a time picker, whose TimeSetListener then stores the hour and minute; each listener
 * reopens its picker with a toast when the choice is too early. showRentInfoDialog reads the
 * shared calendar and switches the page to show the time. Its confirm passes the incoming extras
 * plus pickupTime in milliseconds, or 0 when no time is set.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.view.adapter.ListAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MGestureSwitchPageActivity;
import com.obtano.customer.common.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 设置租车时间
 */
public class SetRentTimeActivity extends MGestureSwitchPageActivity {
	// 显示用户设置时间的calendar
	private Calendar dateAndTimeCalendar;
	/**
	 * Start and end places from the intent; only their titles are read, in the confirmation
	 * dialog.
	 */
	private SerializablePoiItem startPoiItem;
	private SerializablePoiItem endPoiItem;
	private Button meetMeButton;
	private Button bookRentTimeButton;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_rent_time);
		// Created here so it exists before any dialog needs it to format the pickup time.
		dateUtil = new DateUtil(this);
		String serviceTime = getIntent().getStringExtra("serviceTime");
		if (serviceTime != null) {
			((TextView) findViewById(R.id.service_time)).setText(serviceTime);
		}
		startPoiItem = (SerializablePoiItem) getIntent().getSerializableExtra(
				"startPoiItem");
		endPoiItem = (SerializablePoiItem) getIntent().getSerializableExtra(
				"endPoiItem");
		meetMeButton = (Button) findViewById(R.id.meet_me);
		meetMeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null calendar stands for no booked time; the dialog and the next activity then
				// get 0.
				dateAndTimeCalendar = null;
				showRentInfoDialog();
			}
		});
		TimePickerDialog.OnTimeSetListener timePickerOnTimeSetListener = new TimeSetListener();
		DatePickerDialog.OnDateSetListener datePickerOnDateSetListener = new DateSetListener(
				timePickerOnTimeSetListener);
		bookRentTimeButton = (Button) findViewById(R.id.order_car_time);
		bookRentTimeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The captured date listener means booking always starts with the date step.
				showDatePickerDialog(datePickerOnDateSetListener);
			}
		});
		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the dialog again for the time already stored, or for none.
				showRentInfoDialog();
			}
		});
		Button resetButton = (Button) findViewById(R.id.cancel);
		resetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the two choice buttons and hides the time summary, undoing
				// switchToSetTimePage.
				dateAndTimeCalendar = null;
				findViewById(R.id.rootLayout).setVisibility(View.GONE);
				meetMeButton.setVisibility(View.VISIBLE);
				bookRentTimeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Relies on DateSetListener having set dateAndTimeCalendar before the time picker opens.
	 */
	private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {// TimePickerDialog
																		// 的实现类

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// 从dateAndTimeCalendar中重新设置一遍date，用来判断日期是否正确
			Calendar tempDateAndTimeCalendar = Calendar.getInstance();
			// Copies the chosen date into a fresh calendar and sets its hour one bookIntervalTime
			// earlier, then requires that moment to still be in the future. For example, with now
			// at 14:30 on the chosen day, 15:10 gives 14:10 and is rejected, while 15:40 gives
			// 14:40 and is accepted. An hour of 0 gives -1, which the lenient Calendar rolls back
			// to 23:00 of the previous day.
			tempDateAndTimeCalendar.set(Calendar.YEAR,
					dateAndTimeCalendar.get(Calendar.YEAR));
			tempDateAndTimeCalendar.set(Calendar.MONTH,
					dateAndTimeCalendar.get(Calendar.MONTH));
			tempDateAndTimeCalendar.set(Calendar.DATE,
					dateAndTimeCalendar.get(Calendar.DATE));
			tempDateAndTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay
					- bookIntervalTime);// 当前时间设置的是比用户选择的时间小bookIntervalTime即1个小时的值
			tempDateAndTimeCalendar.set(Calendar.MINUTE, minute);

			if (Calendar.getInstance().compareTo(tempDateAndTimeCalendar) > 0) {
				// Reopens the time picker with this same listener, keeping the stored date.
				showTimePickerDialog(this);
				Toast.makeText(SetRentTimeActivity.this,
						R.string.book_riding_time_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Only an accepted time is written to the shared calendar.
				dateAndTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				dateAndTimeCalendar.set(Calendar.MINUTE, minute);
				showRentInfoDialog();
			}

		}

	}

	/**
	 * Checks the picked date and chains to the time picker through the listener it holds.
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {// DatePickerDialog
																	// 的实现类

		private TimePickerDialog.OnTimeSetListener timePickerOnTimeSetListener;

		public DateSetListener(
				TimePickerDialog.OnTimeSetListener timePickerOnTimeSetListener) {
			this.timePickerOnTimeSetListener = timePickerOnTimeSetListener;
		}

		@Override
		public void onDateSet(final DatePicker view, final int year,
				final int monthOfYear, final int dayOfMonth) {
			// The chosen date at midnight, compared below against today at midnight, so today
			// passes and only earlier dates fail.
			Calendar tempDateAndTimeCalendar = Calendar.getInstance();
			tempDateAndTimeCalendar.set(Calendar.YEAR, year);
			tempDateAndTimeCalendar.set(Calendar.MONTH, monthOfYear);
			tempDateAndTimeCalendar.set(Calendar.DATE, dayOfMonth);
			tempDateAndTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tempDateAndTimeCalendar.set(Calendar.MINUTE, 0);
			tempDateAndTimeCalendar.set(Calendar.MILLISECOND, 0);
			// Rebuilt from today at midnight, so year, month and date are set here, while hour and
			// minute are set only later in TimeSetListener.
			dateAndTimeCalendar = Calendar.getInstance();
			dateAndTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
			dateAndTimeCalendar.set(Calendar.MINUTE, 0);
			dateAndTimeCalendar.set(Calendar.MILLISECOND, 0);
			if (dateAndTimeCalendar.compareTo(tempDateAndTimeCalendar) > 0) {
				// A past date reopens the date picker with this listener.
				showDatePickerDialog(this);
				Toast.makeText(SetRentTimeActivity.this,
						R.string.book_riding_date_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				dateAndTimeCalendar.set(Calendar.YEAR, year);
				dateAndTimeCalendar.set(Calendar.MONTH, monthOfYear);
				dateAndTimeCalendar.set(Calendar.DATE, dayOfMonth);
				// Moves to the time step with the listener given at construction.
				showTimePickerDialog(timePickerOnTimeSetListener);
			}

		}
	}

	/**
	 * Builds one dialog row with a 20sp title over 14sp content; a null title or content is left
	 * out of the row.
	 */
	private LinearLayout createListViewItem(String title, String content) {
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setTextSize(20f);
		titleTextView.setTextColor(Color.BLACK);

		TextView contentTextView = new TextView(this);
		contentTextView.setText(content);
		contentTextView.setTextSize(14f);
		contentTextView.setTextColor(Color.BLACK);

		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setMinimumHeight(60);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setPadding(12, 0, 12, 0);

		if (title != null) {
			linearLayout.addView(titleTextView);
		}
		if (content != null) {
			linearLayout.addView(contentTextView);
		}
		return linearLayout;
	}

	private void showRentInfoDialog() {
		// A null calendar is formatted from 0 ms.
		String rentTime = dateUtil
				.getDateString(dateAndTimeCalendar == null ? 0
						: dateAndTimeCalendar.getTime().getTime());

		List<LinearLayout> itemViewList = new ArrayList<LinearLayout>();
		itemViewList.add(createListViewItem(getString(R.string.get_on_car_time)
				+ "：", rentTime));
		itemViewList.add(createListViewItem(getString(R.string.start_place)
				+ "：", startPoiItem.getTitle()));
		itemViewList.add(createListViewItem(getString(R.string.end_place)
				+ "： ", endPoiItem.getTitle()));
		ListView listView = new ListView(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ListAdapter(itemViewList));
		// The page switches before the dialog shows, so closing the dialog with the reset button
		// still leaves the summary page visible with this time.
		switchToSetTimePage(rentTime);
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_rent_info)
				.setIcon(R.drawable.ic_menu_more)
				.setView(listView)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(
										SetRentTimeActivity.this,
										ChoseCarActivity.class);
								// Copies every extra this screen received, including the places
								// and serviceTime, before pickupTime is added.
								intent.putExtras(getIntent());
								intent.putExtra(
										"pickupTime",
										dateAndTimeCalendar == null ? 0
												: dateAndTimeCalendar.getTime()
														.getTime());
								startActivity(intent);
							}
						}).setNegativeButton(R.string.reset, null)
				.setCancelable(false).show();
	}

	private void switchToSetTimePage(String rentTime) {
		meetMeButton.setVisibility(View.GONE);
		bookRentTimeButton.setVisibility(View.GONE);
		((TextView) findViewById(R.id.time)).setText(rentTime);
		findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
	}

	private void showTimePickerDialog(
			TimePickerDialog.OnTimeSetListener timePickerOnTimeSetListener) {

		// A local calendar set to now plus bookIntervalTime hours gives the picker's starting
		// time. Past hour 23 the lenient Calendar rolls into the next day, so 23:20 opens the
		// picker at 00:20.
		Calendar dateAndTimeCalendar = Calendar.getInstance();
		dateAndTimeCalendar.set(Calendar.HOUR_OF_DAY,
				dateAndTimeCalendar.get(Calendar.HOUR_OF_DAY) + bookIntervalTime);

		new TimePickerDialog(SetRentTimeActivity.this,
				timePickerOnTimeSetListener,
				dateAndTimeCalendar.get(Calendar.HOUR_OF_DAY),
				dateAndTimeCalendar.get(Calendar.MINUTE), true).show();
	}

	private void showDatePickerDialog(
			DatePickerDialog.OnDateSetListener datePickerOnDateSetListener) {

		// The picker starts at today's date.
		Calendar dateAndTimeCalendar = Calendar.getInstance();
		new DatePickerDialog(SetRentTimeActivity.this,
				datePickerOnDateSetListener,
				dateAndTimeCalendar.get(Calendar.YEAR),
				dateAndTimeCalendar.get(Calendar.MONTH),
				dateAndTimeCalendar.get(Calendar.DATE)).show();

	}

	/**
	 * Minimum lead, in hours, between now and a booked pickup time; it sets the picker's starting
	 * value and the check in TimeSetListener.
	 */
	private int bookIntervalTime = 1;
	private DateUtil dateUtil;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
