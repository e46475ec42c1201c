package com.selsaren.desc;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Interface to host custom behavior when the datastore has the same key inserted twice.
 */
public interface IDuplicateKeyHandler {

	/**
	 * Selects the record to keep when a transaction is pushed with a duplicate key.
	 * 
	 * <p>This method is called during the datastore transaction. By default, it delegates to
	 * {@link #selectDuplicateKeyInDatastore}.
	 *
	 * @param duplicateRecord The record that overwrites the previous one.
	 * @param previousRecord The record that is already in the store.
	 * @param storeMetadata The store metadata.
	 * @param dictionaryProvider The provider of the dictionaries of the store.
	 * @param uniqueIndexFields The list of fields for the key.
	 * @param partitionId Id of the partition being executed.
	 * @return The record to keep.
	 */
	default IRecordReader selectDuplicateKeyWithinTransaction(IRecordReader duplicateRecord, IRecordReader previousRecord, IStoreMetadata storeMetadata, IDictionaryProvider dictionaryProvider, int[] uniqueIndexFields, int partitionId) {
		// By default a duplicate found within a transaction is resolved with the same rule as one
		// found against the datastore. Override this method when the two cases must differ. Only
		// selectDuplicateKeyInDatastore is abstract, so a lambda can implement the interface.
		return selectDuplicateKeyInDatastore(duplicateRecord, previousRecord, storeMetadata, dictionaryProvider, uniqueIndexFields, partitionId);
	}

	/**
	 * Selects the record to keep when a transaction on the datastore is pushed with a duplicate key.
	 *
	 * <p>This method is called when looking up duplicate keys at the application of the transaction in the datastore.
	 *
	 * @param duplicateRecord The record that overwrites the previous one.
	 * @param previousRecord The record that is already in the store.
	 * @param storeMetadata The store metadata.
	 * @param dictionaryProvider The provider of the dictionaries of the store.
	 * @param uniqueIndexFields The list of fields for the key.
	 * @param partitionId The id of the partition to handle the duplicate key.
	 * @return The record to keep.
	 */
	IRecordReader selectDuplicateKeyInDatastore(IRecordReader duplicateRecord, IRecordReader previousRecord, IStoreMetadata storeMetadata, IDictionaryProvider dictionaryProvider, int[] uniqueIndexFields, int partitionId);
}
