package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;

/**
 * A provider for dictionaries, one per field.
 */
public interface IDictionaryProvider {

	/**
	 * Gets a dictionary for a given field.
	 *
	 * @param fieldId The source field index for the dictionary.
	 *
	 * @return The field dictionary, or null if the field is not dictionarized.
	 */
	public IDictionary<?> getDictionary(int fieldId);

}
