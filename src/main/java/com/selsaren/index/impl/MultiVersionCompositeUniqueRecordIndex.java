package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Multi-version unique record index on several fields.
 *
 */
public class MultiVersionCompositeUniqueRecordIndex extends AMultiVersionUniqueRecordIndex<CompositeUniqueRecordIndexBase> {

	/**
	 * Creates an unique record index.
	 *
	 * @param fieldPositions The positions of the target fields in the expanded store
	 * @param fieldNames     The names of the target fields. Used for exception message filled to user.
	 * @param dictionary     The dictionary to use to map the target fields' values to the record id. It must be correctly
	 *                       instantiated (field constructors set, initCapacity and autoReleaseMemory properly configured)
	 * @param chunkSize      The size of the chunks of the underlying
	 *                       {@link MultiVersionIntegerArray}
	 * @see MultiVersionIntegerArray
	 */
	public MultiVersionCompositeUniqueRecordIndex(int[] fieldPositions, List<String> fieldNames, IWritableDictionary<int[]> dictionary, int chunkSize) {
		// The key-to-record mapping is stored in a multi-version integer array with the given
		// chunk size, non-transient.
		super(new CompositeUniqueRecordIndexBase(
				ID_GENERATOR.getAsLong(),
				fieldPositions,
				fieldNames,
				dictionary,
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, false))
		));
		// Composite means at least two fields. These are only checked when assertions are enabled.
		assert fieldPositions.length > 1;
		assert fieldNames.size() > 1;
		assert null != dictionary;

	}

	protected MultiVersionCompositeUniqueRecordIndex(CompositeUniqueRecordIndexBase base) {
		super(base);
	}

	@Override
	protected UniqueRecordTransaction createNewTransaction(IntegerArrayTransaction mappingTransaction) {
		return new UniqueRecordTransaction(base, mappingTransaction);
	}

	@Override
	public MultiVersionCompositeUniqueRecordIndex spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
		return new MultiVersionCompositeUniqueRecordIndex(base.spawnMultiVersionTree(baseConsumer));
	}


	/**
	 * Transaction for the {@link MultiVersionCompositeUniqueRecordIndex}
	 *
	 */
	protected static class UniqueRecordTransaction extends AUniqueRecordIndexTransaction<CompositeUniqueRecordIndexBase> {

		/**
		 * Construct.
		 *
		 * @param base               the base
		 * @param mappingTransaction the underlying mapping transaction. Beware, the base should be the same as the
		 *                           passed one underlying dictionary.
		 */
		public UniqueRecordTransaction(CompositeUniqueRecordIndexBase base, IntegerArrayTransaction mappingTransaction) {
			super(base, mappingTransaction);
		}

		@Override
		public int index(IRecordReader record, int recordId) {
			return index(RecordIndexUtil.createBuffer(record, getFieldPositions()), recordId);
		}

		@Override
		public int index(int[] buffer, int recordId) {
			// fetch the key of the value
			final int key = base.mapValue(buffer);
			// get the id it was stored at
			final int previousValue = mappingTransaction.getValue(key);

			// The new record id replaces the old one; the id that was stored before is returned.
			mappingTransaction.set(key, recordId);
			return previousValue;
		}

		@Override
		public void remove(IRecordReader record) {
			remove(RecordIndexUtil.createBuffer(record, getFieldPositions()));
		}

		@Override
		public void remove(int[] record) {
			final int key = base.getKey(record);
			// The record's fields must already have a key in the dictionary.
			assert key != -1 : Arrays.toString(record);
			// Removal keeps the key and stores Integer.MAX_VALUE under it.
			mappingTransaction.set(key, Integer.MAX_VALUE);
		}

	}

}
