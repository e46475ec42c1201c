package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.dic.IPointList;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.selsaren.pivot.cube.provider.impl.IsPointGrantedCompiledFilter;
import com.selsaren.pivot.cube.provider.impl.IsPointGrantedFilterVisitor;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.impl.QueryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the {@link com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction transaction} for the {@link
 * JustInTimeAggregateProviderBase underlying provider}.
 *
 * <p>The logic is implemented in {@link JustInTimeAggregateCollector collectors} and {@link
 * JustInTimeSinglePartitionCollector (partition) collectors}.
 */
public class JustInTimeTransaction extends
		AGlobalAggregateProviderTransaction<JustInTimeAggregateProviderBase, JustInTimeAggregateCollector> {

	/** The is point granted function compiler key to use on providers. */
	public static final String FILTER_COMPILATION_KEY = "JUST_IN_TIME_IS_POINT_GRANTED";

	/**
	 * Constructs a new {@link JustInTimeTransaction}.
	 * @param underlying the underlying aggregate provider
	 */
	public JustInTimeTransaction(final JustInTimeAggregateProviderBase underlying) {
		super(underlying);
	}

	/**
	 * Returns the point index of every non-empty collector.
	 * @param collectors the collectors to read
	 * @return the point lists, or {@code null} if there are no collectors
	 */
	private static List<IPointList> getImpactedPointsPerCollector(
			final List<? extends IAggregateCollector> collectors
	) {
		// Null and empty inputs both give null, but a non-empty list whose collectors are all null
		// or empty gives an empty list instead. Null entries are skipped.
		if (collectors != null && !collectors.isEmpty()) {
			final List<IPointList> impactedPointsPerList = new ArrayList<>(collectors.size());
			for (final IAggregateCollector collector : collectors) {
				if (collector != null) {
					// Every non-null collector passed here must be a
					// JustInTimeSinglePartitionCollector, or this cast fails.
					final JustInTimeSinglePartitionCollector partitionCollector =
							(JustInTimeSinglePartitionCollector) collector;
					if (!partitionCollector.isEmpty()) {
						impactedPointsPerList.add(partitionCollector.getOrCreatePointIndex());
					}
				}
			}
			return impactedPointsPerList;
		}
		return null;
	}

	/**
	 * Nothing is applied on commit. Versions are built from the epoch and the base only, so the
	 * transaction's collectors are not carried over.
	 */
	@Override
	public void asyncCommit(final CountedCompleter<?> action, final IEpoch epoch) {
		// NOP
	}

	@Override
	public void commit(IEpoch epoch) {
		// NOP
	}


	@Override
	public void rollback() {
		// NOP
	}

	@Override
	protected JustInTimeAggregateCollector createContributionCollector() {
		// Contributions and removals use the same collector type, bound to this transaction.
		return new JustInTimeAggregateCollector(this);
	}

	@Override
	protected JustInTimeAggregateCollector createRemovalCollector() {
		return new JustInTimeAggregateCollector(this);
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		// Map.of rejects null values, so the adds collector must exist when this is called. The
		// map has one entry, keyed by this provider's coordinate.
		return Map.of(base.getProviderCoordinate(), getAddsCollector());
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		// Same as for adds: the removals collector must be non-null for Map.of.
		return Map.of(base.getProviderCoordinate(), getRemovalsCollector());
	}

	@Override
	public void expandLocationsAsync(final CountedCompleter<?> completer,
			final List<? extends IGlobalAggregateProviderTransaction> transactions,
			final List<? extends IHierarchy> rangeHierarchies,
			final List<? extends IHierarchy> contributionHierarchies,
			final long contributionEpoch,
			final List<? extends IHierarchy> removalHierarchies,
			final long removalEpoch,
			final Collection<ILocation> locations,
			boolean computeRemovedCandidates,
			final IExpandLocationsResult result
	) {
		// A null hierarchy list means that side (contribution or removal) is not requested, and
		// its collectors are left out of the map.
		final boolean needContributionCollectors = contributionHierarchies != null;
		final boolean needRemovalCollectors = removalHierarchies != null;
		final var collectorsMap = getCollectorsMap(transactions, needContributionCollectors, needRemovalCollectors);

		// Fail fast if any partition overflows
		final var hasOverflowed = collectorsMap.values()
				.stream()
				.anyMatch(PartitionCollectors::hasOverflowed);
		if (hasOverflowed) {
			result.markOverflow();
			return;
		}

		// Returning here adds no pending count, so the caller's completer is not kept waiting.
		if (collectorsMap.isEmpty()) {
			return; // Nothing to do
		}

		final var context = getBase().getContext();
		final var hierarchicalMapping = getBase().getHierarchicalMapping();
		final var expansionContext =
				doCreateExpansionContext(
						context,
						hierarchicalMapping,
						rangeHierarchies,
						removalEpoch,
						contributionEpoch
				);
		// The user context snapshot is taken once on the calling thread, and every forked task
		// runs with it.
		final IContextSnapshot contextSnapshot = context.getAllUser();
		// Create individual tasks
		final List<? extends ContextualCancellableCountedCompleter<Void>> tasks = collectorsMap.values()
				.stream()
				.map(partitionCollectors -> new ExpandLocationsTask(
						completer,
						context,
						contextSnapshot,
						partitionCollectors,
						expansionContext,
						rangeHierarchies,
						locations,
						result,
						computeRemovedCandidates
				)).collect(Collectors.toList());
		// The pending count is raised by one per partition before forking, so the parent completer
		// cannot complete before its children.
		completer.addToPendingCount(tasks.size());
		QfsConcurrency.smartForkAll(tasks);
	}

	/**
	 * Returns a map of all the {@link JustInTimeSinglePartitionCollector per-partition collectors} whose
	 * correspond to a given set of transactions.
	 * @param transactions the transactions to get the partition collectors from
	 * @param needContributionResults whether the contribution collectors are considered
	 * @param needRemovalResults whether the removal collectors are considered
	 * @return the partition collectors
	 */
	private static Map<Integer, PartitionCollectors> getCollectorsMap(
			final List<? extends IGlobalAggregateProviderTransaction> transactions,
			final boolean needContributionResults,
			final boolean needRemovalResults
	) {
		// Collectors from all transactions are merged by partition id. For example, two
		// transactions that both touched partition 3 give one entry, with both collectors in its
		// lists.
		final var collectorsMap = new HashMap<Integer, PartitionCollectors>();
		// Every transaction in the list must be a JustInTimeTransaction, or the cast fails.
		transactions.stream()
				.map(JustInTimeTransaction.class::cast)
				.forEach(tx -> {
					// A transaction without a collector on a side adds nothing for that side.
					if (needContributionResults && tx.contributionCollector != null) {
						tx.contributionCollector.getSinglePartitionCollectors()
								.forEach((partitionId, singlePartitionCollector) -> {
									collectorsMap.computeIfAbsent(partitionId, PartitionCollectors::new)
											.contributionCollectors.add(singlePartitionCollector);
								});

					}
					if (needRemovalResults && tx.removalCollector != null) {
						tx.removalCollector.getSinglePartitionCollectors()
								.forEach((partitionId, singlePartitionCollector) -> {
									collectorsMap.computeIfAbsent(partitionId, PartitionCollectors::new)
											.removalCollectors.add(singlePartitionCollector);
								});

					}
				});
		return collectorsMap;
	}

	/**
	 * Update the maximum partition id used so far.
	 *
	 * @param maxPartitionId the new max partition id.
	 */
	void updateMaxPartitionId(final int maxPartitionId) {
		getBase().updateMaxPartitionId(maxPartitionId);
	}

	/**
	 * Contribution and removal collectors of one partition, taken from every transaction being
	 * expanded.
	 */
	private static class PartitionCollectors {
		protected final List<JustInTimeSinglePartitionCollector> contributionCollectors = new ArrayList<>();
		protected final List<JustInTimeSinglePartitionCollector> removalCollectors = new ArrayList<>();
		protected final int partitionId;

		public PartitionCollectors(final int partitionId) {
			this.partitionId = partitionId;
		}

		public boolean hasOverflowed() {
			return Stream.concat(
					this.contributionCollectors.stream(),
					this.removalCollectors.stream()
			).anyMatch(JustInTimeSinglePartitionCollector::hasOverflowed);
		}
	}

	/**
	 * The security-and-filter of the context is compiled once and shared by all partition tasks.
	 * The result is memoized in the query cache under FILTER_COMPILATION_KEY, for the given epochs
	 * and hierarchies.
	 */
	private static JustInTimeAggregateCollectorExpansionContext doCreateExpansionContext(
			final IContext context,
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final long removalEpoch,
			final long contributionEpoch
	) {
		final IFilterVisitor<Predicate<int[]>> visitor = new DictionarizingFilterVisitor<>(
				createFilterCompiler(),
				mapping
		);
		final var compiledFilter = FilterVisitHelper.<Predicate<int[]>, IsPointGrantedCompiledFilter>memoizedFilterVisit(
				CubeFilter.getSecurityAndFilter(context),
				QueryCache.getFromContext(context),
				removalEpoch,
				contributionEpoch,
				hierarchies,
				mapping,
				visitor,
				FILTER_COMPILATION_KEY,
				IsPointGrantedCompiledFilter::new
		);
		return new JustInTimeAggregateCollectorExpansionContext(compiledFilter);
	}

	private static IsPointGrantedFilterVisitor createFilterCompiler() {
		return new IsPointGrantedFilterVisitor();
	}


	/**
	 * Object to store the collector expansion context.
	 * Can be used by every single partition collector.
	 * Contains pre-compiled what is needed from the original filter
	 */
	static class JustInTimeAggregateCollectorExpansionContext
			implements IAggregateCollector.IAggregateCollectorExpansionContext {
		protected final IsPointGrantedCompiledFilter compiledFilter;

		/**
		 * Constructor
		 * @param compiledFilter The compiled filter
		 */
		public JustInTimeAggregateCollectorExpansionContext(final IsPointGrantedCompiledFilter compiledFilter) {
			this.compiledFilter = compiledFilter;
		}
	}

	/**
	 * Expands the locations for one partition into a private result, then merges that result into
	 * the shared one.
	 */
	private class ExpandLocationsTask extends ContextualCancellableCountedCompleter<Void> {

		protected final JustInTimeAggregateCollectorExpansionContext expansionContext;
		protected final List<? extends IHierarchy> rangeHierarchies;
		protected final Collection<ILocation> locations;
		protected final IExpandLocationsResult result;
		protected final boolean computeRemovedCandidates;
		private final PartitionCollectors partitionCollectors;

		/**
		 * Constructor.
		 *
		 * @param completer the parent completer
		 * @param contextValues the context values to propagate into this task execution.
		 * @param contextSnapshot the {@link IContextSnapshot} to set during execution.
		 * @param partitionCollectors the collectors of the partition to expand
		 * @param expansionContext the {@link JustInTimeAggregateCollectorExpansionContext}
		 * @param rangeHierarchies the list of hierarchies in the range
		 * @param locations The locations to be expanded
		 * @param result The result of the expansion
		 * @param computeRemovedCandidates true if computing 'removedly impacted' locations too
		 */
		public ExpandLocationsTask(
				final CountedCompleter<?> completer,
				final IContext contextValues,
				final IContextSnapshot contextSnapshot,
				final PartitionCollectors partitionCollectors,
				final JustInTimeAggregateCollectorExpansionContext expansionContext,
				final List<? extends IHierarchy> rangeHierarchies,
				final Collection<ILocation> locations,
				final IExpandLocationsResult result,
				final boolean computeRemovedCandidates
		) {
			super(completer, contextValues, contextSnapshot);
			this.partitionCollectors = partitionCollectors;
			this.expansionContext = expansionContext;
			this.rangeHierarchies = rangeHierarchies;
			this.locations = locations;
			this.result = result;
			this.computeRemovedCandidates = computeRemovedCandidates;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// 1 - Compute locations
			final IExpandLocationsResult partialResult = new ExpandLocationResult(result.getExpandedLocationsMaxSize());
			if (result.hasOverflowed()) {
				return;
			}
			expandLocations(partialResult);
			// 2 - add result
			// Take the lock of the result as it is shared
			synchronized (result) {
				if (!result.hasOverflowed()) {
					result.addExpandedLocations(partialResult.getExpandedLocations());
				}
				if (computeRemovedCandidates && !result.hasOverflowed()) {
					result.addRemovedLocationsCandidates(partialResult.getRemovedLocationsCandidates());
				}
			}
		}

		/**
		 * Expands the inputed locations in the different collectors.
		 *
		 * <p>When removed candidates are computed, it is done in two steps:
		 * <ul>
		 *     <li>expands the "removedly" impacted locations using the removal collectors</li>
		 *     <li>expands the "addly" impacted locations using the contributions collectors</li>
		 * </ul>
		 * Otherwise both are expanded together.
		 *
		 * @param result the target of the expansion
		 */
		private void expandLocations(IExpandLocationsResult result) {
			final var impactedContributionsPointsPerCollector = getImpactedPointsPerCollector(partitionCollectors.contributionCollectors);
			final var impactedRemovalsPointsPerCollector = getImpactedPointsPerCollector(partitionCollectors.removalCollectors);
			// The limit applies to each getImpactedLocations call separately, not to their sum.
			int expandedLocationsMaxSize = result.getExpandedLocationsMaxSize();
			// Expands first with the removal collectors
			if (computeRemovedCandidates) {
				// The null contribution list restricts this pass to removal points, so its
				// locations can be recorded as removed candidates.
				final var impactedRemovalLocations = getImpactedLocations(
						null,
						impactedRemovalsPointsPerCollector,
						expandedLocationsMaxSize);

				// Removal locations go into both the expanded set and the removed candidates.
				// Contributions are expanded only if this did not overflow.
				result.addExpandedLocations(impactedRemovalLocations);
				if (!result.hasOverflowed()) {
					result.addRemovedLocationsCandidates(impactedRemovalLocations);

					// Then with the contributions
					final var impactedContributionLocations = getImpactedLocations(
							impactedContributionsPointsPerCollector,
							null,
							expandedLocationsMaxSize);

					result.addExpandedLocations(impactedContributionLocations);
				}
			} else if (!result.hasOverflowed()) {
				/* Expand simultaneously if we do not keep track of locations that were impacted in a removedly way */
				final var impactedLocations = getImpactedLocations(
						impactedContributionsPointsPerCollector,
						impactedRemovalsPointsPerCollector,
						expandedLocationsMaxSize);
				result.addExpandedLocations(impactedLocations);
			}
		}

		/**
		 * Returns the locations that are impacted when expanding
		 * the input locations according to the input points.
		 *
		 * @param contributionCollectors the impacted points of the contribution collectors.
		 * @param removalCollectors the impacted points of the removal collectors.
		 * @param expandedLocationsMaxSize the maximum number of impacted locations.
		 * @return the impacted locations.
		 */
		private Set<ILocation> getImpactedLocations(
				List<IPointList> contributionCollectors,
				List<IPointList> removalCollectors,
				int expandedLocationsMaxSize
		) {
			// The mapping is read straight from the base because this runs on a query thread.
			return JustInTimeExpandLocationProcedure.expandLocations(
					JustInTimeTransaction.this.base.getHierarchicalMapping(), // we are on a query-thread
					expansionContext,
					rangeHierarchies,
					locations,
					contributionCollectors,
					removalCollectors,
					expandedLocationsMaxSize,
					JustInTimeTransaction.this.base.printTimings);
		}
	}
}
