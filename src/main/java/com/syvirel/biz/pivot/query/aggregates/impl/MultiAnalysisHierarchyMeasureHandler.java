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
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * A variation of the {@link MultiHierarchyMeasureHandler} where the impact expansion also
 * applies, for any impacted location, along the levels of the analysis hierarchies.
 *
 */
public class MultiAnalysisHierarchyMeasureHandler extends AAsyncAggregatesContinuousHandler<IActivePivotTransactionInfo> {
	
	/** serial version UID */
	private static final long serialVersionUID = 8324390380985999825L;

	/** Type of the plugin */
	public static final String PLUGIN_TYPE = "UPDATE_ANALYSIS_HIERARCHY";
	
	/** The hierarchic dimensions */
	protected final List<? extends IHierarchy> hierarchies;
	
	/** The indexes of all analysis hierarchies */
	protected final Set<Integer> analysisHierarchyIndexes;
 
	/** Value considered for the maximum impact size in order to apply a full refresh */
	protected static final int MAX_IMPACT_SIZE = PropertyRegistry
			.getInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, 1_000);

	/**
	 * Constructor
	 * 
	 * @param pivot
	 */
	public MultiAnalysisHierarchyMeasureHandler(IActivePivotVersion pivot) {
		super(pivot);
		this.hierarchies = pivot.getHierarchies();
		this.analysisHierarchyIndexes = new HashSet<>();
		// Must run after the set is created, since it fills analysisHierarchyIndexes.
		this.retrieveAnalysisHierarchyIndexes();
	}

	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event) {
		// The location is cleansed against the hierarchical mapping before it is expanded. The
		// original location is kept for the full refresh and as the target depth when expanding
		// along analysis levels.
		ComputeImpactCompleter impactCompleter = new ComputeImpactCompleter(completer, pivot.getContext(), location, 
				LocationUtil.cleanseLocation(location, this.pivot.getAggregateProviderHolder().getHierarchicalMapping(), true),  
				event, MAX_IMPACT_SIZE);
		// The task is attached to the caller's completer before it runs.
		CancellableCountedCompleterWithChildren
				.addChild(completer, impactCompleter);
		
		// Runs in the calling thread but only starts the asynchronous expansion. The returned
		// future gets its impact when onRegularCompletion runs.
		impactCompleter.compute();
		
		return impactCompleter;
	}

	/** 
	 * Retrieve the indexes of all analysis hierarchies.
	 * The indexes are shifted by one from the hierarchy ordinals.
	 */
	protected void retrieveAnalysisHierarchyIndexes() {
		// Every analysis level adds its hierarchy's index, and the set keeps each index once. The
		// stored index is the ordinal minus one: ordinal 3 is stored as 2. createExpandingIterator
		// adds the one back when it reads the hierarchy list.
		this.pivot.getHierarchies().forEach(h -> h.getLevels().forEach(l -> {
			ILevelInfo levelInfo = l.getLevelInfo();
			if(levelInfo.getClassificationType().isAnalysis()) {
				analysisHierarchyIndexes.add(h.getOrdinal()-1);
			}
		}));
	}

	/** Create an expanding iterator along the analysis hierarchies */
	protected LocationExpandingIterator createExpandingIterator(ILocation rangeCleansedLocation, ILocation location) {
		final List<ILevelInfo> levelsToExpand = new LinkedList<>();
		analysisHierarchyIndexes.forEach(h -> {
			// Expands the levels from the cleansed depth up to the original depth. A cleansed
			// depth of 1 and an original depth of 3 expand levels 1 and 2. If the cleansed depth
			// is not below the original, nothing is added for that hierarchy.
			for(int l=rangeCleansedLocation.getLevelDepth(h);l<location.getLevelDepth(h);++l) {
				ILevel level = this.hierarchies.get(h+1).getLevels().get(l);
				levelsToExpand.add(level.getLevelInfo());
			}
		});
		final IHierarchicalMapping mapping = this.pivot.getAggregateProviderHolder().getHierarchicalMapping();
		return new LocationExpandingIterator(location, mapping, levelsToExpand, this.hierarchies);
	}
		
	/** Expand a set of locations along the analysis hierarchies that are above the rangeCleansedLocation */
	protected Set<ILocation> expandAlongAnalysisLevels(ILocation rangeCleansedLocation, Set<ILocation> expandedLocations, 
			ILocation location) {
		final Set<ILocation> result = new HashSet<>();
        // A single iterator is built and reused for every expanded location.
        final LocationExpandingIterator it = createExpandingIterator(rangeCleansedLocation, location);
		expandedLocations.forEach(cleansedLocation -> {
			// Each produced location is stored as immutable, and returning true keeps the
			// iteration going. Duplicates from different inputs collapse in the set.
			it.forEach(cleansedLocation, l -> {result.add(l.asImmutable());return true;});
		});
		return result;
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}
	
	/**
	 * Expands the impacted locations with the hierarchy
	 * 
	 * @param completer
	 * @param location
	 * @param event
	 * @param result
	 */
	protected void expandLocationAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event,IExpandLocationsResult result) {
		event.expandImpactedLocationsAsync(completer, Collections.singleton(location), result);
	}

	/**
	 * Create the Impact
	 * 
	 * @param originalLocation
	 * @param cleansedLocation
	 * @param expansionResult
	 * @return the impact to execute
	 */
	protected IImpact createImpact(ILocation originalLocation, ILocation cleansedLocation, 
			IExpandLocationsResult expansionResult) {
		// When the expansion result overflowed its maximum size (MAX_IMPACT_SIZE, 1000 by
		// default), the whole original location is refreshed instead of listing points.
		if(expansionResult.hasOverflowed()) {
			return Impact.fullRefresh(originalLocation);
		}

    	// Removal candidates are expanded the same way as impacted locations, so both sets have
    	// the same granularity.
    	Set<ILocation> impactedLocations = expandAlongAnalysisLevels(cleansedLocation, expansionResult.getExpandedLocations(), 
    			originalLocation);
    	Set<ILocation> removedPointCandidates = expandAlongAnalysisLevels(cleansedLocation, expansionResult.getRemovedLocationsCandidates(), 
    			originalLocation);

		return new Impact(originalLocation, impactedLocations, removedPointCandidates);
	}

	/**
	 * Task to create an impact for a location
	 *
	 */
	protected class ComputeImpactCompleter extends ContextualCancellableCountedCompleter<IImpact> {
		/** serial version UID */
		private static final long serialVersionUID = 1L;
		
		protected final ILocation originalLocation;
		protected final ILocation cleansedLocation;
		protected final IActivePivotTransactionInfo event;
		protected final IExpandLocationsResult expansionResult;

		/**
		 * Set only in onRegularCompletion, and null before then.
		 */
		protected IImpact impact;

		/**
		 * Constructor.
		 * 
		 * @param completer
		 * @param context
		 * @param originalLocation
		 * @param cleansedLocation
		 * @param event
		 * @param maxResultSize
		 */
		public ComputeImpactCompleter(CountedCompleter<?> completer, IContext context, ILocation originalLocation, 
				ILocation cleansedLocation, IActivePivotTransactionInfo event, int maxResultSize) {
			super(completer, context);
			this.originalLocation = originalLocation;
			this.cleansedLocation = cleansedLocation;
			this.event = event;
			this.expansionResult  = new ExpandLocationResult(maxResultSize);
		}

		@Override
		protected void computeSafely() throws Throwable {
			// This task is the completer of the expansion, so onRegularCompletion runs only after
			// the expansion has finished.
			expandLocationAsync(this, this.cleansedLocation, this.event, expansionResult);
		}


		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			this.impact = createImpact(originalLocation, cleansedLocation, expansionResult);
			this.quietlyComplete();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			return completeExceptionallyIfNeeded(ex, caller);
		}

		@Override
		public IImpact getRawResult() {
			// Checks for interruption before handing out the impact.
			this.interruptor.checkInterruption();
			return this.impact;
		}
	}
}
