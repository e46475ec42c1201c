package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 *
 * Default {@link ICubeFormatter} implementation.
 *
 */
public class CubeFormatter extends ACubeFormatter {
	private static final long serialVersionUID = 56L;

	/** Formatters tags */
	protected final Map<String, Map<String, String>> dictionaries;

	/** Formatters */
	protected final Map<String, IFormatter> formatters;

	/**
	 * Constructor.
	 *
	 * @param locale The locale in which internal objects should be internationalized.
	 * @param cubeName The name of the cube this cube formatter is related to.
	 * @param dictionaries Raw formatters data (as a map) to be used to translate labels and measures unique names into user-friendly headers and names.
	 * @param formatters Formatters objects, mapped by unique name.
	 */
	public CubeFormatter(final Locale locale,
			final String cubeName,
			final Map<String, Map<String, String>> dictionaries,
			final Map<String, IFormatter> formatters) {
		super(locale, cubeName);

		// Both maps are kept by reference, and getFormatters() returns this same formatter map.
		this.dictionaries = dictionaries;
		this.formatters = formatters;
	}

	@Override
	public Map<String, String> getMeasureCaptions() {
		// Falls back to the GENERAL dictionary when no MEASURES dictionary exists.
		return getMap(Type.MEASURES.getType());
	}

	/**
	 * Returns the formatting map of the given {@link Type Type}. If not found it returns the GENERAL formatting map. If not found it returns an empty map.
	 *
	 * @param type
	 *            {@link Type} identifying the internal String-to-String {@link Map} fetched
	 * @return The requested formatting map
	 */
	protected Map<String, String> getMap(final String type) {
		// A missing type falls back to the GENERAL dictionary, then to an empty map, so the result
		// is never null.
		return getMap(type, getMap(Type.GENERAL.getType(),
				Collections.emptyMap()));
	}

	/**
	 * Returns the formatting map of the given {@link Type Type}. If not found it returns the default one.
	 *
	 * @param type
	 *            {@link Type} identifying the internal String-to-String {@link Map} fetched
	 * @param defaultMap
	 *            Used if no {@link Map} was found for the given {@link Type Type}
	 * @return The requested {@link Map} or the default one if not found
	 */
	protected Map<String, String> getMap(final String type, final Map<String, String> defaultMap) {
		final Map<String, String> m = dictionaries.get(type);
		return m != null ? m : defaultMap;
	}

	@Override
	public IFormatter getFormatter(final String uniqueName) {
		return formatters.get(uniqueName);
	}

	@Override
	public Map<String, IFormatter> getFormatters() {
		return this.formatters;
	}

	@Override
	protected String getCaption(final Type type, final String key) {
		// Lookup order for a DIMENSIONS key "x": the DIMENSIONS map (or GENERAL if there is none),
		// then GENERAL, then "x" itself. The recursion stops after one step, because GENERAL
		// returns the key.
		final String caption = getMap(type.getType()).get(key);
		return null == caption ?
				// If we are in general, fallback with the initial string.
				type == Type.GENERAL ? key :
						// that means the dictionary doesn't contain the given entry, fallback to the general one.
						getCaption(Type.GENERAL, key)
				: caption;
	}

}
