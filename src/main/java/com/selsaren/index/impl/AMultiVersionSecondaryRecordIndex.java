/*
 * Multi-version secondary record index that keeps one base object and forwards most calls to it:
 * the index id, dictionary and field positions, plus chunk discarding, compression and destruction
 * on the base or its mapping. Each transaction pairs the current base with the mapping's own
 * transaction, so the index and the mapping change together. On prepare-commit, the mapping is
 * committed at the same epoch and the transaction's base becomes the current base. Versions
 * capture a base together with its mapping's most recent version. commitNewLatest installs such a
 * version's base, latest pointer and mapping version, in that order.
 */
package com.selsaren.index.impl;

import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;

/**
 * Base class for {@link IMultiVersionSecondaryRecordIndex}.
 * 
 * @param <B> the class used to represent the base component of a secondary index
 */
public abstract class AMultiVersionSecondaryRecordIndex<B extends ASecondaryRecordIndexBase<?>> extends
		ATransactionalMultiVersion<B, SecondaryRecordIndexTransaction<B>, SecondaryRecordIndexVersion<B>>
		implements IMultiVersionSecondaryRecordIndex, IDiscardableChunkComponent {

	/**
	 * Constructor.
	 * 
	 * @param base
	 */
	protected AMultiVersionSecondaryRecordIndex(final B base) {
		super(base);
	}

	@Override
	public long getIndexId() {
		return this.base.getIndexId();
	}

	@Override
	public IWritableDictionary<?> getDictionary() {
		return this.base.getDictionary();
	}

	@Override
	public int[] getFieldPositions() {
		return this.base.getFieldPositions();
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		return this.base.getMapping().discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(final int chunkId) {
		return this.base.getMapping().isChunkDiscarded(chunkId);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SecondaryRecordIndexTransaction<B> createNewTransaction() {
		// The mapping transaction is fetched or opened first, so the new index transaction wraps
		// the same mapping state it will write to.
		final LazyDeleteLinkedIndexTransaction mappingTransaction =
				this.base.getMapping().getOrCreateTransaction();
		return new SecondaryRecordIndexTransaction<>(this.base, mappingTransaction);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void
			afterTransactionPrepareCommit(final SecondaryRecordIndexTransaction<B> transaction, final IEpoch epoch) {
		// The mapping is committed under the epoch before this.base is replaced, so both end up on
		// that epoch.
		transaction.getBase().getMapping().commit(epoch);
		this.base = transaction.getBase();
	}

	@Override
	protected SecondaryRecordIndexVersion<B> createVersion(
			final IEpoch epoch,
			final SecondaryRecordIndexTransaction<B> transaction) {

		final LazyDeleteLinkedIndexVersion mappingVersion;
		final B versionBase;
		// With no transaction, the version describes the current base as it is; otherwise it is
		// built from the transaction's base and that base's mapping.
		if (null == transaction) {
			mappingVersion = this.base.getMapping().getMostRecentVersion();
			versionBase = this.base;
		} else {
			mappingVersion = transaction.getBase().getMapping().getMostRecentVersion();
			versionBase = transaction.getBase();
		}

		return new SecondaryRecordIndexVersion<>(epoch, versionBase, mappingVersion);
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public void drop() {
		this.base.drop();
		// Clearing these means no pending transaction or latest version stays reachable once the
		// base is dropped.
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void commitNewLatest(final IInternalSecondaryRecordIndexVersion version) {
		// The cast throws ClassCastException for any other version type; the mapping is then moved
		// to this version's own mapping version so the base and mapping agree.
		final SecondaryRecordIndexVersion<B> latestVersion = (SecondaryRecordIndexVersion<B>) version;
		this.base = latestVersion.getBase();
		setLatest(latestVersion);
		this.base.mapping.commitNewLatest(latestVersion.mappingVersion);

	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic((SecondaryRecordIndexVersion<?>) getMostRecentVersion());
	}
}
