package com.ixdaro.database.internal.query;

/**
 * An {@link IPartitionedAggregateResultAcceptor} that decorates another and avoids propagating completion events.
 */
public class UncompletingPartitionedAggregateAcceptor implements IPartitionedAggregateResultAcceptor {
	/** The actually interest acceptor. */
	private final IPartitionedAggregateResultAcceptor underlying;

	@Override
	public void onResult(int partitionId, IAggregateQueryResult result) {
		this.underlying.onResult(partitionId, result);
	}

	@Override
	public boolean acceptBatchResults() {
		return this.underlying.acceptBatchResults();
	}

	/**
	 * Completion is never forwarded, so underlying stays open and must be completed by its owner.
	 */
	@Override
	public void complete() {
		// Do nothing
	}

	/**
	 * Failures are not forwarded either; underlying never sees this throwable.
	 */
	@Override
	public void completeExceptionally(Throwable throwable) {
		// Do nothing
	}

	/**
	 * @param underlying The actually interest acceptor.
	 */
	public UncompletingPartitionedAggregateAcceptor(final IPartitionedAggregateResultAcceptor underlying) {
		this.underlying = underlying;
	}
}
