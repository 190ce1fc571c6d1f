/*
 * Base class for wheel-based pickers that keep the picked time in pickerCalendar, limited to a
 * minimum and maximum. A subclass constructor inflates its layout through the three-argument
 * constructor, finds its wheels, and then calls afterInit. afterInit sets the starting wheel
 * positions and hands one click listener and one scroll listener to the subclass's config hooks.
 * When a wheel stops, the scroll listener builds a calendar from the wheels, snaps the wheels to
 * the nearer bound if that calendar falls outside the range, copies the wheel values into
 * pickerCalendar and notifies the TimePickerListener. setPresentTime works the other way, moving
 * the wheels to match a given time.
 */
package com.obtano.customer.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * 滚动日历拾取器。所有继承该类的子类的日历拾取器都能获取一个日历对象，同时能监听到时间的变化
 *
 */
public abstract class ScrollCalendarPicker extends LinearLayout {

	/**
	 * 时间拾取器初始化完成后的时间值
	 */
	protected Calendar pickerCalendar =  Calendar.getInstance(Locale.CHINA);
	
	/**
	 * 日历允许拾取的最小时间
	 */
	protected long minMillis ;
	
	/**
	 * 日历允许拾取的最大时间
	 */
	protected long maxMillis ;
	
	/**
	 * 该对象将监听时间拾取器滚动停止后时间的变化,并触发相应的方法onTimeChanged()
	 */
	protected TimePickerListener timePickerListener ;

	
	
	/**
	 * The layout is inflated into this view itself, so a subclass can look up its wheels with
	 * findViewById right after this call.
	 */
	public ScrollCalendarPicker(Context context, AttributeSet attrs,int layoutId) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(layoutId, this);
	}


	/**
	 * This constructor inflates nothing, so a subclass built through it has no layout to find
	 * wheels in.
	 */
	public ScrollCalendarPicker(Context context) {
		super(context);
	}


	/**
	 * This must run after the subclass has its wheels, since each step reaches them through the
	 * abstract hooks.
	 */
	protected void afterInit(Map<String, Object> params) {
		initCurrentItems(params) ;
		
		OnWheelClickedListener click = new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// A click on an item scrolls that wheel to it with animation, which ends in the
				// scroll-finished callback below.
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		
		configClickedListener(click) ;
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The bounds are read from minMillis and maxMillis at every scroll end, so changes
				// made through the setters apply to the next scroll without re-initialising.
				Calendar minCalendar = Calendar.getInstance();
				minCalendar.setTimeInMillis(minMillis);
				Calendar tempCalendar = buildTempCalendar(minCalendar);
				if (tempCalendar.before(minCalendar)) {
					scroll2Head(minCalendar) ;
				} else {
					Calendar maxCalendar = Calendar.getInstance();
					maxCalendar.setTimeInMillis(maxMillis);
					if (tempCalendar.after(maxCalendar)) {
						scroll2Tail(minCalendar,maxCalendar) ;
					}
				}
				// This runs in every branch, so after a snap pickerCalendar takes the bound the
				// wheels were moved to.
				updatePickerCalendar(minCalendar) ;
				if (timePickerListener != null) {
					timePickerListener.onTimeChanged();
				}
			}
		};
		
		configScrollingListener(scrollListener) ;
	}

	/**
	 *	获取一个包含了时间拾取器时间的日历
	 * @return 包含了时间拾取器时间的日历
	 */
	public Calendar getPickerCalendar() {
		return pickerCalendar;
	}
	
	/**
	 * 设置允许拾取的时间的最小值
	 * @param minMillis 允许拾取的时间的最小值
	 */
	public void setMinMillis(long minMillis) {
		this.minMillis = minMillis;
	}
	/**
	 * 设置允许拾取的时间的最大值
	 * @param maxMillis 允许拾取的时间的最大值
	 */
	public void setMaxMillis(long maxMillis) {
		this.maxMillis = maxMillis;
	}
	/**
	 * 设置时间拾取器的监听器,当时间改变时触发onTimeChanged()方法
	 * @param timePickerListener 时间拾取器的监听器
	 */
	public void setTimePickerListener(TimePickerListener timePickerListener) {
		this.timePickerListener = timePickerListener;
	}
	
	/**
	 * 设置时间拾取器的当前时间
	 * @param present 时间拾取器的当前时间
	 */
	public void setPresentTime(long present) {
		// If either bound is zero or less, the call does nothing. Otherwise the time is clamped,
		// for example min 1000, max 5000 and present 6000 store 5000, and then the wheels are
		// moved to match.
		if (minMillis > 0 && maxMillis > 0) {
			if (present < minMillis) {
				pickerCalendar.setTimeInMillis(minMillis) ;
			} else if (present > maxMillis) {
				pickerCalendar.setTimeInMillis(maxMillis) ;
			} else {
				pickerCalendar.setTimeInMillis(present) ;
			}
			beforeSetCurrentItems() ;
			setCurrentItems() ;
		}
	}
	/**
	 * 设置时间拾取器当前时间前需要先进行的操作，子类可以重写，默认的不做任何操作
	 */
	protected void beforeSetCurrentItems() {
	}
	/**
	 * 初始化设置时间拾取器当前各个拾取项的当前值
	 * @param params 需要配置的相关参数集合
	 */
	protected abstract void initCurrentItems(Map<String, Object> params) ;
	/**
	 * 配置各个拾取滚轴的点击监听事件
	 * @param click 点击监听器
	 */
	protected abstract void configClickedListener(OnWheelClickedListener click) ;
	/**
	 *  配置各个拾取滚轴的滚动监听事件
	 * @param scrollListener 滚动监听器
	 */
	protected abstract void configScrollingListener(OnWheelScrollListener scrollListener) ;
	/**
	 *  根据当前时间拾取器需要构造一个临时日历
	 * @param minCalendar 拾取器可以变化的最小时间
	 * @return 一个表示当前时间拾取器时间的日历
	 */
	protected abstract Calendar buildTempCalendar(Calendar minCalendar) ;
	/**
	 * 当时间拾取器滚动到大于拾取值的最大边界时，滚动回最大边界的实现策略
	 * @param minCalendar 拾取器可以变化的最小时间
	 * @param maxCalendar 拾取器可以变化的最大时间
	 */
	protected abstract void scroll2Tail(Calendar minCalendar,Calendar maxCalendar) ;
	
	/**
	 * 当时间拾取器滚动到小于拾取值的最小边界时，滚动回最小边界的实现策略
	 * @param minCalendar 拾取器可以变化的最小时间
	 */
	protected abstract void scroll2Head(Calendar minCalendar) ;

	/**
	 * 当时间拾取器的值发生变化时，更新pickerCalendar的值
	 * @param minCalendar 拾取器可以变化的最小时间
	 *
	 */
	protected abstract void updatePickerCalendar(Calendar minCalendar) ;
	/**
	 *  设置时间拾取器当前时间值，当调用setPresentTime()方法后，若满足前提条件，则设置时间拾取器当前时间值
	 */
	protected abstract void setCurrentItems() ;

}
