/*
 * Merges several single-pivot transaction infos into one impact calculation that covers all of
 * their epochs together. complete() must run first: with one info it hands back that info
 * unwrapped, otherwise it builds three per-hierarchy epoch-range lists that the expand and impact
 * methods read. Each impact path first checks the analysis hierarchies, which can mark the result
 * overflowed. If that does not happen, the first provider-holder transaction drives expansion
 * across every collected transaction. An overflowed result falls back to treating all given
 * locations as impacted.
 */
package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Composite impact calculator.
 * 
 */
public class CompositeActivePivotTransactionInfo extends ACompositeActivePivotTransactionInfo<ActivePivotTransactionInfo, IMultiVersionActivePivot> {

	/** The contribution hierarchies */
	protected List<IHierarchy> contributionHierarchies;
	/** The removal hierarchies */
	protected List<IHierarchy> removalHierarchies;
	/** The range hierarchies, from the oldest previous epoch to the current epoch */
	protected transient List<IHierarchy> rangeHierarchies;

	/**
	 * Constructor.
	 * 
	 * @param pivot the pivot
	 */
	public CompositeActivePivotTransactionInfo(IMultiVersionActivePivot pivot) {
		super(pivot);
	}

	/**
	 * @return The list of all the impacted provider holders
	 */
	protected List<? extends IAggregateProviderHolderTransaction> getProviderTransactions() {
		// Casts each info to ActivePivotTransactionInfo to read its provider-holder transaction,
		// skipping infos whose transaction is null, so the list may be empty.
		List<IAggregateProviderHolderTransaction> transactions = new ArrayList<>(this.infos.size());

		for (IActivePivotTransactionInfo info : this.infos) {
			IAggregateProviderHolderTransaction trans = ((ActivePivotTransactionInfo) info).providerHolderTransaction;
			if (trans != null) {
				transactions.add(trans);
			}
		}
		return transactions;
	}

	@Override
	public IActivePivotTransactionInfo complete() {
		int numInfos = this.infos.size();
		// With a single info, that info is returned as is and the range lists here stay null. The
		// caller must use the returned object rather than this composite.
		if (numInfos == 1) {
			// Unwrap single transaction
			return this.infos.get(0);
		} else {
			// Prepare for impact calculation
			List<? extends IMultiVersionHierarchy> mvHierarchies = this.mvPivot.getHierarchies();
			// Needs at least one info, because get(0) is read here. The first info gives the
			// oldest epoch and getLastInfo() gives the newest.
			long oldestEpochId = this.infos.get(0).getEpoch().getId();
			long currentEpochId = getLastInfo().getEpoch().getId();

			this.contributionHierarchies = new ArrayList<>(mvHierarchies.size());

			for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
				this.contributionHierarchies.add(mvHierarchies.get(h).getRange(oldestEpochId, currentEpochId));
			}

			// Removal ranges run over the previous versions' epochs. For infos at epochs 5, 6 and
			// 7 whose previous versions are at 4, 5 and 6, contributions span 5..7, removals span
			// 4..6 and the full range spans 4..7.
			long prevOldestEpochId = this.infos.get(0).previousPivotVersion.getEpochId();
			long prevCurrentEpochId = getLastInfo().previousPivotVersion.getEpochId();

			this.removalHierarchies = new ArrayList<>(mvHierarchies.size());

			for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
				this.removalHierarchies.add(mvHierarchies.get(h).getRange(prevOldestEpochId, prevCurrentEpochId));
			}

			this.rangeHierarchies = new ArrayList<>(mvHierarchies.size());

