/*
 * Parses a date string with the given SimpleDateFormat pattern, creating a new formatter on each
 * call.
 */
package com.lc.ibps.base.core.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式工具
 */
public class DateFormatUtil {

	public static Date parse(String dateString, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(dateString);
	}
}
