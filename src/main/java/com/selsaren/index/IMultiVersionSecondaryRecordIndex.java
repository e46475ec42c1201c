/*
 * Narrows the multi-version record index return types to secondary-index versions and
 * transactions, and adds tree rewriting typed on this interface.
 */
package com.selsaren.index;

import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;

public interface IMultiVersionSecondaryRecordIndex extends
		IMultiVersionRecordIndex, IMultiVersionTreeRewriting<IMultiVersionSecondaryRecordIndex> {

	/** {@inheritDoc} */
	@Override
	IInternalSecondaryRecordIndexVersion getMostRecentVersion();

	/** {@inheritDoc} */
	@Override
	ISecondaryRecordIndexVersion commit(IEpoch epoch);

	/** {@inheritDoc} */
	@Override
	ISecondaryRecordIndexTransaction getTransaction();

	/** {@inheritDoc} */
	@Override
	ISecondaryRecordIndexTransaction getOrCreateTransaction();

	/**
	 * Takes the internal version type that getMostRecentVersion returns, not the public version
	 * type that commit returns.
	 */
	void commitNewLatest(IInternalSecondaryRecordIndexVersion latest);

}
