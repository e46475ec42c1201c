/*
 * Supplies the integer text conversion for a SimpleContextValueTranslator: format writes the
 * decimal string and parse reads it back.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Integer matching translator.
 *
 * @param <C>
 *            Interface of an cube context value holder {@link IContextValue}.
 *
 */
public abstract class IntegerContextValueTranslator<C extends IContextValue>
		extends SimpleContextValueTranslator<Integer, C> {

	@Override
	protected String format(Integer content) {
		return Integer.toString(content);
	}

	@Override
	protected Integer parse(String value) throws ContextValueTranslationException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Non-numeric text, an empty string, null or a number beyond the int range such as
			// 2147483648 arrives here and is reported with key() and the raw value.
			throw new ContextValueTranslationException("value is not an integer", key(), value, e);
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		return Collections.singletonMap(key(), "INTEGER");
	}
}
