package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with a {@link DecimalFormat} pattern, in a locale. Other objects are formatted
 * with their {@link Object#toString()}; <code>null</code> stays <code>null</code>.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = DoubleFormatter.TYPE)
public class DoubleFormatter extends ALocalizable implements IPatternFormatter {

	/** Serial version UID */
	private static final long serialVersionUID = 6357785627016466010L;

	/** Type */
	public static final String TYPE = "DOUBLE";

	/** Default pattern */
	public static final String DEFAULT_PATTERN = "#,##0.00";

	/** The pattern */
	protected final String pattern;

	/** The format, not thread safe */
	protected final transient ThreadLocal<DecimalFormat> format;

	/**
	 * @param locale The locale
	 * @param pattern The {@link DecimalFormat} pattern
	 */
	public DoubleFormatter(Locale locale, String pattern) {
		super(locale);
		this.pattern = pattern;
		new DecimalFormat(pattern); // fails early on an invalid pattern
		this.format = ThreadLocal.withInitial(() -> new DecimalFormat(this.pattern, DecimalFormatSymbols.getInstance(getLocale())));
	}

	/**
	 * Formatter with the {@link #DEFAULT_PATTERN default pattern}.
	 *
	 * @param locale The locale
	 */
	public DoubleFormatter(Locale locale) {
		this(locale, DEFAULT_PATTERN);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public String format(Object object) {
		if (object == null) {
			return null;
		}
		return object instanceof Number ? format.get().format(object) : object.toString();
	}

}
