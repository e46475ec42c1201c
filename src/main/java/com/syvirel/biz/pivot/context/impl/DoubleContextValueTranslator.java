/*
 * Base for translators of a single Double value, written with Double.toString and read back with
 * Double.parseDouble.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

public abstract class DoubleContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<Double, C> {

	@Override
	protected String format(Double content) {
		return Double.toString(content);
	}

	@Override
	protected Double parse(String property) throws ContextValueTranslationException {
		try {
			return Double.parseDouble(property);
		} catch (NumberFormatException e) {
			// Wraps the parse failure with the translator key and the raw text, so callers can see
			// which property was malformed.
			throw new ContextValueTranslationException("value is not an double", key(), property, e);
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		return Collections.singletonMap(key(), "DOUBLE");
	}
}
