package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.column.ChunkedColumnWithAggregation;
import com.ixdaro.column.ChunkedCompositeColumn;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.Collections;

/**
 * Abstract implementation of a values procedure reducing a large scope to a smaller one. The class reduces pivot points
 * from the scope from which the results have been queried to the smaller scope specified by the user. This class
 * aggregates the results of the scope directly into the buffer provided by the user, and intensively uses the auto
 * grow-ability of the class {@link Bitmap}.
 *
 */
public abstract class AResultReductionProcedure implements IValuesProcedure {

	/** The mask to use to test if we need to check for the necessity to cancel. */
	protected static final int MASK = 0xFF;
	/** The number of point read. Used, with the bitwise {@link #MASK} to check if we need to cancel the procedure. */
	protected int count = 0;

	/**
	 * The reference to the buffer to use in order to map a pivot point from its scope to the scope, resulting in its
	 * reduction. The buffer depends on the implementation of {@link IPointLocationList}: there is one buffer per
	 * retrieval result, and the buffer can change in case of a dynamic aggregation during the retrieval process.
	 */
	protected int[] buffer;
	/** To know if the current procedure is to be cancelled or not. */
	protected final IInterruptor interruptor;
	/**
	 * The point list in the reduced scope. It maps the pivot points from their initial scope to the reduce one.
	 */
	protected final IPointLocationList pointList;
	/** The column holding the actual result. */
	protected final IColumn<?> resultColumn;
	/**
	 * The bitmap registering whether a pivot point of a given id has already received its contribution.
	 */
	private final Bitmap resultBitmap;

	/**
	 * The aggregation to apply to the elements contributing to a pivot point.
	 */
	protected final IGenericAggregation aggregation;

	/**
	 * The aggregation binding. The binding is for copying or aggregating the row received by
	 * {@link #execute(IPointLocationReader, int, IRecordReader)} to a target location in the {@link #resultColumn}
	 * column.
	 */
	protected IAggregationBinding binding;

	/**
	 * Creates a procedure the end result of which is aggregating the values past to
	 * {@link #execute(IPointLocationReader, int, IRecordReader)}.
	 */
	protected AResultReductionProcedure(
			final IPointLocationList pointLocationList,
			final IGenericAggregationFunction aggregationFunction,
			final int[] sourceTypes,
			final IInterruptor interruptor) {
		// One mapping buffer per procedure. It can be replaced in execute.
		this.buffer = pointLocationList.createMappingBuffer();
		this.interruptor = interruptor;

		this.aggregation = aggregationFunction.createAggregation(Collections.singletonList("sources"), sourceTypes);
		this.pointList = pointLocationList;
		// Overridable and called from the constructor, so an override runs before subclass fields
		// are initialized.
		this.resultColumn = createResultColumn(this.aggregation);
		// A pointId set here has received its first value. Later rows for it aggregate instead of
		// copy.
		this.resultBitmap = new Bitmap();
	}

