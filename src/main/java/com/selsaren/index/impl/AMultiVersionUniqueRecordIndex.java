/*
 * Multi-version unique record index that forwards identity, dictionary, field positions,
 * compression, dropping and destruction to a single base whose mapping is an integer array.
 * Creating a transaction fetches or opens the mapping's transaction and hands it to a subclass,
 * which builds the concrete transaction. On prepare-commit, the mapping is committed at the epoch
 * and the transaction's base is adopted. Versions pair a base with its mapping's most recent
 * version. commitNewLatest installs a given version's base, its latest pointer and its mapping.
 */
package com.selsaren.index.impl;

import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;

/**
 * Abstract multi version implementation of a unique record index.
 * 
 * @param <B> the class used to represent the base component of a unique index
 */
public abstract class AMultiVersionUniqueRecordIndex<B extends AUniqueRecordIndexBase<?>> extends
		ATransactionalMultiVersion<B, AUniqueRecordIndexTransaction<B>, UniqueRecordIndexVersion<B>>
		implements IMultiVersionUniqueRecordIndex {

	/**
	 * Constructor.
	 * 
	 * @param base
	 */
	protected AMultiVersionUniqueRecordIndex(final B base) {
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
	protected AUniqueRecordIndexTransaction<B> createNewTransaction() {
		// Subclasses choose the concrete transaction type; this method only supplies the mapping
		// transaction that it must wrap.
		return createNewTransaction(this.base.getMapping().getOrCreateTransaction());
	}

	/**
	 * Creates a new {@link AUniqueRecordIndexTransaction}.
	 * 
	 * @param mappingTransaction
	 * @return
	 */
	protected abstract AUniqueRecordIndexTransaction<B> createNewTransaction(final IntegerArrayTransaction mappingTransaction);

	@Override
	protected void
			afterTransactionPrepareCommit(final AUniqueRecordIndexTransaction<B> transaction, final IEpoch epoch) {
		// The mapping is committed at the epoch before the transaction's base replaces this.base,
		// keeping the two aligned.
		transaction.getBase().getMapping().commit(epoch);
		this.base = transaction.getBase();
	}

	@Override
	protected UniqueRecordIndexVersion<B> createVersion(
			final IEpoch epoch,
			final AUniqueRecordIndexTransaction<B> transaction) {

		final IntegerArrayVersion mappingVersion;
		final B versionBase;
		// A null transaction yields a version of the current base; otherwise the transaction's
		// base and its mapping's latest version are used.
		if (null == transaction) {
			mappingVersion = this.base.getMapping().getMostRecentVersion();
			versionBase = this.base;
		} else {
			mappingVersion = transaction.getBase().getMapping().getMostRecentVersion();
			versionBase = transaction.getBase();
		}

		return new UniqueRecordIndexVersion<>(epoch, versionBase, mappingVersion);
	}

	@Override
	public IRecordIndexBase getBase() {
		return this.base;
	}

	@Override
	public ATasksPerNumaNode compress() {
		return compress(false);
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public void drop() {
		this.base.drop();
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public Runnable destroy() {
		return this.base.destroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void commitNewLatest(final IInternalUniqueRecordIndexVersion version) {
		// Throws ClassCastException if the version is not a UniqueRecordIndexVersion; the
		// mapping's new latest comes from the version's getMapping().
		final UniqueRecordIndexVersion<B> latestVersion = (UniqueRecordIndexVersion<B>) version;
		this.base = latestVersion.getBase();
		setLatest(latestVersion);
		this.base.getMapping().commitNewLatest(version.getMapping());
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic((UniqueRecordIndexVersion<?>) getMostRecentVersion());
	}

}
