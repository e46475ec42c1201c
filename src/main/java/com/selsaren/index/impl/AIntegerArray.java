package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.IWritableIntegerArray;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.IIntegerArrayTransition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import gnu.trove.map.TIntIntMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.procedure.TIntProcedure;

import java.util.logging.Logger;

/**
 * Abstract base class for mutable integer arrays.
 * 
 * Not multi-version per sÃ©.
 */
public abstract class AIntegerArray extends TransactionalBase<IntegerArrayVersion> implements IWritableIntegerArray,
		IMemoryMonitored,
		ICompressible {

	/** {@link Logger} */
	protected static final Logger logger = Logger.getLogger(AIntegerArray.class.getName());

	/**
	 * Number of used positions, passed as the limit on every read. Only set raises it; merge and
	 * reduceSize may lower it.
	 */
	protected volatile int size;
	/**
	 * High-water mark of size. Only setSize updates it, and only upward.
	 */
	protected int largestSize;
	protected final int emptyValue;

	protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

	/**
	 * Constructor.
	 * 
	 * @param emptyValue the integer which represents the emptiness
	 */
	protected AIntegerArray(final int emptyValue) {
		this.emptyValue = emptyValue;
		size = 0;

		largestSize = 0;
		this.discardProcedure = null;
	}

	/**
	 * Copies all the non-empty values from this {@link AIntegerArray} into another.
	 *
	 * @param destination the destination {@link AIntegerArray}
	 * @param selectedRows a vector to restrict selected indexes from this array
	 * @param thisSize the number of element of this array
	 * @param mapping the map in which to record values and target indexes
	 */
	public void transferTo(
			final AIntegerArray destination,
			final ChunkedBitmap selectedRows,
			final int thisSize,
			final TIntIntMap mapping) {

		// Copy all values if they are not empty
		int pointId = 0;
		// Walks the caller-given thisSize, not this array's size. Selected rows are packed
		// densely: rows 2 and 5 land at 0 and 1, and the mapping gets {2→0, 5→1}.
		for (int p = 0; p < thisSize; p++) {
			if (selectedRows.get(p)) {
				// Values are copied as read, empty ones included.
				final int value = getValue(p);
				destination.set(pointId, value);

				// Append mapping
				mapping.put(p, pointId);

				++pointId;
			}
		}
	}

	@Override
	public int getEmptyValue() {
		return emptyValue;
	}

	/**
	 * Sets the discard procedure that shall run
	 *
	 * @param procedure the {@link IMultiVersionIntegerArray.IDiscardProcedure} to set
	 */
	public void setDiscardProcedure(final IMultiVersionIntegerArray.IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	/**
	 * Returns the discard procedure
	 * 
	 * @return the {@link IMultiVersionIntegerArray.IDiscardProcedure}
	 */
	public IMultiVersionIntegerArray.IDiscardProcedure getDiscardProcedure() {
		return this.discardProcedure;
	}

	/**
	 * @param indexArrayTransaction
	 */
	protected void merge(final IntegerArrayTransaction indexArrayTransaction) {
		final TIntIntMap delta = indexArrayTransaction.getNewDelta();
		delta.forEachEntry(new TIntIntProcedure() {

			@Override
			public boolean execute(int index, int newValue) {
				// quickSet leaves the size alone for each entry. The size is set once afterwards
				// from the transaction, so it can shrink as well as grow.
				AIntegerArray.this.quickSet(index, newValue);
				return true;
			}
		});
		setSize(indexArrayTransaction.size());
	}

	/**
	 * Sets or reset the size of this structure. Should be called after every size change.
	 * 
	 * @param size
	 */
	protected void setSize(final int size) {
		// Assigned directly, so a smaller size is accepted; largestSize never decreases.
		this.size = size;
		// Update the size counter
		if (size > largestSize) {
			largestSize = size;
		}
	}

	/**
	 * Call {@link AIntegerArray#set}, but do not change the size of this object.
	 *
	 * @param key
	 * @param value
	 */
	protected abstract void quickSet(int key, int value);

	/**
	 * Fills an appropriate data structure with the given value between the given position.
	 *
	 * @param fromIndex the position to begin at
	 * @param toIndex the position to stop at
	 * @param value value
	 */
	protected abstract void fill(int fromIndex, int toIndex, int value);

	@Override
	public void set(final int index, final int value) {
		quickSet(index, value);
		// Grows the size to cover index and never shrinks it: from size 3, set(7) gives 8, and a
		// later set(1) keeps 8.
		setSize(Math.max(index + 1, size));
	}

	@Override
	public int getValue(final int key) {
		return readInLimits(key, this.size);
	}

	@Override
	public void transferValues(final int[] keys, final int[] values, final int numIndexes) {
		transferValuesInLimits(keys, values, numIndexes, this.size);
	}

	/**
	 * Transfers the values stored at <code>keys</code> into <code>values</code> while taking into
	 * account a size limit when retrieving data.
	 * 
	 * @param keys
	 * @param values
	 * @param numIndexes
	 * @param limit size limit
	 */
	public abstract void transferValuesInLimits(int keys[], int[] values, int numIndexes, int limit);

	/**
	 * Gets the value stored as <code>key</code> while taking into account a size limit when
	 * retrieving data.
	 * 
	 * @param key
	 * @param limit size limit
	 * @return
	 */
	public abstract int readInLimits(int key, int limit);

	@Override
	public int size() {
		return size;
	}

	/**
	 * @return the allocated capacity of this array
	 */
	protected abstract int getCapacity();

	/**
	 * Resize the used arrays (if needed) to contain at least the required size.
	 * 
	 * @param requiredSize
	 * @return The size of new created object (0 if nothing was allocated)
	 */
	protected abstract int ensureCapacity(int requiredSize);

	/**
	 * Trims trailing empty values only: size 5 with positions 3 and 4 empty becomes 3, while an
	 * empty position before a non-empty one stays counted. It writes the field directly, so
	 * largestSize is unchanged.
	 */
	public void reduceSize() {
		int newSize = size;
		while (newSize > 0 && isEmptyValue(newSize - 1)) {
			--newSize;
		}
		this.size = newSize;
	}

	@Override
	public String toString() {
		// Read once so the header and the printed values agree even if the size changes meanwhile.
		final int size = this.size;

		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [")
				.append("size=").append(size).append(", ")
				.append("emptyValue=").append(this.emptyValue).append(", ");
		sb.append("values=[");

		// Prints at most the first ten values.
		final int numElems = Math.min(size, 10);
		for (int i = 0; i < numElems; i++) {
			sb.append(this.readInLimits(i, size)).append(",");
		}
		if (size == 0) {
			sb.append("]");
		} else if (size <= 10) {
			// Replaces the trailing comma, so values 4,5,6 print as "values=[4,5,6]".
			sb.setCharAt(sb.length() - 1, ']');
		} else {
			// Past ten values the trailing comma stays: "values=[v0,...,v9,...]".
			sb.append("...]");
		}
		// Closes the bracket opened after the class name.
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Computes the ChunkedBitmap of affected records by going through deltas between two immutable
	 * versions.
	 * 
	 * @param fromV
	 * @param toV
	 * @return
	 */
	public static ChunkedBitmap
			extractValidIndexes(final ISquashableIntegerArrayVersion fromV, final ISquashableIntegerArrayVersion toV) {
		// The capacity is at least 1 even when the target version is empty.
		final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size() == 0 ? 1 : toV.size());
		// Follows transitions by identity until toV, so toV must be reachable from fromV. When
		// fromV is toV, only the second pass runs.
		for (ISquashableIntegerArrayVersion current = fromV; current != toV;) {
			final IIntegerArrayTransition t = current.getTransition();
			final TIntIntMap delta = t.getDelta();
			delta.forEachKey(new TIntProcedure() {

				@Override
				public boolean execute(final int index) {
					// Every index touched by a delta is marked, whatever its value.
					validPoints.set(index);
					return true;
				}
			});
			current = t.getVersion();
		}

		// Iterate using the size because empty plops
		final int emptyValue = toV.getEmptyValue();
		// Also marks every non-empty position of toV, including positions no delta touched.
		for (int i = 0; i < toV.size(); i++) {
			if (toV.getValue(i) != emptyValue) {
				validPoints.set(i);
			}
		}
		return validPoints;
	}

	/**
	 * Does nothing for this array.
	 * 
	 * @param destroyOnly ignored
	 * @return no task
	 * @see ICompressible#compress()
	 */
	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Nothing to compress, so an empty task set is returned and callers can treat this like
		// any compressible.
		return TasksPerNumaNode.empty();
	}

	/**
	 * @param index
	 * @return true if the value at <code>index</code> is the "empty value"
	 */
	public abstract boolean isEmptyValue(int index);

	/**
	 * @param versionBefore
	 * @param versionAfter
	 * @param mergedDelta
	 */
	protected void discardBetween(
			final ISquashableIntegerArrayVersion versionBefore,
			final ISquashableIntegerArrayVersion versionAfter,
			final TIntIntMap mergedDelta) {
		// Read once so the whole walk uses one procedure; with none set, nothing is discarded.
		final IMultiVersionIntegerArray.IDiscardProcedure proc = this.discardProcedure;
		if (null == proc) {
			return;
		}
		final int sizeVersionBefore = versionBefore.size();
		// Starts after versionBefore's own transition, not at it.
		ISquashableIntegerArrayVersion current = versionBefore.getTransition().getVersion();
		while (current != versionAfter) {
			final IIntegerArrayTransition t = current.getTransition();
			final TIntIntMap delta = t.getDelta();
			delta.forEachEntry(new TIntIntProcedure() {

				@Override
				public boolean execute(int index, int value) {
					// For positions that existed in versionBefore, a value is discarded unless it
					// is empty or still held in mergedDelta at that index.
					if (index < sizeVersionBefore) {
						if (value != emptyValue && value != mergedDelta.get(index)) {
							proc.execute(value);
						}
					} else {
						// Positions past versionBefore's size have no merged value to keep, so
						// every non-empty value there is discarded.
						if (value != emptyValue) {
							proc.execute(value);
						}
					}
					return true;
				}
			});
			current = t.getVersion();
		}
	}

	/**
	 * @param oldestVersionToDelete
	 * @param versionAfter
	 */
	protected void discardAllBefore(
			final ISquashableIntegerArrayVersion oldestVersionToDelete,
			final ISquashableIntegerArrayVersion versionAfter) {
		final IMultiVersionIntegerArray.IDiscardProcedure proc = this.discardProcedure;
		if (null == proc) {
			return;
		}
		// Unlike discardBetween, this starts with the transition of oldestVersionToDelete itself
		// and stops on reaching versionAfter.
		ISquashableIntegerArrayVersion v = oldestVersionToDelete;
		while (v != versionAfter) {
			final IIntegerArrayTransition t = v.getTransition();
			final TIntIntMap delta = t.getDelta();
			delta.forEachValue(new TIntProcedure() {

				@Override
				public boolean execute(final int oldValue) {
					// Every non-empty value in each delta goes to the procedure; none is checked
					// against a kept version.
					if (oldValue != AIntegerArray.this.emptyValue) {
						proc.execute(oldValue);
					}
					return true;
				}
			});
			v = t.getVersion();
		}
	}

	/** @return a destroyer that will release all allocated memory for this integer array */
	public abstract Runnable destroy();

	public abstract boolean isTransient();

	protected abstract AIntegerArray spawnEmpty();

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Without a version, only the base storage is reported and no transition statistics are
		// added.
		return getMemoryStatistic(null);
	}

	/**
	 * @param version
	 * @return the memory statistic contributed by this object to the memory footprint
	 */
	protected IMemoryStatistic getMemoryStatistic(final IntegerArrayVersion version) {
		final IMemoryStatistic baseStat = getBaseMemoryStatistic(version);
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withChild(baseStat);
		if (null != version) {
			builder.withChild(version.getTransitionMemoryStatistic());
		}
		return builder.build();
	}

	/**
	 * @param version
	 * @return the memory statistic retrieved from the storage
	 */
	protected abstract IMemoryStatistic getBaseMemoryStatistic(final IntegerArrayVersion version);

}