	@Override
	public boolean execute(final IPointLocationReader pointReader, final int rowId, final IRecordReader values) {
		// Post-increment: the check sees the old value, so it fires on the 256th, 512th... call.
		if ((count++ & MASK) == MASK) {
			// Dereferenced with no null check, so the constructor argument must be non-null.
			this.interruptor.checkInterruption();
		}
		// the flag is set if the buffer can be used directly without copy
		final long posWithFlags = this.pointList.mapLocationInScope(pointReader, this.buffer);
		// Only the point id is unpacked here. The flag is tested separately on the same packed
		// value.
		final int pointId = Bits.unpack2(posWithFlags);
		// pointId can be negative if the dictionary is still a wildcard dictionary but the point does not match anymore
		if (pointId >= 0) {
			// The first contribution to a point is copied and later ones are aggregated. The
			// bitmap bit must be set only after the copy.
			if (!this.resultBitmap.get(pointId)) {

				// Without the flag, the current array stays with the point list and a fresh copy
				// serves the following rows.
				if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
					// the pointList is not mutable
					this.buffer = this.buffer.clone();
				}

				// The column and bitmap must cover pointId before the copy. The bitmap follows the
				// column's actual capacity, which may exceed pointId + 1.
				if (pointId >= this.resultColumn.getCapacity()) {
					this.resultColumn.growCapacity(pointId + 1);
					this.resultBitmap.ensureCapacity(this.resultColumn.getCapacity());
				}
				// binding is never assigned in this class. A subclass must set it before the first
				// execute call.
				this.binding.copy(rowId, pointId);
				this.resultBitmap.set(pointId);
			} else {
				this.binding.aggregate(rowId, pointId);
			}
		}
		// Never stops the iteration early. Rows whose point falls outside the reduced scope are
		// skipped.
		return true;
	}

	/**
	 * Creates the column for holding the result.
	 *
	 * @param aggregation
	 *            the aggregation to be applied
	 * @return the column
	 */
	protected IColumn<?> createResultColumn(final IGenericAggregation aggregation) {
		final int aggregatedType = aggregation.getAggregatedDataType();
		IAllocationSettings allocationSettings = null;
		// Only array types get allocation settings, built from their content type. Other types
		// pass null.
		if (Types.isArray(aggregatedType)) {
			// Create the settings for safe memory estimations
			allocationSettings = Vectors.getDefaultAllocationSettings(Types.getContentType(aggregatedType));
		}
		// User-defined aggregations need a composite column. Every other aggregation goes into an
		// aggregating column.
		if (aggregation instanceof IUserDefinedAggregation) {
			return new ChunkedCompositeColumn<>(
					(IUserDefinedAggregation) aggregation,
					64,
					true,
					allocationSettings);
		} else {
			return new ChunkedColumnWithAggregation<>(
					aggregation,
					64,
					true,
					allocationSettings);
		}
	}

	/**
	 * Returns the column holding the actual result.
	 *
	 * @return the column
	 */
	public IColumn<?> getReducedColumn() {
		return this.resultColumn;
	}

	/**
	 * Creates a {@link PointListRetrievalResult} based on this procedure 's results.
	 * 
	 * @param filter
	 *            the filter on the resulting point list
	 * @param measure
	 *            the measure the results is associated with
	 * @param tracker
	 *            tracker
	 * @return the corresponding {@link PointListRetrievalResult} result
	 */
	public PointListRetrievalResult createReducedResult(
			final ICubeFilter filter,
			final IMeasureMember measure,
			final IRetrievalResultTracker tracker) {
		// Holds just the one measure name, matching the single-element measure and column lists
		// below.
		final IWritableDictionary<String> ppNameDic = new ChristmasDictionary<>(true);
		ppNameDic.map(measure.getName());

		// Contributes the number of points in the reduced list.
		tracker.contribute(this.pointList.size());

		return new PointListRetrievalResult(
				this.pointList.getScope(),
				filter,
				this.pointList,
				EmptyAggregateStore.INSTANCE,
				Collections.emptyMap(),
				new PointListRetrievalResult.AdditionalMeasureStorage(ppNameDic,
						Collections.singletonList(measure),
						Collections.<IColumn<?>> singletonList(this.resultColumn)),
				tracker);
	}

	/**
	 * Creates and returns, based on the given scope, the corresponding {@link IPointLocationList}.
	 *
	 * @param reducedLocation
	 *            the scope, expressed in the internal pivot scope format, to create the point list for
	 * @return the corresponding {@link IPointLocationList}
	 */
	protected static IPointLocationList createReducedPointList(
			final ILocation reducedLocation,
			final IHierarchicalMapping mapping) {
		final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);

		// A range scope needs a list that can hold many points, keyed by its range coordinates. A
		// scope with no range has exactly one point.
		if (reducedScope.getCleansedLocation().isRange()) {
			final int numWc = reducedScope.getRangeCoordinates().length;
			return new PointLocationList(
					reducedScope,
					new IntegerArrayDictionaryWithHash(numWc));
		}
		return new SinglePointLocationList(reducedScope);
	}
}
