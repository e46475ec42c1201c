/*
 * Keeps a multi-version linked index whose base pairs two multi-version integer arrays, a key
 * mapping and a linked index, and keeps their transactions in step with its own. Each transaction
 * takes one sub-transaction from each array. On commit, the transaction's base replaces the
 * current one, and then both arrays commit at the locked epoch. A version then pairs each array's
 * most recent version. Rollback and commitNewLatest forward to both arrays, while the chunk calls
 * forward only to the linked index.
 */
package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.index.IInternalIndexVersion;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.store.IDroppableComponent;

import java.util.function.BiConsumer;

/**
 * Multi-version lazy-delete linked index.
 *
 */
public class MultiVersionLazyDeleteLinkedIndex
		extends ATransactionalMultiVersion<LazyDeleteLinkedIndexBase, LazyDeleteLinkedIndexTransaction, LazyDeleteLinkedIndexVersion>
		implements IMultiVersionIndex, IDiscardableChunkComponent, IDroppableComponent,
		IMultiVersionTreeRewriting<MultiVersionLazyDeleteLinkedIndex> {

	public MultiVersionLazyDeleteLinkedIndex(int chunkSize, boolean isTransient) {
		this(new LazyDeleteLinkedIndexBase(
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, isTransient)),
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, isTransient))
		));
	}

	protected MultiVersionLazyDeleteLinkedIndex(LazyDeleteLinkedIndexBase base) {
		super(base);
	}

	@Override
	protected LazyDeleteLinkedIndexTransaction createNewTransaction() {
		// The two sub-transactions are fetched or created on the current base's arrays, so
		// repeated calls reuse what each array already has open.
		return new LazyDeleteLinkedIndexTransaction(base,
				base.keyMapping.getOrCreateTransaction(),
				base.linkedIndex.getOrCreateTransaction());
	}

	@Override
	protected void afterTransactionPrepareCommit(LazyDeleteLinkedIndexTransaction transaction,
			IEpoch lockedEpoch) {
		// Replace base by the transaction base before committing the subcomponents
		this.base = transaction.base;
		// Both arrays are reached through the base just assigned, so they commit the transaction's
		// arrays, with the key mapping first.
		base.keyMapping.commit(lockedEpoch);
		base.linkedIndex.commit(lockedEpoch);
	}

	@Override
	protected LazyDeleteLinkedIndexVersion createVersion(IEpoch epoch, LazyDeleteLinkedIndexTransaction transaction) {
		// Pairs the most recent version of each sub-array, read at creation time, with the current
		// base.
		return new LazyDeleteLinkedIndexVersion(
				epoch,
				base,
				base.getKeyMapping().getMostRecentVersion(),
				base.getLinkedIndex().getMostRecentVersion());
	}

	@Override
	public void rollback() {
		// Both sub-arrays roll back their own transactions before the parent's rollback runs.
		base.keyMapping.rollback();
		base.linkedIndex.rollback();
		super.rollback();
	}

	/**
	 * Releases the passed chunk from the linked index.
	 */
	@Override
	public Runnable discardChunk(int chunkIndex) {
		return base.getLinkedIndex().discardChunk(chunkIndex);
	}


	/**
	 * Say if the memory of a chunk has been discarded.
	 */
	@Override
	public boolean isChunkDiscarded(int chunkIndex) {
		return base.getLinkedIndex().isChunkDiscarded(chunkIndex);
	}

	@Override
	public ATasksPerNumaNode compress(boolean now) {
		return this.base.compress(now);
	}

	public void drop() {
		this.base.drop();
		// remove the reference to the transaction, because it has no use anymore.
		// Removing it might enable a recovery of the memory sooner.
		this.transaction = null;
		// Clearing the latest version as well leaves this object holding no transaction or version
		// once the base is dropped.
		setLatest(null);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic(getMostRecentVersion());
	}

	@Override
	public MultiVersionLazyDeleteLinkedIndex spawnMultiVersionTree(BiConsumer<Object,Object>  baseConsumer) {
		return new MultiVersionLazyDeleteLinkedIndex(base.spawnMultiVersionTree(baseConsumer));
	}

	public void commitNewLatest(IInternalIndexVersion latest) {
		LazyDeleteLinkedIndexVersion latestVersion = (LazyDeleteLinkedIndexVersion) latest;

		// The version's base becomes current before the sub-arrays are updated, the same order
		// used in afterTransactionPrepareCommit.
		this.base = latestVersion.getBase();
		setLatest(latestVersion);

		// commit the subcomponents in topo order
		base.keyMapping.commitNewLatest(latestVersion.getKeyMapping());
		base.linkedIndex.commitNewLatest(latestVersion.getLinkedIndex());
	}
}
