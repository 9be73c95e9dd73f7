/*
 * Returns the whole seconds of date1 minus date2, truncated toward zero: 2500 ms gives 2, and
 * -2500 ms gives -2.
 */
package com.cf.util.android;

import java.util.Date;

public class DateTimeHandler {
	public static long differenceSeconds(Date date1, Date date2) {

		long datetime1 = date1.getTime();
		long datetime2 = date2.getTime();

		long one_second_bymili = 1000;
		long diffSeconds = (datetime1 - datetime2) / one_second_bymili;
		return diffSeconds;
	}
}
