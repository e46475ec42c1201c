/*
 * Describes a record whose unique-index fields match an existing record while its key differs,
 * reusing the duplicate-key exception's stored context. Both constructors render the message
 * through the static toHuman with the default builder, then pass that text and the raw context to
 * the parent's protected constructor. toHuman decodes the records through the dictionary provider
 * and takes field names from the store format. It takes values from the decoded violating record,
 * for the index fields and for the store's key fields alike. A null reference name switches the
 * builder from the reference wording to the plain unique-key wording.
 */
package com.selsaren.store.record;

import com.ixdaro.database.commons.internal.query.PlainToDictionarizedCursorAdapter;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.Arrays;

/**
 * Exception throw when trying to write 2 records with the same unique index and different keys.
 *
 */
public class KeyConstraintViolationException extends DuplicateKeyException {

	private static final long serialVersionUID = 1L;

	/**
	 * Interface enabling to customize text with context information.
	 */
	public interface IKeyConstraintViolationHumanMessageBuilder {
		/**
		 * toHuman passes the reference name into the last slot, and it may be null.
		 */
		String build(
				String illegalRecord,
				String dictionarizedIllegalRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				String keyFields,
				String keyValues,
				int partitionId,
				String indexFields,
				String indexValues,
				String firstIllegalField);
	}

	/**
	 * The default message builder.
	 */
	protected final static IKeyConstraintViolationHumanMessageBuilder MESSAGE_BUILDER = new IKeyConstraintViolationHumanMessageBuilder() {
		@Override
		public String build(
				String violatingRecord,
				String dictionarizedViolatingRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				String uniqueKeyFields,
				String uniqueKeyValues,
				int partitionId,
				String uniqueIndexFields,
				String uniqueIndexValues,
				String referenceName) {

			// This prefix is shared by both wordings; previousRecord arrives either as "record
			// [...]" or as the placeholder "a previous record".
			String errorMessagePrefix = "Record "
					+ violatingRecord
					+ "(" + dictionarizedViolatingRecord + ") could not be inserted into partition "
					+ partitionId + " of store "
					+ storeName + ", it has the same unique index as "
					+ previousRecord
					+ "(" + dictionarizedPreviousRecord + ")";
			// The first constructor always passes null here, so it always gets the plain wording.
			if (referenceName != null) {
				return errorMessagePrefix
						+ " because the reference " + referenceName +
						" enforces that records with different "
						+ "primary keys (fields:"
						+ uniqueKeyFields
						+ ", values: " + uniqueKeyValues
						+ ") must have different values on the following fields: "
						+ uniqueIndexFields
						+ ", values: " + uniqueIndexValues;
			} else {
				return errorMessagePrefix
						+ " but they don't have the same unique key. "
						+ "Unique index is (fields: " + uniqueIndexFields
						+ ", values: " + uniqueIndexValues + "). "
						+ "Unique key is (fields:" + uniqueKeyFields
						+ ", values: " + uniqueKeyValues + ").";
			}
		}
	};

	public KeyConstraintViolationException(IRecordReader violatingRecord,
			IRecordReader previousRecord, IStoreMetadata store,
			IDictionaryProvider dictionaryProvider, int[] uniqueIndexFields,
			int partitionId) {
		// Passes null as the reference, so the message omits any reference name.
		super(toHuman(MESSAGE_BUILDER, violatingRecord,
				previousRecord, uniqueIndexFields, partitionId,
				store.getStoreFormat(), dictionaryProvider, null),
				violatingRecord, previousRecord, store, dictionaryProvider, uniqueIndexFields, partitionId);
	}

	public KeyConstraintViolationException(IRecordReader violatingRecord,
			IRecordReader previousRecord, IStoreMetadata store,
			IDictionaryProvider dictionaryProvider, int[] uniqueIndexFields,
			int partitionId, String relatedReference) {
		// relatedReference is used only in the message text and is not stored on the exception.
		super(toHuman(MESSAGE_BUILDER, violatingRecord, previousRecord,
				uniqueIndexFields, partitionId, store.getStoreFormat(),
				dictionaryProvider, relatedReference), violatingRecord,
				previousRecord, store, dictionaryProvider, uniqueIndexFields, partitionId);
	}

	/**
	 * Follows the parent's toHuman and also lists the store's key fields; every index or key field
	 * position must fall within the decoded violating tuple, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String toHuman(IKeyConstraintViolationHumanMessageBuilder messageBuilder,
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			int[] uniqueIndexFields,
			int partitionId,
			IStoreFormat storeFormat,
			IDictionaryProvider storeDictionariesProvider,
			String relatedReference) {

		// Placeholder shown when the caller supplies no previous record.
		String previousRecordToString = "a previous record";
		if (previousRecord != null) {
			Object[] humanPreviousRecord = PlainToDictionarizedCursorAdapter.toTuple(previousRecord, storeDictionariesProvider);
			previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
		}
		// Both the index values and the key values are picked from this one decoded tuple by field
		// position.
		Object[] humanViolatingRecord = PlainToDictionarizedCursorAdapter.toTuple(violatingRecord, storeDictionariesProvider);
		String[] humanUniqueIndexFields = new String[uniqueIndexFields.length];
		Object[] humanUniqueIndexValues = new Object[uniqueIndexFields.length];
		for (int i = 0; i < uniqueIndexFields.length; i++) {
			humanUniqueIndexFields[i] = storeFormat.getRecordFormat().getFieldName(uniqueIndexFields[i]);
			humanUniqueIndexValues[i] = humanViolatingRecord[uniqueIndexFields[i]];
		}
		// Key fields come from the store format, not from the constructor; e.g. key fields {0} and
		// index fields {2,3} yield one key name/value pair and two index pairs.
		int[] uniqueKeyFields = storeFormat.getKeyFields();
		String[] humanUniqueKeyFields = new String[uniqueKeyFields.length];
		Object[] humanUniqueKeyValues = new Object[uniqueKeyFields.length];
		for (int i = 0; i < uniqueKeyFields.length; i++) {
			humanUniqueKeyFields[i] = storeFormat.getRecordFormat().getFieldName(uniqueKeyFields[i]);
			humanUniqueKeyValues[i] = humanViolatingRecord[uniqueKeyFields[i]];
		}

		// The raw toString of each record fills the dictionarized slots; with no previous record a
		// fixed explanation takes its place.
		return messageBuilder.build(
				Arrays.toString(humanViolatingRecord),
				violatingRecord.toString(),
				previousRecordToString,
				previousRecord == null ? "the previous record could not be found because the exception did not happen on the key." : previousRecord.toString(),
						storeFormat.getStoreName(),
						Arrays.toString(humanUniqueKeyFields),
						Arrays.toString(humanUniqueKeyValues),
						partitionId,
						Arrays.toString(humanUniqueIndexFields),
						Arrays.toString(humanUniqueIndexValues),
						relatedReference);
	}



}
