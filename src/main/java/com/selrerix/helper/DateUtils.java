/*
 * Computes month lengths with Calendar, which accounts for leap years.
 */
package com.selrerix.helper;

import java.util.Calendar;

public class DateUtils {

	/**
	 * 某月的天数
	 *
	 * @param year  年,如 2017
	 * @param month 月,从1开始(1~12)
	 */
	public static int getMonthTotalDays(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// clear drops the fields of the current time, so only the year and month decide the
		// result. Calendar months start at 0, hence month - 1.
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
