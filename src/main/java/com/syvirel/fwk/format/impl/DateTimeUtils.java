package com.syvirel.fwk.format.impl;

import java.time.Duration;

/**
 * Helpers to print durations.
 */
public class DateTimeUtils {

	/**
	 * Private constructor
	 */
	private DateTimeUtils() {
	}

	/**
	 * Prints a duration as <code>h:mm:ss.SSS</code>, e.g. <code>1:02:03.004</code>.
	 *
	 * @param duration A duration
	 * @return The printed duration
	 */
	public static String formatDuration(Duration duration) {
		final String sign = duration.isNegative() ? "-" : "";
		final Duration d = duration.abs();
		return String.format("%s%d:%02d:%02d.%03d", sign, d.toHours(), d.toMinutesPart(), d.toSecondsPart(), d.toMillisPart());
	}

	/**
	 * Prints a duration in words, leaving out the zero units, e.g. <code>1 hour 3 seconds</code>;
	 * a duration under one millisecond is <code>0 milliseconds</code>.
	 *
	 * @param duration A duration
	 * @return The printed duration
	 */
	public static String formatDurationWords(Duration duration) {
		final Duration d = duration.abs();
		final long[] values = { d.toDays(), d.toHoursPart(), d.toMinutesPart(), d.toSecondsPart(), d.toMillisPart() };
		final String[] units = { "day", "hour", "minute", "second", "millisecond" };
		final StringBuilder sb = new StringBuilder(duration.isNegative() ? "-" : "");
		for (int i = 0; i < values.length; ++i) {
			if (values[i] != 0) {
				if (sb.length() > 1 || (sb.length() == 1 && sb.charAt(0) != '-')) {
					sb.append(' ');
				}
				sb.append(values[i]).append(' ').append(units[i]).append(values[i] > 1 ? "s" : "");
			}
		}
		return sb.length() == 0 || "-".contentEquals(sb) ? "0 milliseconds" : sb.toString();
	}

}
