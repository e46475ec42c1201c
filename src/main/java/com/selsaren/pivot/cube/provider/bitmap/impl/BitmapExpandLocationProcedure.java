package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Expand location procedure for the bitmap provider. Uses two bitmaps to find matching points:
 * the impacted points bitmap, and the bitmap resulting from filtering.
 * All matching is done under the read lock of the bitmap matcher.
 */
public class BitmapExpandLocationProcedure extends AIndexedExpandLocationProcedure<IWritableBitmapIndex> {

	/**
	 * Constructor
	 * 
	 * @param location the location to match
	 * @param analysisLevelsToExpand the level to expand
	 * @param hierarchies local hierarchies
	 * @param mapping the hierarchical mapping
	 * @param maxSize the maximum number of expanded scopes
	 */
	public BitmapExpandLocationProcedure(final StandardScopeLocation location,
			final List<? extends ILevelInfo> analysisLevelsToExpand,
			final List<? extends IHierarchy> hierarchies,
			final IHierarchicalMapping mapping,
			final int maxSize) {
		super(location, analysisLevelsToExpand, hierarchies, mapping, maxSize);
	}
	
	@Override
	protected void doMatchProcedureWithoutFilters(AIndexedAggregateProviderBase<IWritableBitmapIndex> base, MatchProcedure proc, IBitmap impactedPoints) {
		// The cast requires base to be a BitmapAggregateProviderBase; any other base fails here
		// with a ClassCastException before the lock is taken. The read side lets several matches
		// run at once and excludes only holders of the write side.
		Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		lock.lock();
		try {
			// The whole inherited matching runs with the lock held, so the bitmap matcher cannot
			// change partway through a match.
			super.doMatchProcedureWithoutFilters(base, proc, impactedPoints);
		} finally {
			// Unlocking in finally keeps an exception from matching from leaving the lock held and
			// blocking writers.
			lock.unlock();
		}
	}
	
	@Override
	protected void doMatchProcedureWithFilters(AIndexedAggregateProviderBase<IWritableBitmapIndex> base,
			MatchProcedure proc, IBitmap impactedPoints, IBitmap filtersMatchedPoints) {
		Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		lock.lock();
		try {
			super.doMatchProcedureWithFilters(base, proc, impactedPoints, filtersMatchedPoints);
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	protected boolean processWithFilters(AIndexedAggregateProviderBase<IWritableBitmapIndex> base,
			IBitmap impactedPoints,
			AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IWritableBitmapIndex> compiledFilter) {
		Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		lock.lock();
		try {
			// The value is returned from inside try, and finally still releases the lock.
			return super.processWithFilters(base, impactedPoints, compiledFilter);
		} finally {
			lock.unlock();
		}
	}
}
