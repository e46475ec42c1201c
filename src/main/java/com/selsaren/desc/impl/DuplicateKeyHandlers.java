package com.selsaren.desc.impl;

import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.DuplicateKeyException;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see #DEFAULT_DUPLICATE_KEY_SELECTOR
 */
public class DuplicateKeyHandlers {
	private static final Logger LOGGER = MessagesDatastore.getLogger(DuplicateKeyHandlers.class);

	/**
	 * Whatever the state of the datastore, select the duplicate record as the eligible one.
	 * <p>
	 * In practice, it replaces any previously existing record with the same key.
	 */
	public static final IDuplicateKeyHandler ALWAYS_UPDATE = new IDuplicateKeyHandler() {

		@Override
		public IRecordReader selectDuplicateKeyWithinTransaction(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// Delegates to the in-datastore rule, so a duplicate inside one transaction is handled
			// like one already in the datastore: the later record wins.
			return selectDuplicateKeyInDatastore(duplicateRecord, previousRecord, storeMetadata, dictionaryProvider, uniqueIndexFields, partitionId);
		}

		@Override
		public IRecordReader selectDuplicateKeyInDatastore(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// The returned record is the one kept, so returning the incoming record makes it
			// replace previousRecord.
			return duplicateRecord;
		}
	};

	/**
	 * Used only by LOG_WITHIN_TRANSACTION's warning. Each record is followed by its dictionarized
	 * form in parentheses.
	 */
	protected static final DuplicateKeyException.IDuplicateKeyHumanMessageBuilder LOG_MESSAGE_BUILDER =
			new DuplicateKeyException.IDuplicateKeyHumanMessageBuilder() {
				@Override
				public String build(
						String duplicateRecord,
						String dictionarizedViolatingRecord,
						String previousRecord,
						String dictionarizedPreviousRecord,
						String storeName,
						int partitionId,
						String keyFields,
						String keyValues) {
					return "Record " + duplicateRecord
							+ '(' + dictionarizedViolatingRecord + ')'
							+ " could not be inserted into partition " + partitionId
							+ " of store " + storeName
							+ ", it has the same key as "
							+ previousRecord
							+ '(' + dictionarizedPreviousRecord + ')'
							+ " Key is (fields: " + keyFields + ", values: " + keyValues + ").";
				}
			};

	/**
	 * Whenever a duplicate key is found within a transaction, it logs a warning built with
	 * {@link DuplicateKeyException#toHuman} and selects no record.
	 * <p>
	 * When the duplicate key is found in the datastore, the duplicate record is selected.
	 * <p>
	 * It does <b>NOT</b> throw the exception.
	 */
	public static final IDuplicateKeyHandler LOG_WITHIN_TRANSACTION = new IDuplicateKeyHandler() {

		@Override
		public IRecordReader selectDuplicateKeyWithinTransaction(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// Nothing is thrown, so the transaction goes on after the warning.
			LOGGER.log(Level.WARNING, "DuplicateKeyWithinTransaction: "
							+ DuplicateKeyException.toHuman(
							LOG_MESSAGE_BUILDER,
							duplicateRecord,
							previousRecord,
							uniqueIndexFields,
							partitionId,
							storeMetadata.getStoreFormat(),
							dictionaryProvider));
			// Null selects neither record, as the class documentation of this handler states.
			return null;
		}

		@Override
		public IRecordReader selectDuplicateKeyInDatastore(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// Outside the transaction this handler behaves like ALWAYS_UPDATE.
			return duplicateRecord;
		}
	};

	/**
	 * Whenever a duplicate key is found within a transaction, it throws an {@link DuplicateKeyException}.
	 * <p>
	 * When the duplicate key is found in the datastore, the duplicate record is selected.
	 */
	public static final IDuplicateKeyHandler THROW_WITHIN_TRANSACTION = new IDuplicateKeyHandler() {

		@Override
		public IRecordReader selectDuplicateKeyWithinTransaction(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// Carries both records, the key field indexes and the partition, so the caller can
			// report the exact conflict.
			throw new DuplicateKeyException(
					duplicateRecord,
					previousRecord,
					storeMetadata,
					dictionaryProvider,
					uniqueIndexFields,
					partitionId);
		}

		@Override
		public IRecordReader selectDuplicateKeyInDatastore(
				IRecordReader duplicateRecord,
				IRecordReader previousRecord,
				IStoreMetadata storeMetadata,
				IDictionaryProvider dictionaryProvider,
				int[] uniqueIndexFields,
				int partitionId) {
			// Only the in-transaction case throws; an existing datastore record is still replaced.
			return duplicateRecord;
		}
	};

	/** The default duplicate key handler is {@link #ALWAYS_UPDATE}. */
	public static final IDuplicateKeyHandler DEFAULT_DUPLICATE_KEY_SELECTOR = ALWAYS_UPDATE;
}
