package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.ModifiedLocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;

import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base definition of {@link IAggregatesContinuousHandler} for stored measures.
 * <p>
 * It is strongly recommended for subclasses to override
 * {@link #createImpact(ILocation, IActivePivotTransactionInfo, IExpandLocationsResult, boolean)} instead of
 * {@link #computeImpactAsync(CountedCompleter, ILocation, IActivePivotTransactionInfo)}.
 *
 *
 */
public abstract class AStoredMeasureHandler extends AAsyncAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	/** serialVersionUID */
	private static final long serialVersionUID = 5700L;

	/** Default maximum number of impacted locations the default implementation can manage */
	public static final int DEFAULT_MAX_IMPACT_SIZE = 1000;

	/** Maximum number of impacted locations the default implementation can manage */
	protected int maxImpactSize = PropertyRegistry.getInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY,
			DEFAULT_MAX_IMPACT_SIZE);

	/**
	 * Construct
	 *
	 * @param pivot
	 *            the active pivot
	 */
	protected AStoredMeasureHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	/**
	 * @param maxImpactSize
	 *            the maximum number of impacted locations the default implementation can manage
	 */
	public void setMaxImpactSize(Integer maxImpactSize) {
		// The Integer is unboxed on assignment, so null throws NullPointerException. Only results
		// created afterwards by createResult see the new limit.
		this.maxImpactSize = maxImpactSize;
	}

	/** @return the maximum number of impacted locations the default implementation can manage */
	public int getMaxImpactSize() {
		return maxImpactSize;
	}

	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location,
			IActivePivotTransactionInfo event) {
		// The impact completer is added as a child of the caller's completer before compute runs,
		// so the caller waits for it. compute runs here on the calling thread, and the returned
		// future carries the impact once its own children complete.
		final ComputeImpactCompleter impactCompleter = new ComputeImpactCompleter(completer, pivot.getContext(),
				location, event);
		CancellableCountedCompleterWithChildren.addChild(completer, impactCompleter);
		impactCompleter.compute();
		return impactCompleter;
	}

	/**
	 * Expands the location received from the pivot with impacted members using an asynchronous model.
	 *
	 * @param completer
	 *            the completer in charge of the action
	 *
	 * @return {@code true} if all hierarchies are correctly handled and the given result specifies the impacted
	 *         locations, {@code false} if all locations should be considered as impacted.
	 */
	protected boolean expandLocationAsync(CountedCompleter<?> completer, ILocation location,
			IActivePivotTransactionInfo event, IExpandLocationsResult result) {
		// Retrieve location coordinates.
		TIntObjectMap<LocationUtil.HasAnalysisLevelCoordinatesResult> analysisHierarchies = LocationUtil
				.collectExpressedAnalysisHierarchies(location,
						pivot.getAggregateProviderHolder().getHierarchicalMapping());

		/*
		 * Remove the hierarchies based on a handled recursive aggregation procedure.
		 */
		final TIntList handledHierarchies = new TIntArrayList();
		for (final IAnalysisAggregationProcedure<?> procedure : pivot.getAnalysisAggregationProcedures()) {
			for (final IHierarchy hierarchy : procedure.getHandledHierarchies()) {
				// remove returns non-null only when the location expresses this hierarchy, so only
				// expressed, handled hierarchies are recorded. The stored index is ordinal - 1,
				// for example ordinal 3 becomes 2; ModifiedLocation receives this index, not the
				// ordinal.
				if (analysisHierarchies.remove(hierarchy.getOrdinal()) != null) {
					handledHierarchies.add(hierarchy.getOrdinal() - 1);
				}
			}
		}

		// Return false if at least one hierarchy contains aggregation levels
		final boolean noDeepUnhandledHierarchies = analysisHierarchies
				.forEachValue(depth -> depth != LocationUtil.HasAnalysisLevelCoordinatesResult.DEEP);

		// forEachValue stops at the first DEEP value and returns false; with no hierarchies left
		// it returns true. One unhandled DEEP hierarchy makes this method return false without
		// expanding anything, which means every location counts as impacted.
		if (noDeepUnhandledHierarchies) {
			// Expand all hierarchies not flagged as DEEP.
			if (handledHierarchies.isEmpty()) {
				// No procedure-based aggregation: no need to use modified location
				event.expandImpactedLocationsAsync(completer, Collections.singleton(location), result);
			} else {
				// The coordinate rows stay null: one slot per handled hierarchy, in the same order
				// as modifiedHierarchies.
				final int[] modifiedHierarchies = handledHierarchies.toArray();
				final Object[][] modifiedCoordinates = new Object[modifiedHierarchies.length][];

				final ILocation filteredLocation = new ModifiedLocation(location, modifiedHierarchies,
						modifiedCoordinates);

				final AggregationProcedureImpact proc = new AggregationProcedureImpact(completer, filteredLocation,
						result, event);
				// Added as a child before compute, so the caller's completion waits for this
				// expansion too.
				CancellableCountedCompleterWithChildren.addChild(completer, proc);
				proc.compute();
			}

			// true is returned before any asynchronous expansion finishes; the result is final
			// only when the completer's children have completed.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compute an {@link IImpact} from an {@link ILocation} and a {@link IActivePivotTransactionInfo}.
	 *
	 * @param location
	 *            The {@link ILocation}
	 * @param event
	 *            The {@link IActivePivotTransactionInfo}
	 * @param expandLocationsResult
	 *            The background global location before expansion
	 * @param analysisHierarchySupported
	 *            Whether the impacted hierarchies are handled by a recursive aggregation procedure
	 *
	 * @return the calculated {@link IImpact}
	 */
	protected abstract IImpact createImpact(ILocation location, IActivePivotTransactionInfo event,
			IExpandLocationsResult expandLocationsResult, boolean analysisHierarchySupported);

	/**
	 * @return an {@link IExpandLocationsResult} as a result of expanding locations
	 */
	protected IExpandLocationsResult createResult(ILocation location, IActivePivotTransactionInfo event) {
		// Each impact computation gets a fresh result, bounded by the maxImpactSize in force at
		// creation.
		return new ExpandLocationResult(maxImpactSize);
	}

	/**
	 * Expands the location received from the pivot with impacted members.
	 */
	protected class ComputeImpactCompleter extends ContextualCancellableCountedCompleter<IImpact> {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		protected final ILocation location;

		protected final IActivePivotTransactionInfo event;

		protected final IExpandLocationsResult expansionResult;

		protected IImpact impact;

		protected boolean analysisHierarchySupported;

		/**
		 * Constructor
		 *
		 * @param completer
		 * @param location
		 * @param event
		 */
		public ComputeImpactCompleter(CountedCompleter<?> completer, IContext context, ILocation location,
				IActivePivotTransactionInfo event) {
			super(completer, context);
			this.location = location;
			this.event = event;
			// Created in the constructor, so the result exists before computeSafely starts
			// expanding into it.
			this.expansionResult = createResult(location, event);
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Treat locations expansion returning a boolean indicating whether the impacted hierarchies are handled by
			// a recursive aggregation procedure or not
			this.analysisHierarchySupported = expandLocationAsync(this, location, event, expansionResult);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Compute impact
			impact = createImpact(location, event, expansionResult, analysisHierarchySupported);
			quietlyComplete();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			return completeExceptionallyIfNeeded(ex, caller);
		}

		@Override
		public IImpact getRawResult() {
			// Throws if cancelled instead of returning an impact that may be incomplete.
			interruptor.checkInterruption();
			return impact;
		}

	}

	@Override
	public String getStreamKey() {
		// Every stored-measure handler reports the same transaction stream key; equality still
		// goes by getType alone.
		return "TRANSACTION";
	}

	/**
	 * Expands the specified {@link ILocation} to find the actual {@link ILocation}s impacted by the
	 * {@link IActivePivotTransactionInfo} and manages the specified {@link IExpandLocationsResult}.
	 */
	protected static class AggregationProcedureImpact extends CancellableCountedCompleterWithChildren<Void> {

		/** serialVersionUID */
		private static final long serialVersionUID = 50800L;

		protected final ILocation location;
		protected final IExpandLocationsResult result;

		protected final IExpandLocationsResult internalResult;
		protected final IActivePivotTransactionInfo event;

		/**
		 * Constructor.
		 *
		 * @param completer
		 *            The {@link CountedCompleter}
		 * @param location
		 *            The location of the multidimensional impact
		 * @param result
		 *            The reference {@link IExpandLocationsResult} to manage
		 * @param event
		 *            The {@link IActivePivotTransactionInfo}
		 */
		public AggregationProcedureImpact(final CountedCompleter<?> completer, final ILocation location,
				final IExpandLocationsResult result, final IActivePivotTransactionInfo event) {
			super(completer);
			this.location = location;
			this.result = result;
			this.event = event;
			// Expansion writes into this private result, built with a limit of 0, and never into
			// result. Only its overflow flag is passed on, so this task adds no locations to the
			// caller's result.
			this.internalResult = new ExpandLocationResult(0);
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.event.expandImpactedLocationsAsync(this, Collections.singleton(this.location), this.internalResult);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Propagate the overflow if necessary.
			if (this.internalResult.hasOverflowed()) {
				this.result.markOverflow();
			}
		}
	}
}
