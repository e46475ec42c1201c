/*
 * Wraps an aggregate query runner together with a duration. Its run merges results through an
 * acceptor sized by the wrapped runner's tracker supplier, and waits for completion before it
 * returns the merged result. Subclasses provide withAcceptor.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/** Abstract implementation commons to all aggregate query runners with timeout. */
public abstract class AWithTimeoutHasAggregatedRunnableQuery<QueryRunnerT extends AHasAggregatedRunnableQuery> implements IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout {

	/** The underlying query runner */
	protected final QueryRunnerT underlying;

	/** Maximum retrieval time */
	protected final Duration timeout;

	protected AWithTimeoutHasAggregatedRunnableQuery(QueryRunnerT underlying, Duration timeout) {
		this.underlying = underlying;
		this.timeout = timeout;
	}

	@Override
	public IAggregateQueryResult run() throws TimeoutException {
		// Reads the wrapped runner's current tracker supplier, so a withSizeTracker call on that
		// runner takes effect here too.
		final var acceptor = new AggregateQueryResultMergerResultAcceptor(this.underlying.sizeTracker);

		withAcceptor(acceptor).run().awaitCompletion();

		return acceptor.getResult();
	}
}
