/*
 * A year/month/day wheel picker built on ScrollCalendarPicker. The year wheel lists eleven years,
 * starting from the year held in curYear. Each wheel index maps to a calendar field: the year
 * index is an offset from curYear, the month index equals Calendar.MONTH, and the day index is the
 * day of month minus one. updateDays rebuilds the day wheel for the month of a given calendar each
 * time the hooks convert between wheels and calendars, so the day wheel matches the month once the
 * wheels settle.
 */
package com.obtano.customer.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtano.customer.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 滚动日期拾取器。 需要UI布局：R.layout.scroll_date_picker
 */
public class ScrollDatePicker extends ScrollCalendarPicker{
	
	/**
	 * 滚动年的滚轴
	 */
	private WheelView year ;
	/**
	 * 滚动月的滚轴
	 */
	private WheelView month ;
	/**
	 * 滚动天的滚轴
	 */
	private WheelView day ;
	/**
	 * The year of the year wheel's first label; year indexes are offsets from it
	 */
	private int curYear ;
	
	/**
	 * Only the three-argument base constructor inflates the layout, so this constructor leaves all
	 * the wheels null.
	 */
	public ScrollDatePicker(Context context) {
		super(context);
	}

	public ScrollDatePicker(Context context, AttributeSet attrs) {
		super(context,attrs,R.layout.scroll_date_picker) ;
		
		year = (WheelView)findViewById(R.id.date_picker_year);
		curYear = pickerCalendar.get(Calendar.YEAR);
		// Labels run from curYear to curYear + 10 inclusive, for example Y to Y+10, which gives
		// eleven entries.
		DateNumericAdapter yearAdapter = new DateNumericAdapter(getContext(), curYear, curYear + 10,DateNumericAdapter.YEAR_ADAPTER);
		yearAdapter.setItemResource(R.layout.wheel_text_item);
        yearAdapter.setItemTextResource(R.id.text);
		year.setViewAdapter(yearAdapter);
		year.setCyclic(false);

		month = (WheelView) findViewById(R.id.date_picker_month);
		int curMonth = pickerCalendar.get(Calendar.MONTH);
		// Labels run from 1 to 12 while indexes run from 0 to 11, the same numbering as
		// Calendar.MONTH, so the month field passes straight through.
		NumericWheelAdapter monthAdapter = new DateNumericAdapter(getContext(), 1, 12,DateNumericAdapter.MONTH_ADAPTER);
		monthAdapter.setItemResource(R.layout.wheel_text_item);
        monthAdapter.setItemTextResource(R.id.text);
		month.setViewAdapter(monthAdapter);
		month.setCyclic(false);

		day = (WheelView) findViewById(R.id.date_picker_day);
		// The length starts from the current month, e.g. 30 for a 30-day month; updateDays
		// changes it whenever the wheels move to another month.
		int curDay = pickerCalendar.get(Calendar.DAY_OF_MONTH);
		updateDays(pickerCalendar);
		day.setCyclic(false);
		
		// The values are boxed as Integer, and initCurrentItems casts them back using the same
		// keys.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("curYear", curYear) ;
		params.put("curMonth", curMonth) ;
		params.put("curDay", curDay) ;
		afterInit(params) ;
	}

	@Override
	public Calendar getPickerCalendar() {
		return pickerCalendar;
	}

	@Override
	public void setMinMillis(long minMillis) {
		this.minMillis = minMillis;
	}

	@Override
	public void setMaxMillis(long maxMillis) {
		this.maxMillis = maxMillis;
	}

	@Override
	public void setTimePickerListener(TimePickerListener timePickerListener) {
		this.timePickerListener = timePickerListener;
	}

	@Override
	protected void initCurrentItems(Map<String, Object> params) {
		int curYear = (Integer) params.get("curYear");
		// Here the pickerCalendar year and curYear are the same year, so the year wheel starts at
		// index 0.
		year.setCurrentItem(pickerCalendar.get(Calendar.YEAR) - curYear);

		int curMonth = (Integer) params.get("curMonth");
		month.setCurrentItem(curMonth);

		int curDay = (Integer) params.get("curDay");
		// Day labels start at 1, so the day of month becomes a zero-based index.
		day.setCurrentItem(curDay - 1);
	}

	@Override
	protected void configClickedListener(OnWheelClickedListener click) {
		year.addClickingListener(click);
		month.addClickingListener(click);
		day.addClickingListener(click);
	}

	@Override
	protected void configScrollingListener(OnWheelScrollListener scrollListener) {
		year.addScrollingListener(scrollListener);
		month.addScrollingListener(scrollListener);
		day.addScrollingListener(scrollListener);
	}

