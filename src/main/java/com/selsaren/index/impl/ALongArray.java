package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMultiVersionLongArray;
import com.selsaren.index.IWritableLongArray;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.ILongArrayTransition;
import com.selsaren.multiversion.squash.ISquashableLongArrayVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TLongProcedure;

import java.util.logging.Logger;

/**
 * Abstract base class for mutable long arrays.
 * 
 * Not multi-version per sÃ©.
 */
public abstract class ALongArray extends TransactionalBase<LongArrayVersion> implements IWritableLongArray,
		IMemoryMonitored,
		ICompressible {

	/** {@link Logger} */
	protected static final Logger logger = Logger.getLogger(ALongArray.class.getName());

	/**
	 * Number of used positions, passed as the limit on every read. Only set raises it; merge and
	 * reduceSize may lower it.
	 */
	protected volatile int size;
	/**
	 * High-water mark of size. Only setSize updates it, and only upward.
	 */
	protected int largestSize;
	protected final long emptyValue;

	protected IMultiVersionLongArray.IDiscardProcedure discardProcedure;

	/**
	 * Constructor.
	 * 
	 * @param emptyValue the value which represents the emptiness
	 */
	protected ALongArray(final long emptyValue) {
		this.emptyValue = emptyValue;
		this.size = 0;

		this.largestSize = 0;
		this.discardProcedure = null;
	}

	/**
	 * Copies all the non-empty values from this {@link ALongArray} into another.
	 *
	 * @param destination the destination {@link ALongArray}
	 * @param selectedRows a vector to restrict selected indexes from this array
	 * @param thisSize the number of element of this array
	 * @param mapping the map in which to record values and target indexes
	 */
	public void transferTo(
			final ALongArray destination,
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
				final long value = getValue(p);
				destination.set(pointId, value);

				// Append mapping
				mapping.put(p, pointId);

				++pointId;
			}
		}
	}

	@Override
	public long getEmptyValue() {
		return this.emptyValue;
	}

	/**
	 * Sets the discard procedure that shall run
	 *
	 * @param discardProcedure the {@link IMultiVersionLongArray.IDiscardProcedure} to set
	 */
	public void setDiscardProcedure(final IMultiVersionLongArray.IDiscardProcedure discardProcedure) {
		this.discardProcedure = discardProcedure;
	}

	/**
	 * Returns the discard procedure
	 *
	 * @return the {@link IMultiVersionLongArray.IDiscardProcedure}
	 */
	public IMultiVersionLongArray.IDiscardProcedure getDiscardProcedure() {
		return this.discardProcedure;
	}

	/**
	 * @param indexArrayTransaction
	 */
	protected void merge(final LongArrayTransaction indexArrayTransaction) {
		final TIntLongMap delta = indexArrayTransaction.getNewDelta();
		delta.forEachEntry(new TIntLongProcedure() {

			@Override
			public boolean execute(final int index, final long newValue) {
				// quickSet leaves the size alone for each entry. The size is set once afterwards
				// from the transaction, so it can shrink as well as grow.
				quickSet(index, newValue);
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
		if (size > this.largestSize) {
			this.largestSize = size;
		}
	}

	/**
	 * Call {@link ALongArray#set}, but do not change the size of this object.
	 *
	 * @param key
	 * @param value
	 */
	protected abstract void quickSet(int key, long value);

	/**
	 * Fills an appropriate data structure with the given value between the given position.
	 *
	 * @param fromIndex the position to begin at
	 * @param toIndex the position to stop at
	 * @param value value
	 */
	protected abstract void fill(int fromIndex, int toIndex, long value);

	@Override
	public void set(final int index, final long value) {
		quickSet(index, value);
		// Grows the size to cover index and never shrinks it: from size 3, set(7) gives 8, and a
		// later set(1) keeps 8.
		setSize(Math.max(index + 1, this.size));
	}

	@Override
	public long getValue(final int key) {
		return readInLimits(key, this.size);
	}

	@Override
	public void transferValues(final int[] keys, final long[] values, final int numIndexes) {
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
	public abstract void transferValuesInLimits(int keys[], long[] values, int numIndexes, int limit);

	/**
	 * Gets the value stored as <code>key</code> while taking into account a size limit when
	 * retrieving data.
	 * 
	 * @param key
	 * @param limit size limit
	 * @return
	 */
	public abstract long readInLimits(int key, int limit);

	@Override
	public int size() {
		return this.size;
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
		int newSize = this.size;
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
			extractValidIndexes(final ISquashableLongArrayVersion fromV, final ISquashableLongArrayVersion toV) {
		// The capacity is at least 1 even when the target version is empty.
		final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size() == 0 ? 1 : toV.size());
		// Follows transitions by identity until toV, so toV must be reachable from fromV. When
		// fromV is toV, only the second pass runs.
		for (ISquashableLongArrayVersion current = fromV; current != toV;) {
			final ILongArrayTransition t = current.getTransition();
			final TIntLongMap delta = t.getDelta();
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
		final long emptyValue = toV.getEmptyValue();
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
			final ISquashableLongArrayVersion versionBefore,
			final ISquashableLongArrayVersion versionAfter,
			final TIntLongMap mergedDelta) {
		// Read once so the whole walk uses one procedure; with none set, nothing is discarded.
		final IMultiVersionLongArray.IDiscardProcedure proc = this.discardProcedure;
		if (null == proc) {
			return;
		}
		final int sizeVersionBefore = versionBefore.size();
		// Starts after versionBefore's own transition, not at it.
		ISquashableLongArrayVersion current = versionBefore.getTransition().getVersion();
		while (current != versionAfter) {
			final ILongArrayTransition t = current.getTransition();
			final TIntLongMap delta = t.getDelta();
			delta.forEachEntry(new TIntLongProcedure() {

				@Override
				public boolean execute(final int index, final long value) {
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
			final ISquashableLongArrayVersion oldestVersionToDelete,
			final ISquashableLongArrayVersion versionAfter) {
		final IMultiVersionLongArray.IDiscardProcedure proc = this.discardProcedure;
		if (null == proc) {
			return;
		}
		// Unlike discardBetween, this starts with the transition of oldestVersionToDelete itself
		// and stops on reaching versionAfter.
		ISquashableLongArrayVersion v = oldestVersionToDelete;
		while (v != versionAfter) {
			final ILongArrayTransition t = v.getTransition();
			final TIntLongMap delta = t.getDelta();
			delta.forEachValue(new TLongProcedure() {

				@Override
				public boolean execute(final long oldValue) {
					// Every non-empty value in each delta goes to the procedure; none is checked
					// against a kept version.
					if (oldValue != ALongArray.this.emptyValue) {
						proc.execute(oldValue);
					}
					return true;
				}
			});
			v = t.getVersion();
		}
	}

	/** @return a destroyer that will release all allocated memory for this long array */
	public abstract Runnable destroy();

	public abstract boolean isTransient();

	protected abstract ALongArray spawnEmpty();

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
	protected IMemoryStatistic getMemoryStatistic(final LongArrayVersion version) {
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
	protected abstract IMemoryStatistic getBaseMemoryStatistic(final LongArrayVersion version);

}
