/*
 * Formats the current time, or a given time, from a pattern of letter tokens; script calls reach
 * it through evaluate. Constructing an instance fills the shared month and day name tables from
 * Localizer. Names therefore come out empty if Localizer was not loaded first, and each new
 * instance reloads the tables. formatTime works by whole-string substitutions. It masks the name
 * tokens first, then replaces numeric tokens with longer forms before shorter ones, and inserts
 * names last.
 */
package com.sk.jclient.util;

import com.sk.jclient.js.JsValue;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {

	private static String[] monthNames = null;
	private static String[] dayNames = null;

	public DateFormatter() {
		monthNames = new String[12];
		dayNames = new String[7];
		for (int i = 0; i < 12; i++) {
			monthNames[i] = Localizer.get("month" + i);
		}
		for (int i = 0; i < 7; i++) {
			dayNames[i] = Localizer.get("day" + i);
		}
	}

	private static String twoDigits(int i) {
		if (i < 10) {
			return "0" + i;
		} else {
			return "" + i;
		}
	}

	/**
	 * Replaces every non-overlapping occurrence from left to right: replaceAll("dd.dd", "dd",
	 * "05") gives "05.05".
	 */
	private static String replaceAll(String s, String tokenToReplace, String replaceWith) {
		StringBuffer buf = new StringBuffer();
		int p = 0;
		int length = s.length();
		int tokenLength = tokenToReplace.length();
		int i = s.indexOf(tokenToReplace);

		while (i != -1) {
			buf.append(s.substring(p, i));
			buf.append(replaceWith);
			p = i + tokenLength;
			if (p < length) {
				i = s.indexOf(tokenToReplace, p);
			} else {
				i = -1;
			}
		}

		if (p < length) {
			buf.append(s.substring(p));
		}
		return buf.toString();
	}

	private String format(String p) {
		return formatTime(-1, p);
	}

	private String formatTime(long time, String pattern) {
		String tempStr = null;

		Calendar c = Calendar.getInstance();

		// A negative time leaves the calendar at the current time, including the -1 that format
		// passes.
		if (time > -1) {
			c.setTime(new Date(time));
		}

		// Name tokens are masked as Z and X runs so the single-letter M pass below cannot consume
		// them. The four-letter forms go first, since masking MMM first would turn MMMM into ZZZM.
		String p = pattern;
		p = replaceAll(p, "MMMM", "ZZZZ");
		p = replaceAll(p, "EEEE", "XXXX");
		p = replaceAll(p, "MMM", "ZZZ");
		p = replaceAll(p, "EEE", "XXX");

		if (p.indexOf("yyyy") > -1) {
			tempStr = "" + c.get(Calendar.YEAR);
			tempStr = replaceAll(p, "yyyy", tempStr);
		} else {
			tempStr = p;
		}

		if (tempStr.indexOf("yy") > -1) {
			String year2 = "" + c.get(Calendar.YEAR);
			// Characters 2 and 3 of the year text are kept, so a four-digit year yields its last
			// two digits.
			year2 = year2.substring(2, 4);

			tempStr = replaceAll(tempStr, "yy", year2);
		}

		if (tempStr.indexOf("MM") > -1) {
			String month2 = twoDigits((c.get(Calendar.MONTH) + 1));

			tempStr = replaceAll(tempStr, "MM", month2);
		}

		if (tempStr.indexOf("HH") > -1) {
			String hour2 = twoDigits(c.get(Calendar.HOUR_OF_DAY));

			tempStr = replaceAll(tempStr, "HH", hour2);
		}

		if (tempStr.indexOf("dd") > -1) {
			String day2 = twoDigits(c.get(Calendar.DATE));

			tempStr = replaceAll(tempStr, "dd", day2);
		}

		if (tempStr.indexOf("mm") > -1) {
			String min2 = twoDigits(c.get(Calendar.MINUTE));

			tempStr = replaceAll(tempStr, "mm", min2);
		}

		if (tempStr.indexOf("ss") > -1) {
			String sec2 = twoDigits(c.get(Calendar.SECOND));

			tempStr = replaceAll(tempStr, "ss", sec2);
		}

		if (tempStr.indexOf("aa") > -1) {
			String amPm = null;
			if (c.get(Calendar.AM_PM) == Calendar.PM) {
				amPm = "pm";
			} else {
				amPm = "am";
			}
			tempStr = replaceAll(tempStr, "aa", amPm);
		}

		// Single-letter month, day and hour run after their two-letter forms, so they see only
		// what those left. They also replace the same letters anywhere in literal pattern text.
		if (tempStr.indexOf("M") > -1) {
			tempStr = replaceAll(tempStr, "M", "" + (c.get(Calendar.MONTH) + 1));
		}

		if (tempStr.indexOf("d") > -1) {
			tempStr = replaceAll(tempStr, "d", "" + c.get(Calendar.DATE));
		}

		if (tempStr.indexOf("h") > -1) {
			// The 12-hour field reports noon and midnight as 0, which is shown as 12.
			tempStr = replaceAll(tempStr, "h", "" + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)));
		}

		// Names go in after the numeric passes, so letters inside a name are not replaced.
		if (tempStr.indexOf("ZZZZ") > -1) {
			tempStr = replaceAll(tempStr, "ZZZZ", monthNames[c.get(Calendar.MONTH)]);
		}

		// day names start with Saturday, so Saturday (7) wraps to index 0
		if (tempStr.indexOf("XXXX") > -1) {
			tempStr = replaceAll(tempStr, "XXXX", dayNames[c.get(Calendar.DAY_OF_WEEK) % 7]);
		}

		if (tempStr.indexOf("ZZZ") > -1) {
			// The short form is the first three characters of the full name, or the whole name
			// when it is three characters or shorter.
			tempStr = replaceAll(tempStr, "ZZZ", monthNames[c.get(Calendar.MONTH)].length() > 3 ? monthNames[c.get(Calendar.MONTH)].substring(0, 3) : monthNames[c.get(Calendar.MONTH)]);
		}

		if (tempStr.indexOf("XXX") > -1) {
			tempStr = replaceAll(tempStr, "XXX", dayNames[c.get(Calendar.DAY_OF_WEEK) % 7].length() > 3 ? dayNames[c.get(Calendar.DAY_OF_WEEK) % 7].substring(0, 3) : dayNames[c.get(Calendar.DAY_OF_WEEK) % 7]);
		}

		return tempStr;
	}

	/**
	 * With one argument, vals[0] is the pattern and the time is now. With two, vals[1] is seconds
	 * since the epoch, multiplied as a long into milliseconds so large values cannot overflow int,
	 * and negative seconds fall back to the current time. Any other argument count, or a
	 * NumberFormatException from intValue, gives an empty string.
	 */
	public final JsValue evaluate(JsValue[] vals) {
		String p = vals.length > 0 ? vals[0].toString() : null;
		if (vals.length == 2) {
			try {
				return new JsValue(formatTime(vals[1].intValue() * 1000L, p));
			} catch (NumberFormatException ex) {
				return new JsValue("");
			}
		} else if (vals.length == 1) {
			return new JsValue(format(p));
		} else {
			return new JsValue("");
		}
	}

}
