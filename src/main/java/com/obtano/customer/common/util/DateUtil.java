/*
 * Formats and parses dates with fixed Locale.CHINA patterns and counts calendar days between two
 * dates. All helpers are static except getDateString, which needs the constructor's Context to
 * read a string resource.
 */
package com.obtano.customer.common.util;

import android.content.Context;

import com.obtano.customer.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
	private Context context;

	public DateUtil(Context context) {
		this.context = context;
	}

	public static String getFlightDateStr(Calendar calendar){
		// The pattern writes year, month and day with Chinese unit characters, so 5 March 2024
		// becomes 2024年03月05日.
		SimpleDateFormat flightDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		return flightDateFormat.format(calendar.getTime());
	}
	
	public static String getDateStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.getTime().toLocaleString();
	}
	
	public static String getDateStr(long time, String dataFormat) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		DateFormat format = new SimpleDateFormat(dataFormat, Locale.CHINA);
		return format.format(calendar.getTime());
	}
	
	public static Calendar parseForCalendar(String strDate, String dataFormat) {
		DateFormat format = new SimpleDateFormat(dataFormat, Locale.CHINA);
		// A ParseException is rethrown as an unchecked IllegalArgumentException, so callers need
		// no try block, but bad input still throws.
		try {
			Date date = format.parse(strDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getDateString(long time) {
		String dateStr;
		// Zero acts as a sentinel for the current moment and is shown as the "now" resource text.
		if (0L == time) {
			dateStr = this.context.getString(R.string.now);
		} else {
			dateStr = getDateStr(time);
		}
		return dateStr;
	}

	/**
	 * Get the number of days between two days
	 * @param earlierCalendar the earlier day
	 * @param laterCalendar the later day
	 * @return the number of days from the earlier day to the later day
	 */
	public static int dayDiff(Calendar earlierCalendar, Calendar laterCalendar) {
		// Within one year this is the day-of-year difference. Across years it adds the days left
		// in the earlier year to the later date's day of year, so 31 Dec 2023 (day 365) to 1 Jan
		// 2024 gives 0 + 1 = 1. The earlier calendar must be a GregorianCalendar for the cast.
		boolean isSameYear = (laterCalendar.get(Calendar.YEAR) == earlierCalendar.get(Calendar.YEAR));
		int dayDiff = 0;
		if (isSameYear) {
			dayDiff = laterCalendar.get(Calendar.DAY_OF_YEAR) - earlierCalendar.get(Calendar.DAY_OF_YEAR);
		} else {
			boolean isLeapYear = ((GregorianCalendar) earlierCalendar).isLeapYear(earlierCalendar.get(Calendar.YEAR));
			int dayDiffByEarlierCalendar = 0;
			if (isLeapYear) {
				dayDiffByEarlierCalendar = 366 - earlierCalendar.get(Calendar.DAY_OF_YEAR);
			} else {
				dayDiffByEarlierCalendar = 365 - earlierCalendar.get(Calendar.DAY_OF_YEAR);
			}
			int dayDiffByLaterCalendar = laterCalendar.get(Calendar.DAY_OF_YEAR);
			dayDiff = dayDiffByEarlierCalendar + dayDiffByLaterCalendar;
		}
		return dayDiff;
	}
}
