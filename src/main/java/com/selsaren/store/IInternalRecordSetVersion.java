/*
 * Internal record-set version that adds squashing, discarding and version-tree rewriting contracts
 * to IRecordSetVersion, plus a parameterless squashAllAfter operation.
 */
package com.selsaren.store;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;

/**
 * Internal extension of {@link IRecordSetVersion}.
 *
 */
public interface IInternalRecordSetVersion extends IRecordSetVersion, ISquashableVersion<IInternalRecordSetVersion>, IDiscardableVersion, IDatabaseVersionTreeRewriting {

	void squashAllAfter();

}
