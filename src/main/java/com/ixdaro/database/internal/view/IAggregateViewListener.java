/*
 * Lets an aggregate view receive transaction events and aggregate results while implementing only
 * the callbacks it needs, since every method here has an empty default.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;

/**
 * Interface defining listener methods for an aggregate view.
 *
 */
public interface IAggregateViewListener extends ITransactionalViewListener {

	@Override
	default void transactionStarted(IEpoch epochId, ITransactionInformation transactionInformation) {
	}

	@Override
	default void transactionCommitted(IEpoch epochId) {
	}

	@Override
	default void transactionRolledBack() {
	}

	@Override
	default Exception onSelfFailure(Throwable t) {
		// Builds no replacement exception of its own and returns null.
		return null;
	}

	default void aggregatesAdded(StreamingViewId streamId, int plugIndex, IAggregateQueryResult result) {
	}
}
