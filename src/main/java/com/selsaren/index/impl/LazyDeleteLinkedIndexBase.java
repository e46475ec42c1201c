package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IWritableIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.util.impl.LazyObject;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The rows of one key form a list that runs downward through linkedIndex. keyMapping gives the
 * key's last row, and the sign bit of each link marks that row as deleted.
 */
public class LazyDeleteLinkedIndexBase implements IMultiVersionTreeRewriting<LazyDeleteLinkedIndexBase> {

	/** Parameter of the main constructor. */
	protected final MultiVersionIntegerArray linkedIndex;

	/** Parameter of the main constructor. */
	protected final MultiVersionIntegerArray keyMapping;

	/**
	 * Most significant bit used to flag deleted values.
	 * <ul>
	 * <li><code>1</code>: the value has been deleted.
	 * <li><code>0</code>: the value has not been deleted.
	 * </ul>
	 */
	protected final static int DELETED_MASK = Integer.MIN_VALUE;
	/**
	 * Bit mask used to get the value from a block of data prepended by the "deleted" boolean, i.e.
	 * it returns the value with the most significant bit forced to 0.
	 */
	protected final static int VALUE_MASK = Integer.MAX_VALUE;

	/**
	 * Main constructor.
	 *
	 * @param keyMapping
	 *            Maps the index of each actual entry (ie. index provided by user) with their last
	 *            row in the underlying arrays where they are stored.
	 * @param linkedIndex
	 *            For each row, indicates the previous row sharing the same index as the one over
	 *            which the row lies. The first row for a given index points to itself. Most
	 *            significant bits are used to indicate if a value has been deleted or not.
	 */
	public LazyDeleteLinkedIndexBase(MultiVersionIntegerArray keyMapping, MultiVersionIntegerArray linkedIndex) {
		this.keyMapping = keyMapping;
		this.linkedIndex = linkedIndex;
	}

	/**
	 * Gets a fence, which must then be released.
	 *
	 * @return A fence
	 */
	protected static Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases a fence, that was previously acquired.
	 *
	 * @param fence
	 *            The fence to release. Should first have been successfully acquired.
	 */
	protected static void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	public ATasksPerNumaNode compress(boolean destroyOnly) {
		final ATasksPerNumaNode task = TasksPerNumaNode.empty();
		task.merge(this.linkedIndex.compress(destroyOnly));
		task.merge(this.keyMapping.compress(destroyOnly));
		return task;
	}

	public Runnable destroy() {
		return ActiveCollector.merge(this.linkedIndex.destroy(), this.keyMapping.destroy());
	}

	public void drop() {
		this.linkedIndex.drop();
		this.keyMapping.drop();
	}

	/**
	 * Checks if a row is valid (i.e. it has not been deleted).
	 *
	 * @param row
	 *            Row to check the deletion-status
	 * @return If the given row is valid or not
	 */
	protected static boolean isValid(int row) {
		// DELETED_MASK is the sign bit, so any flagged value is negative.
		return row >= 0;
	}

	/**
	 * Removes a row from the deletion flag.
	 *
	 * @param value
	 *            Row whose mask shall be removed
	 * @return The value of the input without the flag is returned
	 */
	protected static int unmask(int value) {
		return value & VALUE_MASK;
	}

	/**
	 * Turns on the flag of a row.
	 *
	 * @param value
	 *            Row which will be marked as deleted
	 * @return The given row marker with a bit turned to signaling it as deleted
	 */
	protected static int markDeleted(int value) {
		return value | DELETED_MASK;
	}

	/**
	 * Modifies a value without messing with the flags.
	 *
	 * @param value
	 *            Initial value (might be flagged)
	 * @param masked
	 *            The value to switch on the original value
	 * @return The input value with the flag preserved but value is set to the modified one
	 */
	protected static int changeMasked(int value, int masked) {
		// Uses + rather than |, which matches | only when masked has its sign bit clear. Example:
		// changeMasked(markDeleted(3), 7) is MIN_VALUE + 7, so the row is still flagged and now
		// points to row 7.
		return (value & DELETED_MASK) + masked;
	}

	/**
	 * Retrieves the rows linked to the given key that have not been deleted.
	 *
	 * @param array
	 *            Array where the values that we want are stored
	 * @param mappings
	 *            Mapping between entry key and the last version of its rows in the linked indexes.
	 * @param key
	 *            Coordinates to fetch the values
	 *
	 * @return A bitmap containing all the valid rows linked to the given key
	 */
	protected static IBitmap getValues(IIntegerArray array, IIntegerArray mappings, int key) {
		final LazyObject<IClearableBitmap> result = ResultMerger.createLazyClearableBitmap();
		fetchValues(array, mappings, key, result);
		return result.getValue();
	}