	@Override
	protected Calendar buildTempCalendar(Calendar minCalendar) {
		Calendar tempCalendar = Calendar.getInstance();
		// The year index is read as an offset from the first label's year. Unset fields keep the
		// current time of day; the day wheel is first fitted to the month shown.
		tempCalendar.set(Calendar.YEAR , year.getCurrentItem() + curYear);
		tempCalendar.set(Calendar.MONTH, month.getCurrentItem());
		// Setting the day to 1 first keeps a lenient calendar from rolling into the next month.
		// For example, day 31 with February selected would otherwise resolve into March and size
		// the day wheel for March.
		tempCalendar.set(Calendar.DATE, 1);
		updateDays(tempCalendar);
		// The day index is read after updateDays, so it is already limited to the last day of the
		// month.
		tempCalendar.set(Calendar.DATE, day.getCurrentItem() + 1);
		return tempCalendar;
	}

	@Override
	protected void scroll2Head(Calendar minCalendar) {
		// The wheels are set in the order year, month, days, so updateDays sizes the day wheel for
		// the bound's month before the day index is set.
		year.setCurrentItem(minCalendar.get(Calendar.YEAR) - curYear);
		month.setCurrentItem(minCalendar.get(Calendar.MONTH));
		updateDays(minCalendar);
		day.setCurrentItem(minCalendar.get(Calendar.DATE) - 1);
	}

	@Override
	protected void scroll2Tail(Calendar minCalendar, Calendar maxCalendar) {
		year.setCurrentItem(maxCalendar.get(Calendar.YEAR) - curYear);
		month.setCurrentItem(maxCalendar.get(Calendar.MONTH));
		updateDays(maxCalendar);
		day.setCurrentItem(maxCalendar.get(Calendar.DATE) - 1);
	}

	@Override
	protected void updatePickerCalendar(Calendar minCalendar) {
		// This is called after any snap, so the wheels already hold an in-range value.
		pickerCalendar.set(Calendar.YEAR, year.getCurrentItem() + curYear);
		pickerCalendar.set(Calendar.MONTH, month.getCurrentItem());
		pickerCalendar.set(Calendar.DATE, day.getCurrentItem() + 1);
	}

	@Override
	protected void setCurrentItems() {
		Calendar minCalendar = Calendar.getInstance();
		minCalendar.setTimeInMillis(minMillis);
		// The index is relative to the first label's year, e.g. a first year of Y and a picked year
		// of Y+2 give 2.
		year.setCurrentItem(pickerCalendar.get(Calendar.YEAR) - curYear);
		month.setCurrentItem(pickerCalendar.get(Calendar.MONTH));
		updateDays(pickerCalendar);
		day.setCurrentItem(pickerCalendar.get(Calendar.DATE) - 1);
	}
	
	/**
	 * Gives the day wheel the days of the calendar's month, keeping the picked day where it fits.
	 */
	private void updateDays(Calendar calendar) {
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The picked index is kept if it fits, otherwise it moves to the last day. For example,
		// index 30 (day 31) in a 30-day month becomes index 29 (day 30).
		int curDay = Math.min(day.getCurrentItem(), maxDays - 1);
		// A new adapter is made on each call, since the label range depends on the length of the
		// month.
		DateNumericAdapter dayAdapter = new DateNumericAdapter(getContext(), 1, maxDays,DateNumericAdapter.DAY_ADAPTER);
		dayAdapter.setItemResource(R.layout.wheel_text_item);
		dayAdapter.setItemTextResource(R.id.text);
		day.setViewAdapter(dayAdapter);
		day.setCurrentItem(curDay);
	}

	public WheelView getYear() {
		return year;
	}

	public WheelView getMonth() {
		return month;
	}

	public WheelView getDay() {
		return day;
	}

	/**
	 * A numeric wheel adapter that appends a year, month or day unit character to each label,
	 * chosen by adapterType.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter{
		public static final int YEAR_ADAPTER = 1 ;
		public static final int MONTH_ADAPTER = 2 ;
		public static final int DAY_ADAPTER = 3 ;
		
		int adapterType ;
		
		public DateNumericAdapter(Context context, int minValue, int maxValue,int adapterType) {
			super(context, minValue, maxValue);
			this.adapterType = adapterType ;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The base adapter supplies the number text. Items with a type other than the three
			// constants are returned unchanged.
			TextView view = (TextView) super.getItem(index, cachedView, parent);
			if (adapterType == YEAR_ADAPTER) {
				view.setText(view.getText() + "年") ;
			} else if (adapterType == MONTH_ADAPTER) {
				view.setText(view.getText() + "月") ;
			} else if (adapterType == DAY_ADAPTER) {
				view.setText(view.getText() + "日") ;
			}
			return view ;
		}
	}
}
