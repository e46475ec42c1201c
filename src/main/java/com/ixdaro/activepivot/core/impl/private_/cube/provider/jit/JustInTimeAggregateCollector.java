package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.impl.CollectorUtils;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.function.BiConsumer;

/**
 * An aggregate collector for JIT provider.
 * <p/>
 * Contribution is dispatched by partition. Each contribution is forked as a ForkJoinTask to perform
 * the actual contribution asynchronously.
 *
 * @see JustInTimeSinglePartitionCollector
 */
public class JustInTimeAggregateCollector implements IGlobalAggregateCollector {

	/** Transaction object containing contributions. */
	private final JustInTimeTransaction transaction;

	/** Individual collectors, per partition id. */
	private final ConcurrentHashMap<Integer, JustInTimeSinglePartitionCollector> singlePartitionCollectors;

	/**
	 * Constructor.
	 *
	 * @param transaction      The transaction in which to write the contributions.
	 */
	public JustInTimeAggregateCollector(final JustInTimeTransaction transaction) {
		this.transaction = transaction;
		this.singlePartitionCollectors = new ConcurrentHashMap<>();
	}

	@Override
	public void contribute(final IGlobalContributionHolder holder, final CountedCompleter<?> completer) throws ContributionException {
		// Fact holders and aggregated holders take the same dispatch path. They differ only in the
		// CollectorUtils action run against the partition collector.
		doContribute(holder, holder.getPartitionId(), completer, CollectorUtils::contributeFacts);
	}

	@Override
	public void contribute(
			final IAggregatedContributionHolder holder,
		final CountedCompleter<?> completer
	) {
		doContribute(holder, holder.getPartitionId(), completer, CollectorUtils::contributeAggregates);
	}

	/**
	 * The transaction's max partition id is raised before the collector is fetched. The
	 * completer's pending count is raised by one before the fork, so the completer cannot finish
	 * before this contribution has run. Each call adds exactly one pending task.
	 */
	private <HolderT> void doContribute(
			final HolderT holder,
			final int partitionId,
			final CountedCompleter<?> completer,
			final BiConsumer<IAggregateCollector, HolderT> contributionAction
	) {
		// Update the tx estimated max partition ID
		this.transaction.updateMaxPartitionId(partitionId);
		// Get the collector corresponding to the partition ID of this contribution
		final JustInTimeSinglePartitionCollector collector = getCollector(partitionId);
		// Perform the contribution as an asynchronous task
		final CancellableCountedRunnable<Void> task =
				CancellableCountedRunnable.running(completer, cxt -> contributionAction.accept(collector, holder));
		// increment how many asynchronous tasks the completer have to wait for
		completer.addToPendingCount(1);
		// Submit contribution
		task.fork();
	}

	/**
	 * @param storePartitionId the partition ID
	 * @return the {@link JustInTimeSinglePartitionCollector} corresponding to the given partition ID. Uses
	 * {@link #singlePartitionCollectors} and creates a new one if none was created yet.
	 */
	private JustInTimeSinglePartitionCollector getCollector(int storePartitionId) {
		// computeIfAbsent on the ConcurrentHashMap creates at most one collector per partition,
		// even under concurrent contributions. Every collector writes into the same transaction.
		return singlePartitionCollectors.computeIfAbsent(
				storePartitionId,
				sub -> new JustInTimeSinglePartitionCollector(this.transaction)
		);
	}

	@Override
	public boolean isEmpty() {
		// The size is read before and after the scan. Only the arrival of a new partition is
		// detected this way. A contribution into an existing collector during the scan does not
		// change the size.
		final int oldSize = this.singlePartitionCollectors.size();
		final boolean result = this.singlePartitionCollectors.values().stream()
				.allMatch(JustInTimeSinglePartitionCollector::isEmpty);
		// invalidate if the size has changed, which means that some contributions occurred during the validation.
		final int newSize = this.singlePartitionCollectors.size();
		if (newSize != oldSize) {
			// Collectors have changed while checking them
			throw new IllegalStateException(
					"isEmpty() must not be called until all contributions are done"
			);
		}
		return result;
	}

	/**
	 * Gives access to the internal state of this collector.
	 *
	 * @return the collectors
	 */
	Map<Integer, JustInTimeSinglePartitionCollector> getSinglePartitionCollectors() {
		// This returns the live map, not a copy, so later contributions show up in it.
		return this.singlePartitionCollectors;
	}
}
