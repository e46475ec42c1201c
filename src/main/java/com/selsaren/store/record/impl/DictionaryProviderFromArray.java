/*
 * Serves field dictionaries from an array indexed by field id, where a null slot marks a field
 * without a dictionary.
 */
package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;

import java.util.Arrays;

/**
 * Basic impl of {@link IDictionaryProvider dictionary provider}.
 *
 */
public class DictionaryProviderFromArray implements IDictionaryProvider {

	protected final IDictionary<?>[] dictionaries;

	public DictionaryProviderFromArray(final IDictionary<?>[] dictionaries) {
		this.dictionaries = dictionaries;
	}

	@Override
	public IDictionary<?> getDictionary(final int fieldId) {
		// The field id must lie within the array, otherwise an ArrayIndexOutOfBoundsException is
		// thrown.
		return this.dictionaries[fieldId];
	}

	@Override
	public String toString() {
		return "DictionaryProviderFromArray [dictionaries=" + Arrays.toString(this.dictionaries) + "]";
	}

}
