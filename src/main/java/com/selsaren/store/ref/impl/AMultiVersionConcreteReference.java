package com.selsaren.store.ref.impl;

import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Abstract class implementing some common methods of IMultiVersionConcreteReference.
 *
 * @param <B> The type of the base.
 * @param <T> The type of the transaction.
 * @param <V> The type of the version.
 *
 */
public abstract class AMultiVersionConcreteReference<
	B extends AConcreteReferenceBase,
	T extends AConcreteReferenceTransaction<B>,
	V extends AConcreteReferenceVersion<B, T, V>
> extends ATransactionalMultiVersion<B, T, V> implements IMultiVersionConcreteReference {

	/**
	 * Constructor with an initial base.
	 *
	 * @param base the initial base
	 * @param epoch the epoch of the creation
	 */
	protected AMultiVersionConcreteReference(final B base, final IEpoch epoch) {
		super(base, epoch);
	}

	/**
	 * Constructor with an initial version.
	 *
	 * @param base the initial base
	 * @param initialVersion the initial version
	 * @param lastTransaction the transaction
	 */
	protected AMultiVersionConcreteReference(final B base, final V initialVersion, final T lastTransaction) {
		super(base, initialVersion, lastTransaction);
	}

	@Override
	public IReferenceMetadata getMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public int getOwnerPartitionId() {
		return this.base.getOwnerPartitionId();
	}

	@Override
	public int getTargetPartitionId() {
		return this.base.getTargetPartitionId();
	}

	@Override
	public IConcreteReferenceBase getBase() {
		return this.base;
	}

	/**
	 * Finds the position of an index which matches a set of fields.
	 * <p>
	 * If the index cannot be found, an exception is thrown.
	 *
	 * @param indexFields
	 * 		The index fields.
	 * @param fields
	 * 		The fields that must match the index.
	 * @param onNotFound
	 * 		The function to get the exception to throw when the index is not found.
	 *
	 * @return The position of the index.
	 */
	protected static int findIndexPosition(
			final TIntList[] indexFields,
			final int[] fields,
			final Supplier<IllegalStateException> onNotFound) {
		// Any negative result means not found. The caller decides which exception is thrown.
		final int index = findIndexPosition(indexFields, fields);
		if (index < 0) {
			throw onNotFound.get();
		}
		return index;
	}

	/**
	 * Finds the position of an index on the given fields.
	 *
	 * @param indexFields
	 * 		An array of index fields.
	 * @param fields
	 * 		The fields that the index must be compound of.
	 *
	 * @return The position of the index or <code>-1</code> if not found.
	 */
	public static int findIndexPosition(final TIntList[] indexFields, final int[] fields) {
		// Both sides are sorted on copies, so neither the caller's array nor the index field list
		// is changed. Field order is ignored: {3, 1} matches an index on {1, 3}. Duplicates still
		// count, so {1, 1} does not match {1}.
		final Function<int[], int[]> intArraySorter = array -> {
			final int[] copy = Arrays.copyOf(array, array.length);
			Arrays.sort(copy);
			return copy;
		};

		final int[] sortedFields = intArraySorter.apply(fields);

		// The first matching index wins. An empty indexFields array gives -1.
		for (int i = 0; i < indexFields.length; i++) {
			final TIntList index = indexFields[i];

			if (Arrays.equals(sortedFields, intArraySorter.apply(index.toArray()))) {
				// We have the position of the index.
				return i;
			}
		}

		return -1;
	}

	@Override
	protected void afterTransactionPrepareCommit(final T transaction, final IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);
		// The reference takes over the transaction's base, so later transactions and versions
		// start from the prepared state.
		this.base = transaction.getBase();
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		// Bases spawned with new metadata reuse the same mapping object, so this discard is seen
		// by all of them.
		return this.base.mapping.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return this.base.mapping.isChunkDiscarded(chunkId);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// There is nothing to compress here, so an empty task set is always returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public void drop() {
		// Both the pending transaction and the latest version are cleared.
		this.transaction = null;
		this.setLatest(null);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" + this.getMetadata().getName() + "}";
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return getMostRecentVersion().getMemoryStatistic();
	}

	@Override
	public void commitNewLatest(IInternalConcreteReferenceVersion version) {
		// The cast is unchecked. The caller must pass a version created for this kind of
		// reference.
		@SuppressWarnings("unchecked")
		V latestVersion = (V) version;
		// The base is replaced together with the latest version, so the two stay consistent.
		this.base = latestVersion.getBase();
		this.setLatest(latestVersion);
	}
}
