package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handle the impacted points bitmaps along with an optional filter. This state is not final as other bitmaps may be appended
 * by other managers. In such case, the merging is called lazily when needed at {@link #complete()}.  
 *
 * @param <IndexT> index type
 */
public class ImpactBitmapsHolder<IndexT extends IBitmapIndex> {

	/** Optional additional filter to apply on the impacted points */	
	protected final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter;
	
	/** Bitmap merging all affected bitmaps */
	protected IBitmap mergedImpactedPointsBitmaps;
	
	/** 
	 * Set of all affected bitmaps. 
	 * <p>Will be set to null after the first call to {@link #complete()} building {@link #mergedImpactedPointsBitmaps} 
	 */
	protected List<IBitmap> impactedPointsBitmaps;
	
	/** Bitmap matcher */
	protected final IBitmapIndex bitmapMatcher;
	
	/**
	 * Constructor with a filter and without impacted bitmaps
	 * @param compiledFilter the potentially null filter to apply on the impacted points,
	 * @param bitmapMatcher the bitmap matcher
	 */
	public ImpactBitmapsHolder(final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter, final IBitmapIndex bitmapMatcher) {
		// An empty list means complete() will merge whatever bitmaps get appended.
		this.compiledFilter = compiledFilter;
		this.impactedPointsBitmaps = new ArrayList<>();
		this.bitmapMatcher = bitmapMatcher;
	}
	
	/**
	 * Constructor with a filter and with impacted bitmaps
	 * @param compiledFilter the potentially null filter to apply on the impacted points,
	 * @param impactedPointsBitmap the pre-computed impacted points bitmap
	 * @param bitmapMatcher the bitmap matcher
	 */
	public ImpactBitmapsHolder(
			final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter,
			final IBitmap impactedPointsBitmap, final IBitmapIndex bitmapMatcher) {
		this.compiledFilter = compiledFilter;
		// The list stays null with this constructor, so complete() keeps this bitmap as given,
		// null included.
		this.mergedImpactedPointsBitmaps = impactedPointsBitmap;
		this.bitmapMatcher = bitmapMatcher;
	}

	/**
	 * To call once all impacted bitmaps have been appended, and before reading {@link #mergedImpactedPointsBitmaps}.
	 */
	public void complete() {
		// Note: additional filtering is expected to have been already applied on the merged bitmap
		if (impactedPointsBitmaps != null) {
			mergedImpactedPointsBitmaps = mergeBitmaps();
			// Nulling the list makes later calls to complete() keep the first merge.
			impactedPointsBitmaps = null;
		}
	}
	
	/**
	 * 
	 * @return the merged impacted bitmap
	 */
	protected IBitmap mergeBitmaps() {
		// Null entries are removed from the list itself before counting.
		final Iterator<IBitmap> iterator = impactedPointsBitmaps.iterator();
		while(iterator.hasNext()) {
			// TODO transactional - check impact
			if (iterator.next() == null) {
				iterator.remove();
			}
		}

		final int numImpactedPointsBitmaps = impactedPointsBitmaps.size();
		if(numImpactedPointsBitmaps == 0) {
			// With no bitmaps, the result is a new empty bitmap, never null.
			return bitmapMatcher.createBitmap();
		}
		if (numImpactedPointsBitmaps == 1) {
			IBitmap impactedPointsBitmap = impactedPointsBitmaps.get(0);
			if (impactedPointsBitmap == null) {
				return bitmapMatcher.createBitmap();
			} else {
				// A single bitmap is returned as the same object, not merged into a new one.
				return impactedPointsBitmap;
			}
		} else  {
			return bitmapMatcher.or(impactedPointsBitmaps);
		}
	}
}
