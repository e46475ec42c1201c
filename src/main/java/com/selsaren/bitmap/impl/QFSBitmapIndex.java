/*
 * Specializes the abstract bitmap index so that every bitmap it creates is a QFSBitmap. Creation
 * goes to QFSBitmap's own factories and constructors, while both "and" forms and "or" are handed
 * to the static helpers of FastLogicalQFSBitmap.
 */
package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import java.util.Arrays;
import java.util.List;

/**
* Bitmap index whose bitmaps are {@link QFSBitmap}s.
*/
public class QFSBitmapIndex extends ABitmapIndex<QFSBitmap> {

	public QFSBitmapIndex(int levels) {
		super(levels);
	}

	@Override
	protected QFSBitmap[] createBitmapArray(int length) {
		return new QFSBitmap[length];
	}

	@Override
	public QFSBitmap createBitmap() {
		return QFSBitmap.createEmpty();
	}

	@Override
	public QFSBitmap createBitmap(int initialBufferSize) {
		return new QFSBitmap(initialBufferSize);
	}

	/**
	 * The cache bitmap starts with a buffer of 1024, unlike createBitmap(), which returns an empty
	 * bitmap.
	 */
	@Override
	protected QFSBitmap createCacheBitmap() {
		return new QFSBitmap(1024);
	}

	@Override
	protected QFSBitmap createEmptyBitmap() {
		return QFSBitmap.createEmpty();
	}

	@Override
	public QFSBitmap createOnesBitmap(int size) {
		return QFSBitmap.ones(size);
	}

	@Override
	public QFSBitmap and(IBitmap... bitmaps) {
		return FastLogicalQFSBitmap.and(bitmaps);
	}

	/**
	 * A null array, or one already typed QFSBitmap[], is passed on as it is. Otherwise
	 * Arrays.copyOf builds a typed copy, and it throws ArrayStoreException if any element is not a
	 * QFSBitmap.
	 */
	@Override
	public void and(IMatchProcedure procedure, IBitmap[] filters) {
		// An IBitmap[] holding QFSBitmaps is copied into a QFSBitmap[] before matching.
		QFSBitmap[] qfsFilters = (filters == null || filters instanceof QFSBitmap[])
				? (QFSBitmap[]) filters
				: Arrays.copyOf(filters, filters.length, QFSBitmap[].class);
		FastLogicalQFSBitmap.and(procedure, qfsFilters);
	}

	@Override
	public QFSBitmap or(List<? extends IBitmap> filters) {
		return FastLogicalQFSBitmap.or((List) filters);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("BitmapIndex")
				.withCreatorClasses(this.getClass())
				.withMemoryFootPrint(0L, sizeInBytes())
				.build();
	}

}
