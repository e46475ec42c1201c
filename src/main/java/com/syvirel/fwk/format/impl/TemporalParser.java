package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;
import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;

/**
 * Parser of dates and times with a pattern, whose key is <code>type[pattern]</code>, e.g.
 * <code>localDate[yyyy-MM-dd]</code>. The types are <code>date</code> ({@link Date}, with a
 * {@link SimpleDateFormat} pattern), <code>localDate</code>, <code>localTime</code>,
 * <code>localDateTime</code> and <code>zonedDateTime</code> (with a {@link DateTimeFormatter}
 * pattern; a zoned date without zone is in the default zone). An empty text is parsed as
 * <code>null</code>.
 */
public class TemporalParser extends PluginValue implements IParser<Object>, IVariablePluginValue {

	/** Serial version UID */
	private static final long serialVersionUID = 8231700484917367722L;

	/** The parsed type: date, localDate, localTime, localDateTime or zonedDateTime */
	protected final String type;

	/** The pattern */
	protected final String pattern;

	/** The formatter of the java.time types */
	protected final transient DateTimeFormatter formatter;

	/**
	 * @param type The parsed type: date, localDate, localTime, localDateTime or zonedDateTime
	 * @param pattern The pattern
	 */
	public TemporalParser(String type, String pattern) {
		super(type + "[" + pattern + "]");
		this.type = type;
		this.pattern = pattern;
		if ("date".equals(type)) {
			new SimpleDateFormat(pattern); // fails early on an invalid pattern
			this.formatter = null;
		} else if ("zonedDateTime".equals(type)) {
			this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
		} else {
			this.formatter = DateTimeFormatter.ofPattern(pattern);
		}
	}

	@Override
	public Object key() {
		return name;
	}

	@Override
	public String description() {
		return "Parser of " + type + " with the pattern " + pattern;
	}

	/**
	 * @return A parser of the same type with the pattern of the key, if the key is
	 *         <code>type[pattern]</code> for the type of this parser (ignoring case), else <code>null</code>
	 */
	@Override
	public IVariablePluginValue parseKey(String key) {
		if (key == null) {
			return null;
		}
		final int open = key.indexOf('[');
		if (open != type.length() || !key.regionMatches(true, 0, type, 0, open) || !key.endsWith("]") || key.length() < open + 2) {
			return null;
		}
		return new TemporalParser(type, key.substring(open + 1, key.length() - 1));
	}

	@Override
	public Object parse(CharSequence text) {
		if (text == null || text.toString().trim().isEmpty()) {
			return null;
		}
		final String trimmed = text.toString().trim();
		try {
			switch (type) {
			case "date":
				final ParsePosition position = new ParsePosition(0);
				final Date date = new SimpleDateFormat(pattern).parse(trimmed, position);
				if (date == null || position.getIndex() != trimmed.length()) {
					throw new IllegalArgumentException("Unparsable date: " + trimmed);
				}
				return date;
			case "localDate":
				return LocalDate.parse(trimmed, formatter);
			case "localTime":
				return LocalTime.parse(trimmed, formatter);
			case "localDateTime":
				final TemporalAccessor parsedLocal = formatter.parse(trimmed);
				return parsedLocal.query(TemporalQueries.localTime()) == null
						? LocalDate.from(parsedLocal).atStartOfDay() : LocalDateTime.from(parsedLocal);
			default:
				final TemporalAccessor parsedZoned = formatter.parse(trimmed);
				if (parsedZoned.query(TemporalQueries.localTime()) == null) {
					return LocalDate.from(parsedZoned).atStartOfDay(ZoneId.from(parsedZoned));
				}
				return ZonedDateTime.from(parsedZoned);
			}
		} catch (RuntimeException e) {
			throw new IxdaRoParsingException(ParsingErrorType.DATE_FORMAT, "Cannot parse " + text + " with " + name, e, name);
		}
	}

}