	/**
	 * Updates a lazy {@code result} while reading linked indexes of a dictionnary key.
	 *
	 * @param array
	 *            Array where the values that we want are stored
	 * @param mappings
	 *            Mapping between entry key and the last version of its rows in the linked indexes
	 * @param key
	 *            Coordinates to fetch the values
	 * @param result
	 *            Resulting bitmap with the row set to true whose location is associated to the given
	 *            search coordinates
	 */
	protected static void fetchValues(IIntegerArray array, IIntegerArray mappings, int key, Supplier<IClearableBitmap> result) {
		// The empty value means the key has no rows in this version.
		final int lastRow = mappings.getValue(key);
		if (lastRow == mappings.getEmptyValue()) {
			// No rows for this key in this version, nothing to fetch
			return;
		}

		int row = lastRow;
		do {
			// Deleted rows are skipped in the result but still followed, because their link still
			// leads to the lower rows.
			final int value = array.getValue(row);
			assert value != array.getEmptyValue() : "Row has now value. Corrupted link list of " + key;
			if (isValid(value)) {
				// The bitmap is created only when the first valid row is found.
				result.get().set(row);
			}
			final int previousRow = unmask(value);
			// A row that links to itself ends the list.
			if (previousRow == row) {
				// This is the lowest row linked to the current key.
				break;
			}
			// Rows strictly decrease, so the walk takes at most lastRow + 1 steps.
			assert previousRow < row : "Rows should be decreasing";
			row = previousRow;
		} while (true);
	}

	/**
	 * Relinks the linked list starting at the given row so that each valid row points to the next
	 * lower valid row, skipping the deleted ones. The given array in input is taken from the latest
	 * version.
	 *
	 * @param array
	 *            integerArray (linkedIndex in our case) to be relinked
	 * @param lastRow
	 *            last row for the entry
	 *
	 * @return The highest valid row, or {@link Integer#MAX_VALUE} if no valid row exists
	 *
	 */
	protected static int relink(IWritableIntegerArray array, int lastRow) {
		// bottomRow ends as the first valid row met going down, which is the highest one.
		// firstValidRow is the last valid row seen, whose link is rewritten. Example: 9 valid, 7
		// deleted, 4 valid and self-linked: 9 is relinked to 4, and 9 is returned. If every row is
		// deleted, nothing is written and MAX_VALUE is returned.
		int bottomRow = Integer.MAX_VALUE;
		int firstValidRow = -1;
		int row = lastRow;
		int countInvalidRows = 0;
		do {
			final int value = array.getValue(row);
			if (isValid(value)) {
				if (bottomRow == Integer.MAX_VALUE) {
					bottomRow = row;
				} else {
					assert firstValidRow != -1;
					// Adjacent valid rows already point to each other, so no write is needed.
					if (countInvalidRows > 0) {
						// Only relink when deleted rows were skipped
						array.set(firstValidRow, row);
					}
				}
				firstValidRow = row;
				countInvalidRows = 0;
			} else {
				countInvalidRows++;
			}

			final int newRow = unmask(value);
			if (newRow == row) {
				// Corner case : if the lowest row is deleted, the lowest valid row points to itself
				if (!isValid(value) && (firstValidRow >= 0)) {
					array.set(firstValidRow, firstValidRow);
				}
				return bottomRow;
			}
			row = newRow;
		} while (true);
	}

	public IMemoryStatistic getMemoryStatistic(LazyDeleteLinkedIndexVersion version) {
		final IMemoryStatistic mappingStat;
		final IMemoryStatistic delegateStat;
		// Without a version, the statistics come from the multi-version arrays themselves.
		if (version != null) {
			mappingStat = version.keyMappingVersion.getMemoryStatistic();
			delegateStat = version.linkedIndexVersion.getMemoryStatistic();
		} else {
			mappingStat = keyMapping.getMemoryStatistic();
			delegateStat = linkedIndex.getMemoryStatistic();
		}
		return new DefaultMemoryStatistic.Builder()
				.withChildren(delegateStat, mappingStat.setName("Mapping"))
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public LazyDeleteLinkedIndexBase spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
		// The constructor takes keyMapping first, then linkedIndex, which differs from the order
		// of the fields.
		final LazyDeleteLinkedIndexBase newBase = new LazyDeleteLinkedIndexBase(
				this.keyMapping.spawnMultiVersionTree(baseConsumer),
				this.linkedIndex.spawnMultiVersionTree(baseConsumer)
		);

		// The old-to-new base pair is reported only after both child arrays have spawned their own
		// trees.
		baseConsumer.accept(this, newBase);

		return newBase;
	}

	/**
	 * Gets the linked index.
	 * 
	 * @return The multi-version integer array
	 */
	public MultiVersionIntegerArray getLinkedIndex() {
		return linkedIndex;
	}

	/**
	 * Gets the key mapping.
	 * 
	 * @return The key mapping multi-version integer array
	 */
	public MultiVersionIntegerArray getKeyMapping() {
		return keyMapping;
	}

}
