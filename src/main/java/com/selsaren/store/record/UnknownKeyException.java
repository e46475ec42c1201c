package com.selsaren.store.record;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Exception throw when trying to remove a key from a store and the removal do not have any effect.
 *
 */
public class UnknownKeyException extends IxdaRoRuntimeException{

	/**
	 * Fixed serial version; changing it breaks deserialization of existing instances.
	 */
	private static final long serialVersionUID = 1532754265504807027L;

	/**
	 * The partition where the exception happened
	 */
	protected final int partitionId;

	/**
	 * keys that was removed
	 */
	protected final int[] dictionarizedIndexValue;

	/**
	 * fields of the unique index the keys belong to
	 */
	protected final int[] uniqueIndexFields;

	/**
	 * The dictionary provider that was used when the exception was raised
	 */
	protected final IDictionaryProvider dictionaryProvider;

	/**
	 * The metadata of the store that raised the exception
	 */
	protected final IStoreMetadata storeMetadata;

	/**
	 *
	 * @param dictionarizedIndexValue keys that was removed
	 * @param store store metadata
	 * @param dictionaryProvider records dictionarized version
	 * @param uniqueIndexFields fields of the unique index the keys belong to
	 * @param partitionId partition where the fail happened
	 */
	public UnknownKeyException(int[] dictionarizedIndexValue, IStoreMetadata store, IDictionaryProvider dictionaryProvider, int[] uniqueIndexFields, int partitionId) {
		// The message is built before any field is set. store must be non-null because its format
		// is read first.
		super(toHuman(dictionarizedIndexValue, store.getStoreFormat(), dictionaryProvider, uniqueIndexFields, partitionId));
		storeMetadata = store;
		this.dictionaryProvider = dictionaryProvider;
		this.uniqueIndexFields = uniqueIndexFields;
		// Both int arrays are kept as given, not copied.
		this.dictionarizedIndexValue = dictionarizedIndexValue;
		this.partitionId = partitionId;
	}

	/**
	 * Write a human readable version of this exception
	 *
	 * @param dictionarizedIndexValue array of dictionarized index field values that was expected to match an existing value in the store.
	 * @param storeFormat metadata of the store that raised the exception
	 * @param storeDictionariesProvider dictionarized version of the records
	 * @param uniqueIndexFields fields of the unique index the keys belong to
	 * @param partitionId partition in which the exception happened
	 * @return the human readable version of this exception.
	 */
	public static String toHuman(int[] dictionarizedIndexValue,
									IStoreFormat storeFormat,
									IDictionaryProvider storeDictionariesProvider,
									int[] uniqueIndexFields,
									int partitionId) {
		StringBuilder b = new StringBuilder();
		b.append ("Cannot remove key from store " + storeFormat.getStoreName() + " : ");
		b.append("Unknown key [");
		// Loops over the values, so uniqueIndexFields needs at least as many entries as
		// dictionarizedIndexValue. For fields id and name holding 1 and x, the text reads "Unknown
		// key [id=1, name=x]".
		for (int i = 0; i < dictionarizedIndexValue.length; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(storeFormat.getRecordFormat().getFieldName(uniqueIndexFields[i]));
			b.append('=');
			// Each value is a dictionary position, decoded through its own field's dictionary, so
			// every index field must have one.
			b.append(storeDictionariesProvider.getDictionary(uniqueIndexFields[i]).read(dictionarizedIndexValue[i]));
		}
		b.append(']');

		return b.toString();
	}

}
