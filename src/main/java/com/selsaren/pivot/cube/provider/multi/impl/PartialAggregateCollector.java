package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.contribution.impl.GlobalContributionHolder;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.concurrent.CountedCompleter;

/**
 * {@link IPartialAggregateCollector} implementation which forwards contributions to the delegate
 * {@link IGlobalAggregateCollector} without filtering. This implementation simply uses
 * an {@link IGlobalContributionHolder} that has a more restricted {@link IHierarchicalMapping}.
 *
 * @see IPartialAggregateCollector
 */
public class PartialAggregateCollector implements IPartialAggregateCollector {

	protected final IGlobalAggregateCollector delegate;

	protected final IHierarchicalMapping mapping;

	/**
	 * The mapping is read once, from the partial provider's delegate, and reused for every
	 * contribution.
	 */
	public PartialAggregateCollector(final PartialAggregateProvider partialAggregateProvider, IGlobalAggregateCollector delegate) {
		this.delegate = delegate;
		this.mapping = partialAggregateProvider.getDelegate().getHierarchicalMapping();
	}

	/** Creates a wrapper {@link IGlobalContributionHolder} whose mapping is the one of the partial provider. */
	@Override
	public void contribute(IGlobalContributionHolder holder, CountedCompleter<?> completer) throws ContributionException {
		// Only the mapping changes; the dictionaries, contributions, drop-condition fields,
		// partition id and timestamp all come from the original holder.
		final IGlobalContributionHolder restrictedHolder = new GlobalContributionHolder(
												this.mapping,
												holder.getMeasureDictionaries(),
												holder.getContributions(),
												holder.getDropConditionsFields(),
												holder.getPartitionId(),
												holder.getTimestamp());
		this.delegate.contribute(restrictedHolder, completer);
	}

	/** Forwards the holder as is, since there is no mapping projection to do on {@link IAggregatedContributionHolder}. */
	@Override
	public void contribute(IAggregatedContributionHolder holder, final CountedCompleter<?> completer) {
		this.delegate.contribute(holder, completer);
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is the delegate's own.
		return this.delegate.isEmpty();
	}
}
