/*
 * Holds the UI strings looked up by key. load fills English defaults, then overrides them with
 * key=value lines from the language.desc resource, read as UTF-8. get returns an empty string for
 * an unknown key, and also before load has run: the null table makes the lookup throw, and the
 * catch supplies the empty value. The month and day keys feed the name tables that DateFormatter
 * copies.
 */
package com.sk.jclient.util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Localizer {

	private static final String[] MONTH_NAMES = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	/**
	 * Index 0 is Saturday, so Calendar's DAY_OF_WEEK modulo 7 (Saturday 7, Sunday 1) lands on the
	 * right name.
	 */
	private static final String[] DAY_NAMES = {"Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};

	private static Hashtable strings = null;

	public static void load() {
		strings = new Hashtable();
		loadDefaults();
		// Entries from the file replace defaults with the same key; a missing resource leaves the
		// defaults as they are.
		byte[] b = FileUtil.readResource("/language.desc");
		if (b != null) {
			parseFile(b);
		}
	}

	private static void parseFile(byte[] b) {
		int i = -1;
		String file = null;
		try {
			file = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		int idx = 0;

		// Lines split on the newline character only, so a file with CRLF endings leaves a trailing
		// carriage return on each value.
		i = file.indexOf("\n");

		while (i > -1 && idx < file.length()) {
			String line = file.substring(idx, i);
			parseLine(line);
			idx = i + "\n".length();

			if (idx < file.length()) {
				i = file.indexOf("\n", idx);
			} else {
				break;
			}
		}

		// Text after the last newline forms a final line; a file ending in a newline has no such
		// line.
		if (idx < file.length()) {
			parseLine(file.substring(idx));
		}
	}

	private static void parseLine(String s) {
		// Splits at the first equals sign, so values may contain further ones. A line without one
		// is skipped, and a repeated key keeps the later value.
		int i = s.indexOf("=");
		if (i > -1) {
			String k = s.substring(0, i);
			String v = s.substring(i + "=".length());
			strings.put(k, v);
		}
	}

	private static void loadDefaults() {
		strings.put("please_wait", "Please wait...");
		strings.put("loading_video", "Loading video...");
		strings.put("loading_audio", "Loading audio...");
		strings.put("one_moment", "One moment...");
		strings.put("loading", "Loading...");
		strings.put("permissions", "You need to set access permissions for reading and writing user data to 'Always Allow' or 'Never Ask' before using this application.");
		strings.put("complete", "Complete");
		strings.put("connecting", "Connecting");
		strings.put("reading", "Reading");
		strings.put("requesting", "Requesting");
		strings.put("error", "Error");
		strings.put("host_not_found", "Host not found.");
		strings.put("connection_error", "Connection has broken or timeout.");
		strings.put("network_error", "Unspecified network error.");
		strings.put("connection_permision_error", "The application has no permission to open the connection.");
		strings.put("incoming_SMS", "Incoming SMS");
		strings.put("file_system_error", "File system error");
		strings.put("unexpected_file_copy_command", "Unexpected file copy command");
		strings.put("invalid_XML_syntax", "Invalid XML syntax");
		strings.put("permissions_text", "You cannot use the application until the correct permissions have been set. To do this, pop up the \"More\" menu for this application, and for 'Read user data' and 'Write user data' select 'Never ask'.");
		strings.put("permissions_title", "File Access");
		for (int i = 0; i < 12; i++) {
			strings.put("month" + i, MONTH_NAMES[i]);
		}
		for (int i = 0; i < 7; i++) {
			strings.put("day" + i, DAY_NAMES[i]);
		}
	}

	public static String get(String key) {
		String value = null;
		try {
			value = (String)strings.get(key);
		} catch (Exception ex) {
			value = "";
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

}
