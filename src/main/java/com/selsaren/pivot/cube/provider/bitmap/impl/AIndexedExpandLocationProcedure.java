package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class that processes the first step of the expand location procedure
 *
 * @param <IndexT> the type of IBitmapIndex used by the transaction 
 */
public abstract class AIndexedExpandLocationProcedure<IndexT extends IBitmapIndex> {

	/** The point registry instance */
	protected final IHierarchicalMapping mapping;

	/** The list of hierarchies*/
	protected final List<? extends IHierarchy> hierarchies;

	/** The location to be modified */
	protected final ILocation originalLocation;

	/** @see IPointLocationReader#isRange() */
	protected final boolean locationIsRange;

	/** The pattern used to generate new locations */
	protected final IPointLocationPattern locationPattern;

	/**
	 * The DynamicAggregationHop which holds the non-standard HierarchicalAnalysisLevelsToExpand
	 * can be null
	 */
	protected final List<? extends ILevelInfo> analysisLevelsToExpand;

	/** <code>true</code> if the location is a flat pattern */
	protected boolean locationIsFlat;
	/** The pattern to use when <code>locationIsFlat</code> is <code>true</code>*/
	protected final int[] flatPattern;
	/** The pattern to use when <code>locationIsFlat</code> is <code>false</code> */
	protected final int[][] nonFlatPattern;
	/** See {@link IPointLocationReader#getRangeCoordinates()} */
	protected final int[] rangeCoords;

	/** The pointsIndex used to store the list of points once the RangeIterator and filters are applied */
	protected final IntegerArrayDictionary projectionIndex;
	/** The maximum number of unique points to support */
	protected final int maxSize;


	/**
	 *
	 * @param location The location used by the hierarchized analysis level to expand
	 * @param analysisLevelsToExpand the set of analysis attributes stored in the location
	 * @param mapping the mapping components
	 * @param maxSize limitation on the number of results
	 */
	protected AIndexedExpandLocationProcedure(
			final StandardScopeLocation location,
			final List<? extends ILevelInfo> analysisLevelsToExpand,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping,
			final int maxSize) {
		this.originalLocation = location.getUnderlyingLocation();
		this.analysisLevelsToExpand = analysisLevelsToExpand;
		this.hierarchies = hierarchies;
		this.mapping = mapping;

		this.locationIsRange = location.getCleansedLocation().isRange();
		this.locationPattern = location.getPattern();


		this.flatPattern = location.getFlatStandardPoint();
		this.nonFlatPattern = location.getNonFlatStandardPoint();
		// A null non-flat pattern marks the location as flat, so exactly one of the two patterns
		// drives matching.
		this.locationIsFlat = nonFlatPattern == null;

		this.rangeCoords = location.getRangeCoordinates();

		this.projectionIndex = new IntegerArrayDictionary();

		this.maxSize = maxSize;
	}

	/**
	 * Run the first step of an Expand location.
	 */
	public boolean process(AIndexedAggregateProviderBase<IndexT> base, ImpactBitmapsHolder<IndexT> bitmapsHolder) {
		// Nothing to do if the pattern is empty
		if (flatPattern == null && nonFlatPattern == null) {
			// With neither pattern set, the result is false, the same value a stopped run gives.
			return false;
		}

		IBitmap mergedImpactedPoints = bitmapsHolder.mergedImpactedPointsBitmaps;
		// Return immediately if no impacted points bitmap
		if (mergedImpactedPoints == null || mergedImpactedPoints.isEmpty()) {
			// No impacted points means nothing is collected and processing may continue.
			return true;
		}

		AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter = bitmapsHolder.compiledFilter;
		if (compiledFilter != null) {
			// A memoized filter already has its bitmap for this matcher, so it is intersected
			// directly instead of being tested point by point.
			if (compiledFilter.isMemoized(base.bitmapMatcher)) {
				return processWithMemoizedFilters(base, mergedImpactedPoints, compiledFilter.apply(base.bitmapMatcher));
			} else {
				return processWithFilters(base, mergedImpactedPoints, compiledFilter);
			}
		} else {
			return processNoFilter(base, mergedImpactedPoints);
		}
	}

