/*
 * Runs lookups of a unique record index inside a transaction. Each read delegates to the current
 * base, passing the mapping transaction as the data to search, and holds an ActiveCollector fast
 * fence for the length of the call. The constructor's base is kept as previousBase so rollback can
 * reach both bases' mappings. Here prepareCommit and commit do nothing.
 */
package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordReader;

import java.util.function.Supplier;

/**
 * A transaction for an {@link AUniqueRecordIndexBase}.
 */
public abstract class AUniqueRecordIndexTransaction<B extends AUniqueRecordIndexBase<?>> implements IUniqueRecordIndexTransaction {
	protected final B previousBase;
	protected volatile B base;
	protected volatile IntegerArrayTransaction mappingTransaction;

	protected AUniqueRecordIndexTransaction(
			B base,
			IntegerArrayTransaction mappingTransaction
	) {
		// Both fields start as the same object, so until base is replaced they share one mapping.
		this.previousBase = base;
		this.base = base;

		this.mappingTransaction = mappingTransaction;
	}

	@Override
	public int[] getFieldPositions() {
		return this.base.getFieldPositions();
	}

	@Override
	public int getRow(IRecordReader record) {
		// The fence is released in finally, so a lookup that throws still gives it back.
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			return this.base.getRow(record, this.mappingTransaction);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public int getRow(int[] point) {
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			return this.base.getRow(point, this.mappingTransaction);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public int getRow(int key) {
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			return this.base.getRow(key, this.mappingTransaction);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public void fetchRow(final int[] point, final Supplier<IBitmap> result) {
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			this.base.fetchRow(point, result, this.mappingTransaction);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged from the transaction's data alone, not from the base's mapping.
		return this.mappingTransaction.isEmpty();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
	}

	@Override
	public void commit(IEpoch epoch) {
	}

	@Override
	public void rollback() {
		// Both bases are rolled back. When base was never replaced they share their mapping, which
		// is then rolled back once.
		this.base.getMapping().rollback();
		if (this.previousBase.getMapping() != this.base.getMapping()) {
			this.previousBase.getMapping().rollback();
		}
	}

	@Override
	public void deindexAll() {
		// Only the transaction's data is reset; the base mapping is left untouched.
		this.mappingTransaction.reset();
	}

	public B getBase() {
		return this.base;
	}

	public IntegerArrayTransaction getMappingTransaction() {
		return this.mappingTransaction;
	}
}
