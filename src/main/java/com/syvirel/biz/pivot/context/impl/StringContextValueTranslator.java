/*
 * Supplies the string conversion for translators whose content is already text: formatting and
 * parsing return their input unchanged, so the repository value is the content itself.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;

import java.util.Collections;
import java.util.Map;

/**
 * {@link SimpleContextValueTranslator} where the content of the context is a simple {@link String}
 *
 */
public abstract class StringContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<String, C>{

	@Override
	protected String format(String content) {
		return content;
	}

	@Override
	protected String parse(String property) {
		return property;
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Maps the key to "ALL" rather than to a list of allowed values.
		return Collections.singletonMap(key(), "ALL");
	}
}
