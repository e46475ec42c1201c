package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of {@link IContextValueTranslator}.<br>
 *
 * @param <C>
 *            Interface of an cube context value holder {@link IContextValue}.
 */
public abstract class MultipleContextValueTranslator<C extends IContextValue> extends PluginValue
		implements IContextValueTranslator<C> {

	/** The key representing the translated context value */
	protected final String key;

	/**
	 * Constructor with an associated key.
	 *
	 * @param key
	 *            The value used by method {@link #key()}.
	 */
	protected MultipleContextValueTranslator(String key) {
		// Every flat property of this translator sits under this key followed by a dot.
		this.key = key;
	}

	/**
	 * Clearing removes every entry under this translator's key, not just the properties listed as
	 * available.
	 */
	@Override
	public void clear(Map<String, String> repository) {
		// Converters clear all values from this translator's key
		new StringMapRepositoryAdapter(key, repository).clear();
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public String description() {
		// This is the runtime class name, so each subclass reports its own name without
		// overriding.
		return getClass().getName();
	}

	public String propertyCategory(String property) {
		// By default, all properties belong to the key category
		return key();
	}

	@Override
	public Map<String, String> getAvailablePropertiesCategory() {
		Map<String, String> result = new HashMap<>();
		// Builds a fresh map on each call. Categories come from propertyCategory, which defaults
		// to key().
		for (String property : getAvailableProperties().keySet()) {
			result.put(property, propertyCategory(property));
		}

		return result;
	}
}
