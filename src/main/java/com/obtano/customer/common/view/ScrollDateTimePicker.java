/*
 * Shows a four-wheel picker for day, hour (1 to 12), minute and 上午/下午 over a range of days that
 * starts at the inherited minMillis, and keeps the inherited pickerCalendar in step with it. The
 * overridden hooks split the work: the constructor builds the wheels, the config methods attach
 * listeners, buildTempCalendar and updatePickerCalendar read wheel positions into a Calendar, and
 * setCurrentItems, scroll2Head and scroll2Tail push a Calendar back onto the wheels. The day
 * wheel's index counts days after the minimum date, and the hour wheel's index is the hour minus
 * one. DayArrayAdapter reads and writes the outer minMillis and maxMillis to size the day wheel.
 */
package com.obtano.customer.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ScrollDateTimePicker extends ScrollCalendarPicker {
	public static String Tag="ScrollDateTimePicker";
	
	private WheelView day;
	private WheelView hours;
	private WheelView mins;
	private WheelView ampm;

	
	public ScrollDateTimePicker(Context context) {
		super(context);
	};

	public ScrollDateTimePicker(Context context, AttributeSet attrs) {
		// Inflates the given layout through the superclass, then wires each wheel; afterInit is
		// called only after all four wheels have adapters.
		super(context, attrs,R.layout.scroll_date_time_picker);
		// 日
		day = (WheelView) findViewById(R.id.time_picker_day); 
		// The day adapter is built from the current pickerCalendar, and its constructor resets the
		// outer minMillis and maxMillis to that instant with a zero-day span.
		day.setViewAdapter(new DayArrayAdapter(getContext(),pickerCalendar));

		// 时
		hours = (WheelView) findViewById(R.id.time_picker_hour);
		// Hour items show 1 to 12, so item index i stands for hour i+1; the cyclic setting lets 12
		// wrap round to 1.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getContext(),1, 12,"%02d");
		hourAdapter.setItemResource(R.layout.wheel_text_item);
		hourAdapter.setItemTextResource(R.id.text);
		hours.setViewAdapter(hourAdapter);
		hours.setCyclic(true);

		// 分
		mins = (WheelView) findViewById(R.id.time_picker_mins);
		NumericWheelAdapter minsAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
		minsAdapter.setItemResource(R.layout.wheel_text_item);
		minsAdapter.setItemTextResource(R.id.text);
		mins.setViewAdapter(minsAdapter);
		mins.setCyclic(true);
            
		// 上午/下午
		ampm=(WheelView) findViewById(R.id.time_picker_ampm);
		// Index 0 is 上午 and 1 is 下午, matching Calendar.AM and Calendar.PM, so the index is passed
		// to AM_PM directly.
		ArrayWheelAdapter<String> ampmAdapter=new ArrayWheelAdapter<String>(getContext(), new String[]{"上午","下午"});
		ampmAdapter.setItemResource(R.layout.wheel_text_item);
		ampmAdapter.setItemTextResource(R.id.text);
		ampm.setViewAdapter(ampmAdapter);
		
		afterInit(null);
	}
	
	@Override 
    protected void initCurrentItems(Map<String, Object> params){
		// params is ignored: the picker is reset to the current time before the wheels are
		// positioned.
		pickerCalendar=Calendar.getInstance(Locale.CHINA);
		setCurrentItems();
    }
	
	@Override
   protected void configClickedListener(OnWheelClickedListener click){
    	day.addClickingListener(click);
    	mins.addClickingListener(click);
    	ampm.addClickingListener(click);
    	
    	// The hour wheel gets its own listener instead of click, so taps on it do not reach the
    	// shared listener.
    	hours.addClickingListener(new OnWheelClickedListener() {
			
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// 在11点和12点之间切换时，同时切换上午/下午
				if(ampm.getCurrentItem()==0){
					// Indices 10 and 11 show 11 and 12, and crossing between them flips the half
					// of the day; e.g. 11 上午 tapped to 12 becomes 12 下午, which is noon.
					if(hours.getCurrentItem()==10 && itemIndex ==11|| hours.getCurrentItem()==11 && itemIndex ==10)//11,12点之间
					{
						ampm.setCurrentItem(1, true);
					}
				}else if(ampm.getCurrentItem()==1){
					if(hours.getCurrentItem()==10 && itemIndex ==11|| hours.getCurrentItem()==11 && itemIndex ==10)
					{
						ampm.setCurrentItem(0, true);
					}
				}
				
				// Moves the hour wheel to the tapped item only after the AM/PM check, because that
				// check compares against the old position.
				wheel.setCurrentItem(itemIndex, true);
			}
		});
	}
	
	@Override
	protected void configScrollingListener(OnWheelScrollListener scrollListener) {
		day.addScrollingListener(scrollListener);
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
		ampm.addScrollingListener(scrollListener);
	}
	
	
	@Override
	protected Calendar buildTempCalendar(Calendar minCalendar){
		Calendar tempCalendar=Calendar.getInstance();
		// Index 11 (shown as 12) gives (11+1)%12 = 0, and Calendar reads HOUR 0 as midnight with
		// AM and noon with PM. Seconds and milliseconds keep the current time's values.
		tempCalendar.set(Calendar.HOUR,(hours.getCurrentItem() +1)%12);
		tempCalendar.set(Calendar.MINUTE,mins.getCurrentItem());
		tempCalendar.set(Calendar.AM_PM, ampm.getCurrentItem());
		// DAY_OF_YEAR is set last so it outranks the month and day fields left from the current
		// time; e.g. a minimum on day 100 with day index 2 gives day 102, and under the lenient
		// default a sum past the year's end rolls into the next year.
		tempCalendar.set(Calendar.YEAR, minCalendar.get(Calendar.YEAR));
		tempCalendar.set(Calendar.DAY_OF_YEAR, day.getCurrentItem()
				+ minCalendar.get(Calendar.DAY_OF_YEAR));
		return tempCalendar;
	}
	
	@Override
	protected void scroll2Tail(Calendar minCalendar,Calendar maxCalendar) {
		// Puts the time wheels on the maximum's hour, minute and half of day with the same
		// HOUR-minus-one mapping as setCurrentItems; the day wheel is not moved here.
		hours.setCurrentItem(maxCalendar.get(Calendar.HOUR)-1);
		mins.setCurrentItem(maxCalendar.get(Calendar.MINUTE));
		ampm.setCurrentItem(maxCalendar.get(Calendar.AM_PM));
	}
	
	@Override
	protected void scroll2Head(Calendar minCalendar) {
		// Same as scroll2Tail, but positions the time wheels from the minimum.
		hours.setCurrentItem(minCalendar.get(Calendar.HOUR)-1);
		mins.setCurrentItem(minCalendar.get(Calendar.MINUTE));
		ampm.setCurrentItem(minCalendar.get(Calendar.AM_PM));
	}
	
	@Override
	protected void updatePickerCalendar(Calendar minCalendar){
		// Same mapping as buildTempCalendar, but written into the shared pickerCalendar.
		pickerCalendar.set(Calendar.HOUR,(hours.getCurrentItem() +1)%12);
		pickerCalendar.set(Calendar.MINUTE,mins.getCurrentItem());
		Log.d(Tag, "ampm getCurrentItem       ="+ampm.getCurrentItem());
		Log.d(Tag, "pickerCalendar ampm before="+pickerCalendar.get(Calendar.AM_PM));
		pickerCalendar.set(Calendar.AM_PM, ampm.getCurrentItem());
		Log.d(Tag, "pickerCalendar ampm after ="+pickerCalendar.get(Calendar.AM_PM));
		pickerCalendar.set(Calendar.YEAR, minCalendar.get(Calendar.YEAR));
		pickerCalendar.set(Calendar.DAY_OF_YEAR, day.getCurrentItem()
				+ minCalendar.get(Calendar.DAY_OF_YEAR));
		Log.d(Tag,"ampm="+pickerCalendar.get(Calendar.AM_PM)+", pickerCalendar=" + DateUtil.getDateStr(pickerCalendar.getTimeInMillis(), "yyyy年MM月dd日HH时mm分"));
	}
	
	@Override
	protected void beforeSetCurrentItems(){
		DayArrayAdapter dayAdapter = (DayArrayAdapter) day.getViewAdapter();
		// The day count is refreshed from minMillis and maxMillis before the day index is set, so
		// the wheel has enough items for that index.
		dayAdapter.updateDayCount();
		
		Calendar minCalendar=Calendar.getInstance(Locale.CHINA);
		minCalendar.setTimeInMillis(minMillis);
		// The index is the day gap: a picker date on the 2nd with the minimum on the 31st before gives index 2.
		day.setCurrentItem(DateUtil.dayDiff(minCalendar, pickerCalendar));
	}
	
	@Override
	protected void setCurrentItems(){ 
		DayArrayAdapter dayAdapter = (DayArrayAdapter) day.getViewAdapter();
		Calendar minCalendar = Calendar.getInstance();
		minCalendar.setTimeInMillis(minMillis);
		// The adapter now refers to a fresh minimum-date Calendar, so item 0 is the minimum day;
		// the day wheel's own index is set in beforeSetCurrentItems.
		dayAdapter.setAdapterCalendar(minCalendar);
		
		int calenderHour = pickerCalendar.get(Calendar.HOUR);
		// HOUR 3 selects index 2, which shows 03.
		hours.setCurrentItem(calenderHour - 1);
		int calenderMinute = pickerCalendar.get(Calendar.MINUTE);
		mins.setCurrentItem(calenderMinute);
		int calenderAmPm = pickerCalendar.get(Calendar.AM_PM);
		ampm.setCurrentItem(calenderAmPm);
	}
	
	
	/**
	 * 日期滚轮的适配器，从adapterCalendar起显示daysCount+1天
	 */
	private class DayArrayAdapter extends AbstractWheelTextAdapter {
        // Count of days to be shown
        private static final int DEFAULT_DAYS_COUNT = 0;

        // Calendar
        Calendar adapterCalendar;
        /**
         * Number of days after the first date; the wheel shows daysCount+1 items, so 0 still shows
         * one day.
         */
        private int daysCount;

        /**
         * Clones the given calendar as the first date, then sets the outer minMillis to it and
         * maxMillis to that plus daysCount days of 86400000 ms each, which is zero days here.
         */
        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.scroll_date_time_picker_item, DEFAULT_DAYS_COUNT);
            this.adapterCalendar=(Calendar)calendar.clone();
            this.daysCount=DEFAULT_DAYS_COUNT;
            minMillis = adapterCalendar.getTimeInMillis();
            maxMillis = minMillis + daysCount * 86400000;
            setItemTextResource(R.id.time2_monthday);
        }
        
        /**
         * Recomputes daysCount as the day gap between the outer minMillis and maxMillis, so the
         * item count follows whatever range the picker holds.
         */
        private void updateDayCount(){
        	Calendar minCalendar=Calendar.getInstance();
        	minCalendar.setTimeInMillis(minMillis);
        	Calendar maxCalendar=Calendar.getInstance();
        	maxCalendar.setTimeInMillis(maxMillis);
        	daysCount=DateUtil.dayDiff(minCalendar, maxCalendar);
        }
        

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	// The count is refreshed on every item build.
        	updateDayCount();
            Calendar newCalendar = (Calendar) adapterCalendar.clone();
            newCalendar.add(Calendar.DAY_OF_YEAR, index);
            Calendar nowCalendar = Calendar.getInstance(Locale.CHINA);

            boolean isToday = false;
            // True when today's day of year equals the first date's; only item 0 can then be
            // labelled 今天.
            if (nowCalendar.get(Calendar.DAY_OF_YEAR) == adapterCalendar.get(Calendar.DAY_OF_YEAR)) {
                isToday = true;
            }
            // The superclass supplies the item view from the item layout; its text view receives
            // the empty getItemText result and is filled in below.
            View view = super.getItem(index, cachedView, parent);
            TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);

            if (index == 0 && isToday) {
                weekday.setText("");
            } else {
                // Short weekday name in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                weekday.setText(sdf.format(newCalendar.getTime()));
            }

            TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);

            if (index == 0 && isToday) {
                monthday.setText("今天");
                monthday.setTextColor(0xFF0160F2);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                monthday.setText(sdf.format(newCalendar.getTime()));
                monthday.setTextColor(0xFF111111);
            }
            
            return view;
        }

		@Override
        public int getItemsCount() {
            return daysCount + 1;
        }
		@Override
		protected CharSequence getItemText(int index) {
			// Empty because getItem writes both labels itself.
			return "";
		}
		public Calendar getAdapterCalendar() {
			return adapterCalendar;
		}
		public void setAdapterCalendar(Calendar adapterCalendar) {
			this.adapterCalendar = adapterCalendar;
		}

    }
}
