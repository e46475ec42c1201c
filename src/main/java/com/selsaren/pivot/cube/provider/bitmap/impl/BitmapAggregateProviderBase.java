/*
 * Base of the BITMAP aggregate provider, which keeps a writable bitmap index aligned with the
 * point index. One read-write lock guards that index. Appends of new points take the write lock
 * one block at a time. Filter/subcube evaluation and procedure processing take the read lock, so
 * they never see a block that is only half appended. The rewrite constructor shares an existing
 * index and lock. The rebuild constructor appends the whole rebuilt point index to the matcher and
 * starts a fresh lock.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Base part of the BITMAP type aggregate provider. The base contains the unversioned resources,
 * such as the underlying bitmap index.
 */
public class BitmapAggregateProviderBase extends AIndexedAggregateProviderBase<IWritableBitmapIndex> implements IPivotBaseTreeRewriting<BitmapAggregateProviderBase> {

	/**
	 * getType returns this value, and it is also reused as the filter compilation key.
	 */
	public static final String PLUGIN_TYPE = "BITMAP";

	/** Filter compilation key. */
	public static final String FILTER_COMPILATION_KEY = PLUGIN_TYPE;

	/**
	 * {@link ReadWriteLock} to use in the {@link IBitmapIndex} matcher.
	 * Used to correctly read and update the bitmap matcher.
	 */
	protected final ReadWriteLock bitmapMatcherLock;

	/**
	 * The context argument is not read here; the base always starts with its own new, unshared
	 * lock.
	 */
	public BitmapAggregateProviderBase(final AggregateProviderCreationParts parts, final AggregateProviderCreationContext context) {
		super(parts);
		this.bitmapMatcherLock = new ReentrantReadWriteLock();
	}

	/** Constructor (rewrite). */
	public BitmapAggregateProviderBase(
			final ProviderCoordinate coordinate,
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final Collection<String> definedMeasures,
			final Predicate<IRecordReader> contributionFilter,
			final Properties properties,
			final IWritableBitmapIndex bitmapIndex,
			final ReadWriteLock bitmapIndexLock,
			final ColumnarIntegerArrayDictionary pointIndex,
			final AggregateStore aggregateStore,
			final int aggregateStoreSize,
			final MultiVersionIntegerArray pointToAggregateMapping,
			final int chunkSize,
			final double rebuildLimit,
			final IActivePivotContext context) {
		super(
				coordinate,
				mapping,
				mvHierarchies,
				definedMeasures,
				contributionFilter,
				properties,
				bitmapIndex,
				pointIndex,
				aggregateStore,
				aggregateStoreSize,
				pointToAggregateMapping,
				chunkSize,
				rebuildLimit,
				context);
		// The lock is taken as given rather than created, so a base built by rewriteBase and its
		// source use the same lock around the same bitmap index.
		this.bitmapMatcherLock = bitmapIndexLock;
	}

	/**
	 * Constructor used for rebuild.
	 */
	public BitmapAggregateProviderBase(final BitmapAggregateProviderBase base,
			final ColumnarIntegerArrayDictionary newPointIndex,
			final MultiVersionIntegerArray newPointToAggMapping) {
		super(base, newPointIndex, newPointToAggMapping);
		// Appends every point of the rebuilt point index to the matcher, so bitmap positions match
		// the new, compacted point positions. This runs without the lock, which is only assigned
		// on the next line.
		this.bitmapMatcher.append(this.pointIndex);
		this.bitmapMatcherLock = new ReentrantReadWriteLock();
	}

	@Override
	protected IWritableBitmapIndex createBitmapMatcher(final IHierarchicalMapping mapping) {
		// The matcher is sized by the mapping's standard coordinate count, so that count fixes how
		// many coordinates each point carries in the index.
		return new QFSBitmapIndex(mapping.getStandardCoordinateCount());
	}


	@Override
	protected IBitmap getTrueBitmap() {
		return BitmapFilterCompiler.TRUE_BITMAP;
	}

	@Override
	protected IBitmap getFalseBitmap() {
		return BitmapFilterCompiler.FALSE_BITMAP;
	}

	@Override
	protected Function<IWritableBitmapIndex, IBitmap> getAlwaysTrueFunction() {
		return BitmapFilterCompiler.ALWAYS_TRUE;
	}

	/**
	 * Append the points to the underlying {@link IBitmapIndex} matcher.
	 *
	 * @param from index of the first point to add.
	 * @param to index (exclusive) of the last point to add.
	 */
	protected void appendPointsToBitmapIndex(final int from, final int to){
		final Lock lock = this.bitmapMatcherLock.writeLock();
		// Appends in blocks of 131072 rows, taking and releasing the write lock for each block, so
		// readers can get in between blocks. For example, from=0 and to=300000 gives the blocks
		// [0,131072), [131072,262144) and [262144,300000). If from >= to, no lock is taken at all.
		final var blockSize = 1 << 17;
		for(var row = from; row < to; row += blockSize) {
			lock.lock();
			try {
				this.bitmapMatcher.append(this.pointIndex, row, Math.min(row + blockSize, to));
			} finally {
				lock.unlock();
			}
		}
	}


	@Override
	protected IBitmap[] getFilterAndSubcube(final Function<IWritableBitmapIndex, IBitmap> bitmapsSupplier) {
		// The read lock keeps appendPointsToBitmapIndex from changing the bitmap index while
		// filter and subcube bitmaps are being computed from it.
		final Lock lock = this.bitmapMatcherLock.readLock();
		lock.lock();
		try {
			return super.getFilterAndSubcube(bitmapsSupplier);
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected String getFilterCompilationKey() {
		return FILTER_COMPILATION_KEY;
	}

	@Override
	protected IDictionarizedFilterVisitor<Function<Object, IBitmap>> createFilterCompiler() {
		return QfsClass.cast(new BitmapFilterCompiler());
	}

	@Override
	protected Function<IWritableBitmapIndex, IBitmap> wrapVisit(final Function<Object, IBitmap> bitmapFunction) {
		return QfsClass.cast(bitmapFunction);
	}

	@Override
	protected IInternalAggregatesRetrievalResult process(final BitmapProcedure procedure) {
		// Processing reads the bitmap index too, so it holds the read lock for the whole call.
		final Lock lock = this.bitmapMatcherLock.readLock();
		lock.lock();
		try {
			return super.process(procedure);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public BitmapAggregateProviderBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// The new base reuses this base's bitmap index, lock, point index and aggregate store.
		// Only the point-to-aggregate mapping is spawned into a new tree, with a discard procedure
		// that does nothing. The context is cast to ActivePivotContext, so any other context type
		// throws ClassCastException.
		return new BitmapAggregateProviderBase(
				this.coordinate,
				context.getHierarchicalMapping(this.coordinate),
				this.mvHierarchies,
				this.definedMeasureNames,
				this.contributionFilter,
				this.properties,
				this.bitmapMatcher,
				this.bitmapMatcherLock,
				this.pointIndex,
				this.aggregateStore,
				this.aggregateStoreSize,
				this.pointToAggregateMapping.spawnMultiVersionTree((oldBase, newBase) -> { }),
				this.chunkSize,
				this.rebuildLimit,
				context.getRewrittenBase((ActivePivotContext) this.context)
				);
	}
}
