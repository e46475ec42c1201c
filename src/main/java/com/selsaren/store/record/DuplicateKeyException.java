package com.selsaren.store.record;

import com.ixdaro.database.commons.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.Arrays;

/**
 * Exception throw when trying to write 2 records with the same compound key.
 *
 */
public class DuplicateKeyException extends IxdaRoRuntimeException {

	/**
	 * Fixed serial version; changing it stops previously serialized instances of this exception
	 * from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Interface enabling to customize text with context information.
	 */
	public interface IDuplicateKeyHumanMessageBuilder {
		/**
		 * Receives only pre-rendered strings, so an implementation only arranges them. The
		 * arguments are bound by position, in the order toHuman passes them.
		 */
		String build(
				String duplicateRecord,
				String dictionarizedDuplicateRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				int partitionId,
				String keyFields,
				String keyValues);
	}

	/**
	 * The default message builder.
	 */
	protected final static IDuplicateKeyHumanMessageBuilder MESSAGE_BUILDER = new IDuplicateKeyHumanMessageBuilder() {
		@Override
		public String build(
				String duplicateRecord,
				String dictionarizedDuplicateRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				int partitionId,
				String keyFields,
				String keyValues) {
			// Each record is shown twice: the tuple from toHuman first, then its own toString in
			// parentheses.
			return "Record " + duplicateRecord + "(" + dictionarizedDuplicateRecord + ") could not be inserted into partition " + partitionId + " of store " + storeName + ", it has the same key as " + previousRecord + "(" + dictionarizedPreviousRecord + ") Key is (fields: " + keyFields + ", values: " + keyValues + ").";
		}
	};


	/**
	 * The record that duplicates an existing record
	 */
	protected final IRecordReader duplicateRecord;

	/**
	 * One of the duplicate records
	 */
	protected final IRecordReader previousRecord;

	/**
	 * Fields from which the duplicated record is built
	 */
	protected final int[] keyFields;

	/**
	 * The partition where the exception happened
	 */
	protected final int partitionId;

	/**
	 * The metadata of the store that raised the exception
	 */
	protected final IStoreMetadata storeMetadata;

	/**
	 * The dictionary provider that was used when the exception was raised
	 */
	protected final IDictionaryProvider dictionaryProvider;



	/**
	 *
	 * @param duplicateRecord record duplicating {@link #previousRecord}
	 * @param previousRecord the previous record
	 * @param store store metadata
	 * @param dictionaryProvider records dictionarized version
	 * @param uniqueIndexFields fields from which the duplicate record is built
	 * @param partitionId partition where the fail happened
	 */
	public DuplicateKeyException(IRecordReader duplicateRecord,
			IRecordReader previousRecord,IStoreMetadata store,
			IDictionaryProvider dictionaryProvider,
			int[] uniqueIndexFields,
			int partitionId) {
		// The message is built from the arguments before the superclass constructor runs. store
		// must be non-null here, since its format is read while building the message.
		this(
				DuplicateKeyException.toHuman(MESSAGE_BUILDER,
						duplicateRecord,
						previousRecord,
						uniqueIndexFields,
						partitionId,
						store.getStoreFormat(),
						dictionaryProvider),
						duplicateRecord,
						previousRecord,
						store,
						dictionaryProvider,
						uniqueIndexFields,
						partitionId);
	}

	/**
	 * Lets subclasses pass a message they built themselves. The index field array is kept as
	 * given, not copied.
	 */
	protected DuplicateKeyException(String humanMsg,
			IRecordReader duplicateRecord,
			IRecordReader previousRecord,
			IStoreMetadata store,
			IDictionaryProvider dictionaryProvider,
			int[] uniqueIndexFields,
			int partitionId) {
		super(humanMsg);
		this.previousRecord = previousRecord;
		this.duplicateRecord = duplicateRecord;
		this.storeMetadata = store;
		this.dictionaryProvider = dictionaryProvider;
		this.keyFields = uniqueIndexFields;
		this.partitionId = partitionId;
	}

	/**
	 * Return the duplicated record
	 *
	 * @return the duplicated record
	 */
	public IRecordReader getDuplicateRecord() {
		return duplicateRecord;
	}

	/**
	 * Return a member of the duplicate records couple
	 *
	 * @return the previous record
	 */
	public IRecordReader getPreviousRecord() {
		return previousRecord;
	}

	/**
	 * Return the fields from which the duplicated record is extracted
	 *
	 * @return the key fields
	 */
	public int[] getKeyFields() {
		// Returns the array held by this exception, so changes by the caller are seen by every
		// later reader.
		return keyFields;
	}

	/**
	 * @return the partition in which this exception occurred
	 */
	public int getPartitionId() {
		return this.partitionId;
	}

	/**
	 * @return the {@link IStoreMetadata store metadata} in which this exception occurred
	 */
	public IStoreMetadata getStoreMetadata() {
		return this.storeMetadata;
	}

	/**
	 * @return the dictionary provider that was used when this exception occurred
	 */
	public IDictionaryProvider getDictionaryProvider() {
		return this.dictionaryProvider;
	}

	/**
	 * Write a human readable version of this exception
	 *
	 * @param messageBuilder a message builder to customize the message
	 * @param duplicateRecord record that raises the exception
	 * @param previousRecord a previous record
	 * @param uniqueIndexFields fields that were used to compute the key
	 * @param partitionId partition in which the exception happened
	 * @param storeFormat metadata of the store that raised the exception
	 * @param storeDictionariesProvider dictionarized version of the records
	 * @return the human readable version of this exception
	 */
	public static String toHuman(IDuplicateKeyHumanMessageBuilder messageBuilder,
			IRecordReader duplicateRecord,
			IRecordReader previousRecord,
			int[] uniqueIndexFields,
			int partitionId,
			IStoreFormat storeFormat,
			IDictionaryProvider storeDictionariesProvider) {

		// previousRecord may be null, and then a generic phrase replaces its tuple.
		// duplicateRecord is always dereferenced, so it must be non-null.
		String previousRecordToString = "a previous record";
		if (previousRecord != null) {
			Object[] humanPreviousRecord = PlainToDictionarizedCursorAdapter.toTuple(previousRecord, storeDictionariesProvider);
			previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
		}
		Object[] humanDuplicateRecord = PlainToDictionarizedCursorAdapter.toTuple(duplicateRecord, storeDictionariesProvider);
		String[] humanFields = new String[uniqueIndexFields.length];
		Object[] humanValues = new Object[uniqueIndexFields.length];
		// Each entry of uniqueIndexFields must be a valid field index of the store's record
		// format. Values are picked from the full tuple: fields {0, 2} on [a, b, c] give names of
		// fields 0 and 2 and values [a, c].
		for (int i = 0; i < uniqueIndexFields.length; i++) {
			humanFields[i] = storeFormat.getRecordFormat().getFieldName(uniqueIndexFields[i]);
			humanValues[i] = humanDuplicateRecord[uniqueIndexFields[i]];
		}

		// The argument order must match the builder's parameter order. A null previousRecord also
		// gets a fixed explanation in place of its toString.
		return messageBuilder.build(
				Arrays.toString(humanDuplicateRecord),
				duplicateRecord.toString(),
				previousRecordToString,
				previousRecord == null ? "the previous record could not be found because the exception did not happen on the key." : previousRecord.toString(),
						storeFormat.getStoreName(),
						partitionId,
						Arrays.toString(humanFields),
						Arrays.toString(humanValues));
	}
}
