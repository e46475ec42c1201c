package com.selsaren.dic.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.Map;

/**
 * Basic implementation of {@link ISchemaDictionaryProvider} to store references to {@link IDictionaryProvider}
 * classes for every managed store.
 *
 */
public class SchemaDictionaryProvider implements ISchemaDictionaryProvider {

	/**
	 * The schema metadata
	 */
	protected final IDatastoreSchemaMetadata metadata;

	/**
	 * The {@link IDictionaryProvider} providers
	 */
	protected final Map<String, ? extends IDictionaryProvider> dictionariesByStore;

	/**
	 * The {@link IDictionaryProvider} providers by storeId
	 */
	protected final IDictionaryProvider[] dictionariesByStoreId;

	/**
	 * Constructor.
	 *
	 * @param schemaMetadata the schema metadata.
	 * @param dictionariesFactorByStore the map of {@link IDictionaryProvider} by store names
	 */
	public SchemaDictionaryProvider(final IDatastoreSchemaMetadata schemaMetadata, final Map<String, ? extends IDictionaryProvider> dictionariesFactorByStore) {
		this.metadata = schemaMetadata;
		this.dictionariesByStore = dictionariesFactorByStore;
		// Indexed by store id. If the schema has no store, the default of -1 gives an empty array.
		final int arraySize = schemaMetadata.getMaxStoreId().orElse(-1) + 1;
		this.dictionariesByStoreId = new IDictionaryProvider[arraySize];
		for (final String storeName : schemaMetadata.getStoreNames()) {
			final int storeId = schemaMetadata.getStoreId(storeName);
			// Stores with no provider in the map get a null entry.
			this.dictionariesByStoreId[storeId] = this.dictionariesByStore.get(storeName);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public IDictionary<Object> getDictionary(final int storeId, final int fieldIndex) {
		// Lookup by id is a direct array access, with no name lookup.
		return (IDictionary<Object>) this.dictionariesByStoreId[storeId].getDictionary(fieldIndex);
	}

	@Override
	@SuppressWarnings("unchecked")
	public IDictionary<Object> getDictionary(final StoreField field) {
       // The field index is resolved through the store's record format, then used against that
       // store's provider.
       final int fieldIndex = this.metadata.getStoreMetadata(field.getStore()).getStoreFormat().getRecordFormat().getFieldIndex(field.getName());
	   return (IDictionary<Object>) getStoreDictionaries(field.getStore()).getDictionary(fieldIndex);
	}

	@Override
	public IDictionaryProvider getStoreDictionaries(String storeName) {
		return this.dictionariesByStore.get(storeName);
	}
}
