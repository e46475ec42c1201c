package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Presents an acceptor taking a single result per partition as one taking batches: the batches of
 * each partition are kept, then merged and given to the wrapped acceptor on completion.
 */
public class AggregateQueryResultMergerAcceptorWrapper implements IPartitionedAggregateResultAcceptor {

	/** The wrapped acceptor. */
	private final IPartitionedAggregateResultAcceptor underlying;

	/** The batches received so far, by partition. */
	private final Map<Integer, List<IAggregateQueryResult>> batches = new ConcurrentHashMap<>();

	private AggregateQueryResultMergerAcceptorWrapper(final IPartitionedAggregateResultAcceptor underlying) {
		this.underlying = underlying;
	}

	/**
	 * Wraps an acceptor taking a single result per partition.
	 *
	 * @param acceptor the acceptor
	 * @return the acceptor taking batches
	 */
	public static IPartitionedAggregateResultAcceptor wrap(final IPartitionedAggregateResultAcceptor acceptor) {
		return new AggregateQueryResultMergerAcceptorWrapper(acceptor);
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		if (result != null) {
			final List<IAggregateQueryResult> partitionBatches =
					this.batches.computeIfAbsent(partitionId, p -> new ArrayList<>());
			synchronized (partitionBatches) {
				partitionBatches.add(result);
			}
		}
	}

	@Override
	public void complete() {
		try {
			this.batches.forEach((partitionId, partitionBatches) ->
					this.underlying.onResult(partitionId, IAggregateQueryResult.mergeResults(partitionBatches)));
		} catch (RuntimeException e) {
			this.underlying.completeExceptionally(e);
			return;
		}
		this.underlying.complete();
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		this.underlying.completeExceptionally(ex);
	}
}
