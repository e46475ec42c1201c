package com.selsaren.index;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;

/**
 * Internal interface over {@link IIndexVersion}.
 */
public interface IInternalIndexVersion extends IIndexVersion
		, ISquashableVersion<IInternalIndexVersion>
		, IDiscardableVersion
		, IDatabaseVersionTreeRewriting {

	/** Squashes data for all epochs after this version's. */
	void squashAllAfter();

}
