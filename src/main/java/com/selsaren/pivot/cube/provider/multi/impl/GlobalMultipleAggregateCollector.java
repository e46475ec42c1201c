/*
 * Sends one contribution to a main collector and to every partial collector, so each receives the
 * same facts or aggregates. Each contribute call builds one task for the underlying collector plus
 * one per entry of the partial map. It then raises the caller's completer pending count by that
 * total. The tasks are forked when already running in a fork-join pool, or invoked one after
 * another otherwise. Emptiness is judged from the underlying collector alone.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.function.TriConsumer;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class GlobalMultipleAggregateCollector implements IGlobalAggregateCollector {

	@Getter
	protected final IGlobalAggregateCollector underlyingCollector;
	@Getter
	protected final Map<ProviderCoordinate, IPartialAggregateCollector> partialCollectors;

	@Override
	public void contribute(IGlobalContributionHolder holder, CountedCompleter<?> completer) throws ContributionException {
		// Fact contributions go through a wrapper that turns the checked ContributionException
		// into a runtime exception naming the partition.
		final CancellableCountedCompleter<?>[] tasks = createContributionTasks(holder, completer, this::contributeProviderWithFacts);
		executeContributionTasks(tasks);
	}

	@Override
	public void contribute(IAggregatedContributionHolder holder, CountedCompleter<?> completer) {
		final CancellableCountedCompleter<?>[] tasks = createContributionTasks(holder, completer, this::contributeProviderWithAggregates);
		executeContributionTasks(tasks);
	}

	private <C> CancellableCountedCompleter<?>[] createContributionTasks(
			final C holder,
			final CountedCompleter<?> completer,
			final TriConsumer<IGlobalAggregateCollector, C, CountedCompleter<?>> taskCreator) {
		// Example: with two partial collectors, three tasks are built; slot 0 targets the
		// underlying collector, and slots 1 and 2 target the partials in map iteration order.
		final int storageCount = partialCollectors.size();
		final int taskCount = 1 + storageCount;
		final CancellableCountedCompleter<?>[] tasks = new CancellableCountedCompleter<?>[taskCount];
		// Each task gets the caller's completer as parent and hands itself to the collector as
		// completer, so work the collector attaches is counted under this task.
		tasks[0] = CancellableCountedRunnable.running(completer, (self) -> taskCreator.accept(underlyingCollector, holder, self));
		int s = 0;
		for (final IPartialAggregateCollector collector : partialCollectors.values()) {
			tasks[1 + s] = CancellableCountedRunnable.running(completer, (self) -> taskCreator.accept(collector, holder, self));
			++s;
		}
		// The pending count is raised for every task before any of them runs, so the parent
		// completer keeps waiting until each task has completed.
		completer.addToPendingCount(tasks.length);
		return tasks;
	}

	private void contributeProviderWithFacts(IGlobalAggregateCollector collector, IGlobalContributionHolder contributions, CountedCompleter<?> completer) {
		try {
			collector.contribute(contributions, completer);
		} catch (ContributionException e) {
			// This method serves as the task body and declares no checked exception, so the
			// ContributionException is rethrown unchecked, together with the partition id.
			throw new IxdaRoRuntimeException("Cannot contribute data from partition " + contributions.getPartitionId(), e);
		}
	}

	private void contributeProviderWithAggregates(IGlobalAggregateCollector collector, IAggregatedContributionHolder contributions, CountedCompleter<?> completer) {
		collector.contribute(contributions, completer);
	}

	private void executeContributionTasks(final CancellableCountedCompleter<?>[] tasks) {
		// Outside a fork-join pool the tasks run sequentially in the calling thread, in array
		// order, with the underlying collector first.
		final boolean useForkJoinPool = ForkJoinTask.inForkJoinPool();
		if (useForkJoinPool) {
			QfsConcurrency.smartForkAll(tasks);
		} else {
			for (final CancellableCountedCompleter<?> task : tasks) {
				task.invoke();
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Partial collectors are not consulted.
		return underlyingCollector.isEmpty();
	}
}
