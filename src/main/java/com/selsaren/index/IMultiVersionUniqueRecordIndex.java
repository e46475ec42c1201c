/*
 * Narrows the multi-version record index return types to unique-index versions and transactions,
 * adds tree rewriting and exposes the index base.
 */
package com.selsaren.index;

import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;

public interface IMultiVersionUniqueRecordIndex extends
		IMultiVersionRecordIndex, IMultiVersionTreeRewriting<IMultiVersionUniqueRecordIndex> {

	/** {@inheritDoc} */
	@Override
	IInternalUniqueRecordIndexVersion getMostRecentVersion();

	/** {@inheritDoc} */
	@Override
	IInternalUniqueRecordIndexVersion commit(IEpoch epoch);

	/** {@inheritDoc} */
	@Override
	IUniqueRecordIndexTransaction getTransaction();

	/** {@inheritDoc} */
	@Override
	IUniqueRecordIndexTransaction getOrCreateTransaction();

	/**
	 * @return the base of this index
	 */
	IRecordIndexBase getBase();

	/**
	 * Takes the same internal version type that both getMostRecentVersion and commit return in
	 * this interface.
	 */
	void commitNewLatest(IInternalUniqueRecordIndexVersion latest);

}
