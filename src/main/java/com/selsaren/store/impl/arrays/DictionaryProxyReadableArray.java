/*
 * Fixes the generic types so the proxy reads from any IArrayReader and decodes through read-only
 * dictionaries.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;

/**
 * Default implementation of {@link ADictionaryProxyReadableArray}.
 */
public class DictionaryProxyReadableArray extends ADictionaryProxyReadableArray<IArrayReader, IDictionary<Object>> implements IArrayReader {

	public DictionaryProxyReadableArray(final IDictionary<Object>[] dictionaries) {
		super(dictionaries);
	}
}