	protected boolean processNoFilter(AIndexedAggregateProviderBase<IndexT> base, IBitmap mergedImpactedPoints) {
		MatchProcedure proc = new MatchProcedure(base);
		doMatchProcedureWithoutFilters(base, proc, mergedImpactedPoints);
		return !proc.stopProcessing;
	}

	protected void doMatchProcedureWithoutFilters(AIndexedAggregateProviderBase<IndexT> base, MatchProcedure proc, IBitmap mergedImpactedPoints) {
		if (nonFlatPattern != null) {
			base.bitmapMatcher.matchProcedure(nonFlatPattern, proc, mergedImpactedPoints);
		} else {
			base.bitmapMatcher.matchProcedure(flatPattern, proc, mergedImpactedPoints);
		}
	}

	protected boolean processWithFilters(AIndexedAggregateProviderBase<IndexT> base, IBitmap mergedImpactedPoints, AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter) {

		IBitmap pointsToProcess;

		if (nonFlatPattern != null) {
			pointsToProcess = base.bitmapMatcher.matchBitmap(nonFlatPattern, mergedImpactedPoints);
		} else {
			pointsToProcess = base.bitmapMatcher.matchBitmap(flatPattern, mergedImpactedPoints);
		}

		// No point matches the pattern, so the filter is never evaluated.
		if (pointsToProcess.isEmpty()) {
			return true;
		}

		// Points are first tested one at a time, so the filter bitmap is built only once at least
		// one point passes.
		FirstMatchProcedure conditionProcedure = new FirstMatchProcedure(base, compiledFilter);

		pointsToProcess.forEachBit(conditionProcedure);

		if (!conditionProcedure.matchFound) {
			// No matching value, no need to process further
			return true;
		}

		IBitmap bitmapFilter = compiledFilter.apply(base.bitmapMatcher);

		// The following assert is possible IFF conditionProcedure.matchFound == true
		assert bitmapFilter != base.getFalseBitmap(): "The bitmap cannot be the False Bitmap since the FirstMatchProcedure did not return any result.";

		// The true bitmap keeps every point, so the intersection is skipped.
		if (bitmapFilter != base.getTrueBitmap()) {
			pointsToProcess = pointsToProcess.and(bitmapFilter);
		}

		MatchProcedure proc = new MatchProcedure(base);
		pointsToProcess.forEachBit(proc);

		return !proc.stopProcessing;
	}

	protected boolean processWithMemoizedFilters(AIndexedAggregateProviderBase<IndexT> base, IBitmap mergedImpactedPoints, IBitmap filtersBitmap) {
		// The false bitmap excludes every point, so no match can run.
		if (filtersBitmap == base.getFalseBitmap()) {
			return true;
		}
		if (filtersBitmap == base.getTrueBitmap()) {
			return processNoFilter(base, mergedImpactedPoints);
		}
		
		MatchProcedure proc = new MatchProcedure(base);
		doMatchProcedureWithFilters(base, proc, mergedImpactedPoints, filtersBitmap);
		return !proc.stopProcessing;
	}

	protected void doMatchProcedureWithFilters(AIndexedAggregateProviderBase<IndexT> base, MatchProcedure proc, IBitmap mergedImpactedPoints, IBitmap filtersBitmap) {
		if (nonFlatPattern != null) {
			base.bitmapMatcher.matchProcedure(nonFlatPattern, proc, mergedImpactedPoints, filtersBitmap);
		} else {
			base.bitmapMatcher.matchProcedure(flatPattern, proc, mergedImpactedPoints, filtersBitmap);
		}
	}
	
