package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.impl.GlobalMultipleAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holder transaction that sends each operation to the fallback provider's transaction and to one
 * transaction per partial provider. Providers are committed during prepare-commit, and commit
 * itself does nothing.
 */
public class AggregateProviderHolderTransaction
		implements IAggregateProviderHolderTransaction {

	/**
	 * Abstract action for the operations that must be executed on each provider.
	 * 
	 */
	protected abstract class ATransactionAction extends BoundedAction {

		/** The underlying global aggregate providers */
		protected final List<IMultiVersionGlobalAggregateProvider> underlyings;

		/** The prepare-commit epoch */
		protected final IEpoch epoch;

		/**
		 * Constructor
		 * 
		 * @param epoch      the prepare-commit epoch
		 */
		protected ATransactionAction(IEpoch epoch) {
			super();
			this.underlyings = new ArrayList<>();
			this.epoch = epoch;
			// First the fallback provider
			this.underlyings.add(base.fallbackProvider);
			// Then the partial providers
			base.partialProviders.values()
					.forEach(p -> this.underlyings.add(p.getDelegate()));
		}

		public void execute() throws Exception {
			// Splits into recursive subtasks only when already running on a fork-join worker.
			// Otherwise every provider is processed on the calling thread.
			if (ForkJoinTask.inForkJoinPool()) {
				RecursiveBoundedAction.execute(this);
			} else {
				executeAll();
			}
		}

		@Override
		public void execute(final int from, final int to) throws Exception {
			for (int t = from; t < to; t++) {
				IMultiVersionGlobalAggregateProvider underlying = this.underlyings.get(t);
				doExecute(underlying, this.epoch);
			}
		} 
		
		/**
		 * Process the transaction for the given provider, and for the given epoch.
		 * @param underlying the provider to process
		 * @param epoch the epoch to process it for
		 * @throws Exception if the processing fails
		 */
		protected abstract void doExecute(final IMultiVersionGlobalAggregateProvider underlying, final IEpoch epoch) throws Exception;

		@Override
		public int getSize() {
			return this.underlyings.size();
		}

		@Override
		public int getThreshold() {
			// A threshold of 1 lets each provider become its own subtask, so with N providers up
			// to N commits can run in parallel.
			return 1;
		}

	}

	/** The base holder */
	final AggregateProviderHolderBase base;

	/** The epoch at which the transaction was created */
	final IEpoch initialEpoch;

	/**
	 * Collector for the global tuple contributions.
	 */
	GlobalMultipleAggregateCollector globalAggregateContributionsCollector;

	/**
	 * Collector for the global tuple removals.
	 */
	GlobalMultipleAggregateCollector globalAggregateRemovalsCollector;

	/** The transactions of the partial providers */
	final Map<PartialAggregateProvider, IGlobalAggregateProviderTransaction> partialProviderTransactions;

	/** The transaction of the non-partial provider */
	final IGlobalAggregateProviderTransaction defaultProviderTransaction;

	/**
	 * Constructor.
	 */
	public AggregateProviderHolderTransaction(final AggregateProviderHolderBase base, final IEpoch initialEpoch) {
		super();

		this.base = base;
		this.initialEpoch = initialEpoch;

		this.globalAggregateContributionsCollector = createContributionsCollector();

		this.globalAggregateRemovalsCollector = createRemovalsCollector();
		
		// Keep this after the collector creation above, which calls getOrCreateTransaction on the
		// same fallback and partial providers.
		this.defaultProviderTransaction = base.fallbackProvider.getTransaction();

		// Keyed by provider instance. ExpandLocationTask looks up the selected partial provider
		// here, so all transactions expanded together must come from holders sharing the same
		// provider instances, or the lookup yields null.
		this.partialProviderTransactions = base.partialProviders.values().stream()
				.collect(Collectors.toMap(Function.identity(), p -> p.getDelegate().getTransaction()));

	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// From here on, a collector that was empty is null. isEmpty, getAllAddCollectors and
		// getAllRemovalCollectors then fail on this transaction.
		dereferenceEmptyCollectors();

		// Execute on self
		try {
			final ATransactionAction commitAction = new ATransactionAction(epoch) {

				@Override
				protected void doExecute(IMultiVersionGlobalAggregateProvider underlying, IEpoch epoch) throws Exception {
					underlying.commit(epoch);
				}

			};
			commitAction.execute();
		} catch (final RuntimeException re) {
			throw re;
		} catch (final Exception ex) {
			throw new IxdaRoRuntimeException("Commit exception on " + this, ex);
		}

	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// pass
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		rollback();
	}

	@Override
	public boolean isEmpty() {
		return this.globalAggregateContributionsCollector.isEmpty() && this.globalAggregateRemovalsCollector.isEmpty();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		final CompletionSync sync = new CompletionSync();
		// asyncPrepareCommit commits every provider before it returns.
		asyncPrepareCommit(sync, epoch);
		sync.invoke();
	}

	@Override
	public void commit(final IEpoch epoch) {
		// pass
	}

	@Override
	public void rollback() {
		try {
			// No epoch is given for rollback, and doExecute ignores it.
			final ATransactionAction rollbackAction = new ATransactionAction(null) {

				@Override
				protected void doExecute(IMultiVersionGlobalAggregateProvider component, IEpoch epoch) throws Exception {
					component.rollback();
				}
			};
			rollbackAction.execute();
		} catch (Exception ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	private GlobalMultipleAggregateCollector createContributionsCollector() {
		// Each partial provider coordinate gets its own PartialAggregateCollector over that
		// provider's transaction adds collector. The fallback adds collector is the underlying
		// one.
		IGlobalAggregateCollector underlying = base.fallbackProvider.getOrCreateTransaction().getAddsCollector();
		Map<ProviderCoordinate, IPartialAggregateCollector> partials = base.partialProviders.entrySet().stream()
				.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> {
					return new PartialAggregateCollector(e.getValue(), e.getValue().getDelegate().getOrCreateTransaction().getAddsCollector());
				}));
		return new GlobalMultipleAggregateCollector(underlying, partials);
	}
	
	private GlobalMultipleAggregateCollector createRemovalsCollector() {
		IGlobalAggregateCollector underlying = base.fallbackProvider.getOrCreateTransaction().getRemovalsCollector();
		Map<ProviderCoordinate, IPartialAggregateCollector> partials = base.partialProviders.entrySet().stream()
				.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> {
					return new PartialAggregateCollector(e.getValue(), e.getValue().getDelegate().getOrCreateTransaction().getRemovalsCollector());
				}));
		return new GlobalMultipleAggregateCollector(underlying, partials);
	}
	
	private void dereferenceEmptyCollectors() {
		// this method is called before trying to commit the partitions
		// so we don't need the collectors anymore from, and beyond here
		if (this.globalAggregateContributionsCollector.isEmpty()) {
			this.globalAggregateContributionsCollector = null;
		}
		if (this.globalAggregateRemovalsCollector.isEmpty()) {
			this.globalAggregateRemovalsCollector = null;
		}
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		return indexCollectors(this.globalAggregateContributionsCollector);
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		return indexCollectors(this.globalAggregateRemovalsCollector);
	}
	
	@Override
	public IAggregateProviderHolderBase getBase() {
		return this.base;
	}
	
	@Override
	public void expandLocationsAsync(CountedCompleter<?> completer,
			List<? extends IAggregateProviderHolderTransaction> transactions,
			List<? extends IHierarchy> rangeHierarchies, List<? extends IHierarchy> contributionHierarchies,
			long contributionEpoch, List<? extends IHierarchy> removalHierarchies, long removalEpoch,
			Collection<ILocation> locations, boolean computeRemovedCandidates, IExpandLocationsResult result) {

		final int numLocations = locations.size();
		// With no locations the completer's pending count is left untouched, so it never waits for
		// a task that is not created.
		if (numLocations == 0) {
			// Nothing to do, don't even trigger the completion.
			return;
		}

		final IContext context;
		final IContextSnapshot contextSnapshot;
		final ISubCubeProperties subCubeProperties;
		final ICubeFilter filter;

		final IAggregateProviderHolderBase cubeHolder = this.getBase();
		context = cubeHolder.getContext();
		if (context != null) {
			contextSnapshot = context.getAllUser();
			subCubeProperties = context.get(ISubCubeProperties.class);
			filter = CubeFilter.getFromContext(context);
		} else {
			contextSnapshot = null;
			subCubeProperties = null;
			filter = null;
		}

		// Raise the pending count once per location before any fork, so a task that finishes early
		// cannot bring the count to zero and complete the parent. For example, 3 locations add 3:
		// two tasks are forked and the third runs on this thread.
		completer.addToPendingCount(numLocations);

		Iterator<ILocation> it = locations.iterator();
		while (true) {
			// The first it.next() cannot fail because numLocations is at least 1.
			final ExpandLocationTask task = new ExpandLocationTask(completer, context, contextSnapshot,
					subCubeProperties, it.next(), filter, transactions, rangeHierarchies, contributionHierarchies,
					contributionEpoch, removalHierarchies, removalEpoch, computeRemovedCandidates, result);
			if (it.hasNext()) {
				task.fork();
			} else {
				// The last location runs inline instead of being forked.
				task.compute();
				break;
			}
		}
	}

	protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;
		
		protected final ISubCubeProperties subCubeProperties;
		protected final ILocation location;
		protected ICubeFilter filter;

		protected final List<? extends IAggregateProviderHolderTransaction> transactions;

		protected final List<? extends IHierarchy> rangeHierarchies;
		protected final List<?extends IHierarchy> contributionHierarchies;
		protected final long contributionEpoch;
		protected final List<? extends IHierarchy> removalHierarchies;
		protected final long removalEpoch;
		protected final boolean computeRemovedCandidates;
		protected final IExpandLocationsResult globalResult;

		protected IExpandLocationsResult partialResult;
		protected PartialAggregateProvider partialProvider;

		public ExpandLocationTask(CountedCompleter<?> completer, IContext contextToSet,
				IContextSnapshot contextSnapshotToSet, ISubCubeProperties subCubeProperties, ILocation location,
				ICubeFilter filter,
				List<? extends IAggregateProviderHolderTransaction> transactions,
				List<? extends IHierarchy> rangeHierarchies, List<?extends IHierarchy> contributionHierarchies,
				long contributionEpoch, List<? extends IHierarchy> removalHierarchies, long removalEpoch,
				boolean computeRemovedCandidates, IExpandLocationsResult globalResult) {

			super(completer, contextToSet, contextSnapshotToSet);

			this.subCubeProperties = subCubeProperties;
			this.location = location;
			this.filter = filter;
			this.transactions = transactions;
			
			this.rangeHierarchies = rangeHierarchies;
			this.contributionHierarchies = contributionHierarchies;
			this.contributionEpoch = contributionEpoch;
			this.removalHierarchies = removalHierarchies;
			this.removalEpoch = removalEpoch;
			this.computeRemovedCandidates = computeRemovedCandidates;
			this.globalResult = globalResult;
		}

		@Override
		protected void computeSafely() throws Throwable {

			// ----- Find the partial provider and its transaction
			
			// Select the partial provider
			this.partialProvider = base.partialProviderSelector.selectProvider(
					base.partialProviders.values(),
					this.location,
					this.filter,
					null, // matching measures, not required at this stage
					this.rangeHierarchies,
					this.subCubeProperties);

			// Select the transaction matching the partial provider
			final List<IGlobalAggregateProviderTransaction> locTransactions = new ArrayList<>(this.transactions.size());
			if (this.partialProvider != null) {
				for (IAggregateProviderHolderTransaction t : this.transactions) {
					// Every transaction in the list must be an AggregateProviderHolderTransaction.
					// locTransactions keeps the order of transactions.
					final AggregateProviderHolderTransaction transaction = (AggregateProviderHolderTransaction) t;
					locTransactions.add(transaction.partialProviderTransactions.get(this.partialProvider));
				}
			} else {
				for (IAggregateProviderHolderTransaction t : this.transactions) {
					locTransactions.add(((AggregateProviderHolderTransaction) t).defaultProviderTransaction);
				}
			}
			
			// ----- Run the expand location on the provider

			this.partialResult = new ExpandLocationResult(this.globalResult.getExpandedLocationsMaxSize());

			// Execute the expand-location method on the first transaction
			// (the others will be executed recursively, if necessary)
			final List<? extends IHierarchy> restrictedContribHiers;
			final List<? extends IHierarchy> restrictedRemovedHiers;
			final List<? extends IHierarchy> restrictedRangeHiers;
			final ILocation restrictedLoc;
			
			if (this.partialProvider == null) {
				// No partial provider to take into account: keep the hierarchies unchanged
				restrictedContribHiers = this.contributionHierarchies;
				restrictedRemovedHiers = this.removalHierarchies;
				restrictedRangeHiers = this.rangeHierarchies;
				restrictedLoc = this.location;
			} else {
				// Restrict the hierarchies and location, if we have a partial provider, which is
				// necessary to query the provider's transaction correctly.
				restrictedRangeHiers = this.rangeHierarchies != null
						? this.partialProvider.restrictHierarchies(this.rangeHierarchies)
						: null;
				restrictedContribHiers = this.contributionHierarchies != null
						? this.partialProvider.restrictHierarchies(this.contributionHierarchies)
						: null;
				restrictedRemovedHiers = this.removalHierarchies != null
						? this.partialProvider.restrictHierarchies(this.removalHierarchies)
						: null;
				// The location is restricted to the partial provider's scope.
				// expandPartialLocations maps the results back with expandScope.
				restrictedLoc = this.partialProvider.restrictScope(this.location);
			}
			
			// This task is passed as the completer, so the nested expansion counts toward its
			// completion before onRegularCompletion merges partialResult. The transactions list
			// must not be empty.
			locTransactions.get(0).expandLocationsAsync(
					this,
					locTransactions,
					restrictedRangeHiers,
					restrictedContribHiers, this.contributionEpoch,
					restrictedRemovedHiers, this.removalEpoch,
					Collections.singleton(restrictedLoc),
					this.computeRemovedCandidates,
					this.partialResult);
				
		}
		
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Stop the search if the partial result has overflown
			if (!this.globalResult.hasOverflowed()) {

				// When expanding elements, this method gets the list of locations these tuples
				// could be in. Note that this is a list, because of common members which are also
				// shared by other providers.
				Set<ILocation> partialExpandedLocations = this.partialResult.getExpandedLocations();

				// A null set means the partial search overflowed. An empty set means nothing was
				// found and nothing is merged.
				if (partialExpandedLocations != null) {

					if (!partialExpandedLocations.isEmpty()) {

						// Expand the partial locations into global ones, if a partial provider is defined.
						final Set<ILocation> globalExpandedLocations =
								expandPartialLocations(partialExpandedLocations);

						// Add the global locations to the global result.
						// Note that the synchronized block is required in this CountedCompleter,
						// as the tasks may complete concurrently.
						synchronized (ExpandLocationTask.this.globalResult) {
							ExpandLocationTask.this.globalResult.addExpandedLocations(globalExpandedLocations);
						}

					}

				} else {

					// If the expanded locations is null, it means the search has overflown.
					// We transmit this information to the global result via the markOverflow()
					// method.
					synchronized (ExpandLocationTask.this.globalResult) {
						ExpandLocationTask.this.globalResult.markOverflow();
					}

				}

				// Same mechanism for removed locations candidates
				final Set<ILocation> partialRemovedCandidates = this.partialResult.getRemovedLocationsCandidates();
				if (null != partialRemovedCandidates) {

					if (!partialRemovedCandidates.isEmpty()) {

						// Expand the partial candidates into global ones, if a partial provider is defined.
						final Set<ILocation> globalRemovedCandidates =
								expandPartialLocations(partialRemovedCandidates);

						synchronized (ExpandLocationTask.this.globalResult) {
							ExpandLocationTask.this.globalResult.addRemovedLocationsCandidates(globalRemovedCandidates);
						}

					}

				} else {

					synchronized (ExpandLocationTask.this.globalResult) {
						ExpandLocationTask.this.globalResult.markOverflow();
					}

				}

			}

		}
		
		/**
		 * Expand partial locations into global locations, if necessary, to be merged
		 * into the global search result.
		 * @param partialLocations the partial locations to expand if necessary
		 * @return the expanded global locations
		 */
		protected Set<ILocation> expandPartialLocations(Set<ILocation> partialLocations) {

			// Several partial locations can expand to the same global location, and the HashSet
			// keeps each one once. Without a partial provider, the given set itself is returned.
			if (this.partialProvider != null) {
				// We have a partial provider, so we must expand the locations
				final Set<ILocation> globalLocations = new HashSet<>(partialLocations.size());
				for (ILocation partialLoc : partialLocations) {
					globalLocations.add(this.partialProvider.expandScope(partialLoc));
				}
				return globalLocations;
			} else {
				// No partial provider, hence no expansion (default behavior)
				return partialLocations;
			}
		}

	}

	/**
	 * Index the aggregate collectors according to their provider identifiers.
	 * @param multipleCollector the multiple collector to convert to an (indexable) collection
	 * @return a map of provider identifiers to their aggregate collector, for the given multiple collector
	 */
	private Map<ProviderCoordinate, IGlobalAggregateCollector> indexCollectors(GlobalMultipleAggregateCollector multipleCollector) {
		// The fallback collector is put first, so a partial collector with the same coordinate
		// would replace it. A null collector, left by dereferenceEmptyCollectors, fails here.
		final Map<ProviderCoordinate, IGlobalAggregateCollector> mapping = new HashMap<>();
		mapping.put(base.getFallbackProviderCoordinate(), multipleCollector.getUnderlyingCollector());
		mapping.putAll(multipleCollector.getPartialCollectors());
		return mapping;
	}

}
