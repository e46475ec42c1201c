package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * An {@link ICubeFormatter} implementation providing identity behaviors when
 * required.
 * 
 * @see ICubeFormatter
 * 
 */
public class IdentityCubeFormatter extends ACubeFormatter {
	private static final long serialVersionUID = 60000L;

	/**
	 * Creates a new {@link IdentityCubeFormatter}.
	 * 
	 * @param cubeName Name of the cube
	 */
	public IdentityCubeFormatter(final String cubeName) {
		// No locale is given, so the JVM default locale is used.
		super(  Locale.getDefault(),
				cubeName);
	}

	@Override
	public Map<String, String> getMeasureCaptions() {
		return Collections.emptyMap();
	}

	@Override
	public String getMeasureCaption(final String measure) {
		// This overrides the interface default, which would return null from the empty map, so
		// every measure keeps its own name.
		return measure;
	}

	@Override
	public Map<String, IFormatter> getFormatters() {
		return Collections.emptyMap();
	}

	@Override
	protected String getCaption(final Type type, final String key) {
		return key;
	}

	@Override
	public IFormatter getFormatter(final String key) {
		// No formatters exist, so the inherited level and measure formatter lookups also return
		// null.
		return null;
	}

}
