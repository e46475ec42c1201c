package com.syvirel.fwk.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Helpers to form messages.
 */
public class MessageUtil {

	/** The units of {@link #printDataSize(long)}, by powers of 1024 */
	private static final String[] DATA_UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

	/**
	 * Private constructor
	 */
	private MessageUtil() {
	}

	/**
	 * Forms a message from a {@link MessageFormat} pattern and its arguments.
	 *
	 * @param pattern The pattern, whose <code>{i}</code> placeholders take the arguments
	 * @param arguments The arguments of the pattern
	 * @return The formed message, or the pattern itself when there is no argument
	 */
	public static String formMessage(String pattern, Object... arguments) {
		if (pattern == null || arguments == null || arguments.length == 0) {
			return pattern;
		}
		try {
			return new MessageFormat(pattern, Locale.ENGLISH).format(arguments);
		} catch (IllegalArgumentException e) {
			// Not a valid pattern: keep the text and append the arguments
			return pattern + " " + java.util.Arrays.deepToString(arguments);
		}
	}

	/**
	 * Creates a log record that carries a throwable.
	 *
	 * @param level The level of the record
	 * @param thrown The throwable to log
	 * @param pattern The message pattern
	 * @param arguments The arguments of the pattern
	 * @return The log record
	 */
	public static LogRecord logRecord(Level level, Throwable thrown, String pattern, Object... arguments) {
		final LogRecord record = new LogRecord(level, formMessage(pattern, arguments));
		record.setThrown(thrown);
		return record;
	}

	/**
	 * Prints a number of bytes with a binary unit, e.g. <code>1.5 KiB</code> for 1536.
	 *
	 * @param bytes A number of bytes
	 * @return The human readable size
	 */
	public static String printDataSize(long bytes) {
		if (Math.abs(bytes) < 1024) {
			return bytes + " " + DATA_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < DATA_UNITS.length - 1) {
			value /= 1024;
			++unit;
		}
		return String.format(Locale.ENGLISH, "%.1f %s", value, DATA_UNITS[unit]);
	}

}
