package com.selsaren.dic;

import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Provides dictionaries based on a {@link StoreField}.
 */
public interface ISchemaDictionaryProvider {

	/**
	 * @return the {@link IDictionary} associated to the specified field
	 * @see {@link #getDictionary(StoreField)}
	 */
	IDictionary<Object> getDictionary(int storeId, int fieldId);

	/**
	 * @see {@link #getDictionary(int, int)}
	 */
	default IDictionary<Object> getDictionary(String storeName, String fieldName) {
		// Name lookups go through the StoreField overload, so overriding that one method also
		// changes lookups by store and field name.
		return this.getDictionary(new StoreField(storeName, fieldName));
	}

	/**
	 * @return the {@link IDictionary} associated to the specified field
	 */
	default IDictionary<Object> getDictionary(StoreField field) {
		return this.getDictionary(field.getStore(), field.getName());
	}

	/**
	 * @return {@link IDictionaryProvider} for the specified storeName
	 */
	IDictionaryProvider getStoreDictionaries(String storeName);
}