			for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
				this.rangeHierarchies.add(mvHierarchies.get(h).getRange(prevOldestEpochId, currentEpochId));
			}
		}

		// The range lists are filled before super.complete() runs, whatever that call does with
		// the infos.
		return super.complete();
	}

	@Override
	public void expandImpactedLocationsAsync(final CountedCompleter<?> completer, final Collection<ILocation> locations, IExpandLocationsResult result) {
		// Uses the multiversion pivot's context, not a single version's context, for the task it
		// registers as a child of the completer and then computes inline.
		final ExpandLocationTask task = new ExpandLocationTask(completer, this.mvPivot.getContext(), locations, result);
		CancellableCountedCompleterWithChildren.addChild(completer, task);
		task.compute();
	}

	protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;
		protected final Collection<ILocation> locations;
		protected final IExpandLocationsResult result;

		public ExpandLocationTask(CountedCompleter<?> completer, IContext contextToSet, Collection<ILocation> locations, IExpandLocationsResult result) {
			super(completer, contextToSet);
			this.locations = locations;
			this.result = result;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// New members are checked against the current mapping. Removed members are checked
			// against the first info's previous mapping, the oldest state before any of the merged
			// transactions.
			ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
					getActivePivotVersion().getAggregateProviderHolder().getHierarchicalMapping(),
					getHierarchiesWithNewMember(),
					getFirstInfo().previousPivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
					getHierarchiesWithRemovedMember(),
					this.result);

			if (!this.result.hasOverflowed()) {
				List<? extends IAggregateProviderHolderTransaction> providerTransactions = getProviderTransactions();

				// With no provider transactions, nothing is expanded and the result keeps only
				// what the analysis check put in it.
				if (!providerTransactions.isEmpty()) {
					// One call expands locations for all transactions. It passes the full range,
					// the contribution side at the latest epoch, and the removal side at the first
					// previous epoch, with the flag set to true here, as in the single-info task.
					providerTransactions.get(0).expandLocationsAsync(this, providerTransactions, rangeHierarchies, contributionHierarchies, getLatestEpochId(), removalHierarchies, getFirstInfo().previousPivotVersion.getEpochId(), this.locations, true, this.result);
				}
			}
		}
	}

	@Override
	public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> locations) throws ActivePivotTransactionException {
		final IExpandLocationsResult result = new ExpandLocationResult();
		ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
				getActivePivotVersion().getAggregateProviderHolder().getHierarchicalMapping(),
				getHierarchiesWithNewMember(),
				result);

		if (!result.hasOverflowed()) {
			List<? extends IAggregateProviderHolderTransaction> providerTransactions = getProviderTransactions();

			if (!providerTransactions.isEmpty()) {
				final CompletionSync sync = new CompletionSync();
				// Only the contribution side is given; the removal hierarchies are null and the
				// epoch is -1. contributionHierarchies is passed as both the range and the
				// contribution hierarchies.
				providerTransactions.get(0).expandLocationsAsync(sync, providerTransactions, this.contributionHierarchies, this.contributionHierarchies, getLatestEpochId(), null, -1L, locations, false, result);

				// The expansion is asynchronous, with sync as its completer; invoking sync
				// afterwards is what lets this method return the finished result.
				sync.invoke();
			}
		}

		// On overflow, fullImpact returns a copy of the given locations, or an empty set when they
		// are null or empty.
		return result.hasOverflowed() ? ActivePivotTransactionInfo.fullImpact(locations) : result.getExpandedLocations();
	}

	@Override
	public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> locations) throws ActivePivotTransactionException {

		final IExpandLocationsResult result = new ExpandLocationResult();
		ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
				getFirstInfo().previousPivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
				getHierarchiesWithRemovedMember(),
				result);

		if (!result.hasOverflowed()) {
			List<? extends IAggregateProviderHolderTransaction> providerTransactions = getProviderTransactions();

			if (!providerTransactions.isEmpty()) {
				final CompletionSync sync = new CompletionSync();
				// Mirrors the added path: the contribution side is null with epoch -1, and the
				// removal hierarchies serve as both the range and the removal side at the first
				// info's previous epoch.
				providerTransactions.get(0).expandLocationsAsync(sync, providerTransactions, this.removalHierarchies, null, -1L, this.removalHierarchies, getFirstInfo().previousPivotVersion.getEpochId(), locations, false, result);

				sync.invoke();
			}
		}

		return result.hasOverflowed() ? ActivePivotTransactionInfo.fullImpact(locations) : result.getExpandedLocations();
	}

}
