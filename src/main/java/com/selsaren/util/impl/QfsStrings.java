package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Utilities on strings.
 */
public class QfsStrings {

	private QfsStrings() {}

	/**
	 * Computes the Levenshtein distance between two strings: the number of insertions, deletions
	 * and substitutions that turn one into the other.
	 *
	 * @param a the first string
	 * @param b the second string
	 * @return the distance
	 */
	public static int distanceLevenshtein(final CharSequence a, final CharSequence b) {
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			final int[] tmp = previous;
			previous = current;
			current = tmp;
		}
		return previous[b.length()];
	}

	/**
	 * Returns the strings closest to a target, by {@link #distanceLevenshtein Levenshtein distance},
	 * closest first.
	 *
	 * @param target the target
	 * @param candidates the candidates
	 * @param max the maximum number of returned strings
	 * @return at most {@code max} candidates, closest first
	 */
	public static List<String> identifyClosestStrings(final String target, final Collection<String> candidates, final int max) {
		final List<String> sorted = new ArrayList<>(candidates);
		sorted.sort(Comparator.comparingInt((String candidate) -> distanceLevenshtein(target, candidate))
				.thenComparing(Comparator.naturalOrder()));
		return sorted.subList(0, Math.min(max, sorted.size()));
	}

	/**
	 * Replaces the {@code %{name}} placeholders of a template by their values.
	 *
	 * @param template the template
	 * @param values the values by name
	 * @return the formatted string
	 * @throws IllegalArgumentException if a placeholder has no value
	 */
	public static String format(final String template, final Map<String, ?> values) {
		final StringBuilder sb = new StringBuilder(template.length());
		int from = 0;
		int start;
		while ((start = template.indexOf("%{", from)) >= 0) {
			final int end = template.indexOf('}', start);
			if (end < 0) {
				break;
			}
			final String name = template.substring(start + 2, end);
			if (!values.containsKey(name)) {
				throw new IllegalArgumentException("No value for the placeholder " + name + " in " + template);
			}
			sb.append(template, from, start).append(values.get(name));
			from = end + 1;
		}
		return sb.append(template.substring(from)).toString();
	}

	/**
	 * Joins values with a separator, refusing a value that contains the separator since it could
	 * not be split back.
	 *
	 * @param errorMessage gives the message of the error for a value containing the separator
	 * @param separator the separator
	 * @param values the values
	 * @return the joined string
	 * @throws IllegalArgumentException if a value contains the separator
	 */
	public static String join(final Function<String, String> errorMessage, final String separator, final String... values) {
		return join(errorMessage, separator, Arrays.asList(values));
	}

	/**
	 * Joins values with a separator, refusing a value that contains the separator since it could
	 * not be split back.
	 *
	 * @param errorMessage gives the message of the error for a value containing the separator
	 * @param separator the separator
	 * @param values the values
	 * @return the joined string
	 * @throws IllegalArgumentException if a value contains the separator
	 */
	public static String join(final Function<String, String> errorMessage, final String separator, final Iterable<String> values) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (final String value : values) {
			if (value.contains(separator)) {
				throw new IllegalArgumentException(errorMessage.apply(value));
			}
			if (!first) {
				sb.append(separator);
			}
			first = false;
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Joins values with a separator, escaping the separator and the escape character inside the
	 * values, so that {@link #splitAndUnescape(String, char, char)} gives the values back.
	 *
	 * @param separator the separator
	 * @param escape the escape character
	 * @param values the values
	 * @return the joined string
	 */
	public static String joinAndEscape(final char separator, final char escape, final String... values) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			final String value = values[i];
			for (int c = 0; c < value.length(); c++) {
				final char ch = value.charAt(c);
				if (ch == separator || ch == escape) {
					sb.append(escape);
				}
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a string made by {@link #joinAndEscape(char, char, String...)}.
	 *
	 * @param joined the joined string
	 * @param separator the separator
	 * @param escape the escape character
	 * @return the values
	 */
	public static String[] splitAndUnescape(final String joined, final char separator, final char escape) {
		final List<String> values = new ArrayList<>();
		final StringBuilder current = new StringBuilder();
		for (int c = 0; c < joined.length(); c++) {
			final char ch = joined.charAt(c);
			if (ch == escape && c + 1 < joined.length()) {
				current.append(joined.charAt(++c));
			} else if (ch == separator) {
				values.add(current.toString());
				current.setLength(0);
			} else {
				current.append(ch);
			}
		}
		values.add(current.toString());
		return values.toArray(new String[0]);
	}

	/**
	 * Checks that a string is neither {@code null} nor blank.
	 *
	 * @param value the string
	 * @param name the name of the checked value, for the error message
	 * @return the string
	 * @throws IllegalArgumentException if the string is null or blank
	 */
	public static String requireNonNullNorBlank(final String value, final String name) {
		if (value == null) {
			throw new IllegalArgumentException("The " + name + " must not be null.");
		}
		return requireNotBlank(value, name);
	}

	/**
	 * Checks that a string, if not {@code null}, is not blank.
	 *
	 * @param value the string
	 * @param name the name of the checked value, for the error message
	 * @return the string
	 * @throws IllegalArgumentException if the string is blank
	 */
	public static String requireNotBlank(final String value, final String name) {
		if (value != null && value.isBlank()) {
			throw new IllegalArgumentException("The " + name + " must not be blank.");
		}
		return value;
	}

}
