/*
 * Keeps a ColumnarRecordSet under multi-version transactional control by tracking which base
 * structure is current. Each transaction is fenced at the epoch of the most recent version. When a
 * transaction prepares its commit, its base becomes the current one. commitNewLatest does the same
 * for a version built elsewhere. Compression is bounded by the latest version's size, and
 * destruction merges the destroyers of the live chunk sets into one runnable.
 */
package com.selsaren.store.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IMultiVersionRecordSet;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Multi-Version structure protecting a {@link ColumnarRecordSet}
 */
public class MultiVersionColumnarRecordSet
		extends
			ATransactionalMultiVersion<ColumnarRecordSet, ColumnarRecordSetTransaction, ColumnarRecordSetVersion>
		implements
			IMultiVersionRecordSet {

	/**
	 * True iff {@link #drop()} has been called.
	 */
	protected volatile boolean dropped = false;

	/**
	 * Creates a new instance
	 *
	 * @param base base structure managed by this object
	 */
	public MultiVersionColumnarRecordSet(ColumnarRecordSet base) {
		super(base);
	}

	@Override
	public void setDiscardProcedure(IDiscardChunkProcedure procedure) {
		this.base.setDiscardProcedure(procedure);
	}

	@Override
	public int getChunkSize() {
		// The chunk size is a power of two taken from the base's chunk order; for example, an
		// order of 10 gives 1 << 10 = 1024.
		return 1 << this.base.chunkOrder;
	}

	@Override
	protected ColumnarRecordSetTransaction createNewTransaction() {
		// The new transaction is fenced at the epoch of the most recent version, so it starts from
		// the latest published state.
		return new FencedColumnarRecordSetTransaction(this.base, getMostRecentVersion().getEpoch());
	}

	@Override
	protected void afterTransactionPrepareCommit(ColumnarRecordSetTransaction transaction, IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);

		// Adopting the transaction's base means later versions and transactions are built on the
		// structure the transaction wrote to, not on the previous one.
		this.base = transaction.base;
	}

	@Override
	protected ColumnarRecordSetVersion createVersion(
			final IEpoch epoch, ColumnarRecordSetTransaction transaction) {
		// The version captures the base's size at creation time, and compress later reads that
		// size back as its bound.
		return new FencedColumnarRecordSetVersion(this.base, this.base.size(), epoch);
	}

	@Override
	public ColumnarRecordSet getBase() {
		return this.base;
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		final ColumnarRecordSetVersion latest = getMostRecentVersion();
		if (null != latest) {
			// Compression runs as one task over the base, limited to the latest version's size;
			// with no version there is nothing to bound, so an empty task set is returned.
			return new TasksPerNumaNode().add(() -> this.base.compress(latest.size(), destroyOnly));
		}
		return TasksPerNumaNode.empty();
	}

	@Override
	public Runnable destroy() {
		final List<Runnable> destoyers = new ArrayList<>();
		for (ChunkSet chunkSet : this.base.chunks) {
			// Null slots and chunk sets that are already dead are skipped, so only live chunk sets
			// contribute a destroyer.
			if ((chunkSet != null) && !chunkSet.isDead()) {
				destoyers.add(chunkSet.destroy());
			}
		}
		return ActiveCollector.merge(destoyers);
	}

	@Override
	public void drop() {
		assert !this.dropped : "Trying to release latest twice";

		this.dropped = true;
		this.transaction = null;
		setLatest(null);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap() {
		return this.base.singleValueByField;
	}

	@Override
	public IMultiVersionRecordSet spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
		// The spawned tree wraps the same base object, which the consumer receives as both of its
		// arguments.
		baseConsumer.accept(this.base, this.base);
		return new MultiVersionColumnarRecordSet(this.base);
	}

	@Override
	public void commitNewLatest(IInternalRecordSetVersion version) {
		final ColumnarRecordSetVersion latestVersion = (ColumnarRecordSetVersion) version;
		this.base = latestVersion.getBase();
		setLatest(latestVersion);
	}
}