	/**
	 * Procedure to find the first match
	 *
	 */
	protected class FirstMatchProcedure implements IMatchProcedure {
		protected final AIndexedAggregateProviderBase<IndexT> base;
		protected final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter;
		/**
		 * The buffer is reused for every row, so one instance must not be shared between threads.
		 */
		protected final int[] pointBuffer = new int[mapping.getStandardCoordinateCount()];
		protected boolean matchFound = false;

		public FirstMatchProcedure(AIndexedAggregateProviderBase<IndexT> base, AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter) {
			this.base = base;
			this.compiledFilter = compiledFilter;
		}

		@Override
		public boolean match(int row) {
			int[] point = pointBuffer;
			base.pointIndex.transferCoordinates(row, point);

			if (!compiledFilter.test(point)) {
				return true;
			}

			this.matchFound = true;

			// Returning false ends the bit iteration at the first point that passes the filter.
			return false;
		}
	}

	protected class MatchProcedure implements IMatchProcedure {
		/** The underlying IBitmapIndex */
		protected final AIndexedAggregateProviderBase<IndexT> base;
		/** true if no more partial points must be processed */
		protected boolean stopProcessing = false;

		public MatchProcedure(AIndexedAggregateProviderBase<IndexT> base) {
			this.base = base;
		}

		@Override
		public boolean match(int row) {
			int[] range = rangeCoords;

			// A fresh array is allocated for each row instead of reusing one, so every key handed
			// to the projection index is its own array.
			int[] rangeCoordinates = new int[range.length];
			base.pointIndex.transferCoordinates(row, range, rangeCoordinates);

			projectionIndex.map(rangeCoordinates);

			// A non-range location needs only one matching point, so iteration stops after the
			// first.
			if (!locationIsRange) {
				stopProcessing = true;
			}

			// If the maximum number of points is reached, stop expand location procedure.
			if (maxSize >= 0 && projectionIndex.size() > maxSize) {
				stopProcessing = true;
			}

			return !stopProcessing;
		}
	}

	/**
	 * Expand the locations once the filters and range iterator are applied
	 * 
	 * @param maxSize the maximum number of locations to generate.
	 * @return the generated locations or <code>null</code> if there are too many regular points to generate.
	 */
	public List<ILocation> complete(int maxSize) {
		// This maxSize parameter shadows the field and is the one used below.
		int distinctPointCount = this.projectionIndex.size();

		// No residual points, nothing to do
		if (distinctPointCount == 0) {
			return Collections.emptyList();
		}

		IHierarchicalMapping mapping = this.mapping;

		if (locationPattern == null) {
			// Without a pattern there is nothing to generate, so the original location is returned
			// as is.
			return Collections.singletonList(originalLocation);
		}

		if (analysisLevelsToExpand == null) {
			// A negative maxSize disables the check; otherwise too many points yield null rather
			// than a truncated list.
			if (maxSize >= 0 && distinctPointCount > maxSize) {
				return null;
			}

			List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);

			for (int p = 0; p < distinctPointCount; p++) {
				int[] partialPoint = projectionIndex.read(p);
				expandedLocations.add(locationPattern.generate(partialPoint));
			}

			return expandedLocations;

		} else {
			// Initialize the expanding iterator with the original location.
			LocationExpandingIterator iterator = new LocationExpandingIterator(
					originalLocation,
					mapping,
					analysisLevelsToExpand,
					hierarchies);

			List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);

			for (int p = 0; p < distinctPointCount; p++) {
				int[] partialPoint = projectionIndex.read(p);
				ILocation location = locationPattern.generate(partialPoint);
				// Each generated location may expand into several locations over the analysis
				// levels.
				boolean completed = iterator.forEach(location, locationReader -> {
					expandedLocations.add(locationReader.asImmutable());
					// The callback answers false once the list holds more than maxSize entries,
					// which ends the iteration.
					return maxSize < 0 || expandedLocations.size() <= maxSize;
				});
				if (!completed) {
					// Too many locations to generate
					return null;
				}
			}

			return expandedLocations;
		}
	}

}
