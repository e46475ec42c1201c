package com.selsaren.store;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;

import gnu.trove.map.TIntIntMap;

/**
 * Multi-versioned record set built over an {@link IRecordSetBase}.
 */
public interface IMultiVersionRecordSet
		extends ITransactionalMultiVersion,
		ICompressibleMultiVersion,
		IDroppableComponent,
		IMultiVersionTreeRewriting<IMultiVersionRecordSet> {

	/**
	 * Covariant override returning the internal record set version type.
	 */
	@Override
	public IInternalRecordSetVersion getMostRecentVersion();

	/**
	 * Returns the public version type, while getMostRecentVersion returns the internal one.
	 */
	@Override
	public IRecordSetVersion commit(IEpoch epoch);

	/**
	 * Returns the record-set-specific transaction type.
	 */
	@Override
	public IRecordSetTransaction getTransaction();

	/**
	 * Same transaction type as getTransaction, created when there is none.
	 */
	@Override
	public IRecordSetTransaction getOrCreateTransaction();

	/**
	 * @return The chunk size in row count used to create this record set.
	 */
	public int getChunkSize();

	/**
	 * Installs the procedure used for discarded chunks.
	 */
	public void setDiscardProcedure(IDiscardChunkProcedure procedure);

	/**
	 * Destroys all base record sets, chunks and versions associated with this {@link IMultiVersionRecordSet}.
	 * 
	 * @return a {@link Runnable} which completes in background, optional for synchronous implementations.
	 */
	public Runnable destroy();

	/**
	 * @return read-only access to the partitioned-by-value map. Do not modify this map!
	 */
	public TIntIntMap getPartitionedByValueMap();

	/**
	 * @return the underlying {@link IRecordSetBase}
	 */
	public IRecordSetBase getBase();

	/**
	 * Separate from destroy, which returns a Runnable for background completion.
	 */
	public void drop();

	/**
	 * Assigns a new latest version to this record set.
	 *
	 * @param newLatest the new latest version
	 */
	void commitNewLatest(IInternalRecordSetVersion newLatest);
}
