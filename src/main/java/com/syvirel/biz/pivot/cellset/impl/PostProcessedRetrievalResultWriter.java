/*
 * Collects the values of one measure for a point-list retrieval result, either cell by cell into a
 * private column or by handing whole results to the underlying result. Callers map a location to a
 * row with addPoint or write(location, value), which grow the column so that row fits, and then
 * the typed write and add methods fill it. Every bulk contribute, transform, reduce and aggregate
 * method requires that nothing was written yet, delegates to the underlying result and then drops
 * the column. complete() comes last: it registers a column still held and makes sure the measure
 * ends up with a column in the underlying result.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.column.IColumn;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ICellTransformProcedure;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.List;

/**
 * Implementation of {@link ICompletablePostProcessedRetrievalResultWriter}
 */
class PostProcessedRetrievalResultWriter
		implements ICompletablePostProcessedRetrievalResultWriter {
	/**
	 * The measure being written.
	 */
	protected final IMeasureMember measure;

	/**
	 * The {@link PointListRetrievalResult} where the information is stored.
	 */
	protected final PointListRetrievalResult underlying;

	/**
	 * The result column.
	 * It is created from {@link PointListRetrievalResult#createResultColumn(IMeasureMember)}, and is set to {@code null}
	 * once aggregates were contributed directly into the underlying result.
	 */
	protected IColumn<?> resultColumn;

	/**
	 * Constructor.
	 */
	public PostProcessedRetrievalResultWriter(final PointListRetrievalResult underlying,
			final IMeasureMember measure) {
		this.measure = measure;
		this.underlying = underlying;
		// The bulk methods treat a non-zero capacity of this column as proof that cells were
		// already written, so the column only grows through addPoint, ensureCapacity or the cursor
		// returned by createArrayCursor.
		resultColumn = underlying.createResultColumn(measure);
	}

	@Override
	public IInternalAggregatesRetrievalResult complete() {
		// A column still held here was either filled cell by cell or adopted from a result with
		// the same points, so it becomes the measure's column; any failure, checked or not, is
		// rethrown unchecked.
		if (resultColumn != null) {
			try {
				underlying.addAdditionalMeasure(measure, resultColumn);
			} catch (Throwable t) {
				throw new IxdaRoRuntimeException(t);
			}
		}

		final PointListRetrievalResult.AdditionalMeasureStorage additionalStorage = underlying.additionalStorage;
		// This check also runs right after the column was registered above, where the name is then
		// found; it matters when resultColumn is null and the bulk call left no column registered
		// under the measure's name.
		if (additionalStorage == null || additionalStorage.measureNames.getPosition(measure.getName()) < 0) {
			// Register a new empty column if no column was registered for the measure.
			underlying.addAdditionalMeasure(measure, underlying.createResultColumn(measure));
		}

		return underlying;
	}

	@Override
	public IScopeLocation getScope() {
		return this.underlying.getScope();
	}

	@Override
	public int addPoint(final ILocation location) {
		// A range location stands for many points and cannot be given a single row id.
		if (location.isRange()) {
			throw new IllegalArgumentException("Cannot write a range location into an aggregates result: " + location);
		}

		// A negative row id means the location could not be placed in the scope of the underlying
		// result.
		final int rowId = underlying.mapLocation(location);
		if (rowId < 0) {
			// We check and then give a reason of failure
			throw createIncompatibleLocationException(underlying.getScope(), location);
		}

		// Example: a location mapped to row 7 while the column holds 5 slots grows the column to
		// at least 8, so a following write at row 7 fits.
		if (rowId >= resultColumn.getCapacity()) {
			resultColumn.growCapacity(rowId + 1);
		}

		return rowId;
	}

	/**
	 * Find a reason why the given location does not belong to the given scope and throw an exception.
	 * If no specific reason is found, a generic exception is returned.
	 */
	protected IxdaRoRuntimeException createIncompatibleLocationException(final IScopeLocation scope,
			final ILocation location) {
		// The checks go from most specific to least: an unknown coordinate first, then a location
		// outside the scope, and otherwise a generic message; the first two branches throw here,
		// while the last returns the exception for the caller to throw.
		final Object unknownCoord = LocationUtil.getUnknownCoordinate(location, scope.getHierarchicalMapping());
		if (unknownCoord != null) {
			throw new IxdaRoRuntimeException(
					"Cannot add the location to our result since it contains at least one unknown coordinate."
							+ "\nScope="
							+ scope
							+ "\nLocation="
							+ location
							+ "\nUnknown coordinate="
							+ unknownCoord);
		} else if (!LocationUtil.belongsToScope(scope, location)) {
			throw new IxdaRoRuntimeException(
					"Cannot add the location to our result since it does not belong to its scope."
							+ "\nScope="
							+ scope
							+ "\nLocation="
							+ location);
		} else {
			return new IxdaRoRuntimeException("Cannot add the location to our result." + "\nScope="
					+ scope
					+ "\nLocation="
					+ location);
		}
	}

	@Override
	public IPointLocationReader getPoint(final int rowId) {
		return this.underlying.getPoint(rowId);
	}

	@Override
	public void contribute(final IIterableAggregatesRetrievalResult result) {
		// The identity test avoids comparing cleansed locations when both sides share one scope
		// object; two distinct scopes are still accepted when their cleansed locations are equal.
		if (result.getScope() != underlying.getScope()
				&& !result.getScope().getCleansedLocation().equals(underlying.getScope().getCleansedLocation())) {
			throw new IllegalArgumentException(
					"Cannot contribute a result with a different scope. Retrieval scope is "
							+ underlying.getScope()
							+ " while result scope is "
							+ result.getScope());
		}

		// A negative id means the contributed result does not carry the measure this writer
		// writes, matched by name.
		final int measureId = result.getMeasureId(measure.getName());

		if (measureId < 0) {
			throw new IllegalArgumentException(
					"Cannot contribute a result with a different measure. Retrieval measure is "
							+ measure
							+ " while result measures are "
							+ result.getMeasures());
		}

		// Bulk contribution replaces the column wholesale, so cells already written through this
		// writer would be lost; hence the writer must be untouched.
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// With exactly the same points, row ids of the contributed column line up with the
		// underlying rows, so the column is adopted and later registered by complete(); otherwise
		// the rows would not match and the underlying result merges the points itself.
		if (this.underlying.containsSamePoints(result)) {
			resultColumn = (IColumn<?>) result.getColumn(measureId);
		} else {
			// Merge the location of the result with the one from the underlying as needed.
			// The resultColumn is unusable as an additional measure column so we set it to null.
			resultColumn = null;
			this.underlying.addAdditionalMeasureFrom(result, measure);
		}
	}

	@Override
	public void contributeAll(final List<? extends IIterableAggregatesRetrievalResult> results) {
		// Same precondition as contribute; contributeAll is the only bulk method here that does
		// not skip an empty or null input first.
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// The current column is unusable after this operation.
		underlying.contributeAll(results, getWritingMeasure());
		resultColumn = null;
	}

	@Override
	public void transformAndContribute(final IIterableAggregatesRetrievalResult result,
			final int[] updatedMeasures,
			final ITransformProcedure procedure) {
		if (result == null || result.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// We only support a result with the same scope.
		if (result.getScope() == underlying.getScope() || result.getScope()
				.equals(underlying.getScope())) {

			// Unlike contribute, the scopes are compared with equals directly, not through their
			// cleansed locations.
			underlying.transformInto(result,
					updatedMeasures,
					getWritingMeasure(),
					procedure);
			// The current column is unusable after this operation.
			resultColumn = null;
		} else {
			throw new IllegalArgumentException(
					"Cannot contribute a result with a different scope. Retrieval scope is "
							+ underlying.getScope()
							+ " while result scope is "
							+ result.getScope());
		}
	}

	@Override
	public void reduceAndContribute(final IIterableAggregatesRetrievalResult result,
			final int[] measurePositions,
			final IAggregationFunction function,
			final ITransformProcedure procedure) {
		if (result == null || result.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// No scope check is made in this writer before delegating, unlike transformAndContribute.
		underlying.reduceInto(result, measurePositions, getWritingMeasure(), function, procedure);
		// The current column is unusable after this operation.
		resultColumn = null;
	}

	@Override
	public void reduceAndContribute(final IIterableAggregatesRetrievalResult result,
			final int[] updatedMeasures,
			final IMultiSourceAggregationFunction aggregationFunction,
			final int[] sourceTypes) {
		if (result == null || result.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// This overload reduces with a multi-source function, passing one source type per
		// contributing measure position.
		underlying.reduceInto(result, updatedMeasures, getWritingMeasure(), aggregationFunction, sourceTypes);
		// The current column is unusable after this operation.
		resultColumn = null;
	}

	@Override
	public void mapReduceTransformAndContribute(final IIterableAggregatesRetrievalResult result,
			final int[] updatedMeasures,
			final IAggregationFunction aggregationFunction,
			final ITransformProcedure preReductionTransformProcedure,
			final ICellTransformProcedure postReductionCellTransformProcedure) {
		if (result == null || result.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// The underlying call takes the pre-reduction transform before the aggregation function,
		// in a different order from this method's parameter list.
		underlying.mapReduceTransformInto(result,
				updatedMeasures,
				getWritingMeasure(),
				preReductionTransformProcedure,
				aggregationFunction,
				postReductionCellTransformProcedure);
		// The current column is unusable after this operation.
		resultColumn = null;
	}

	@Override
	public void aggregateAndContribute(final IAggregationFunction function,
			final int inputType,
			final List<? extends IIterableAggregatesRetrievalResult> partialResults) {
		if (partialResults == null || partialResults.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// The single input type is wrapped in a one-element array so both aggregateAndContribute
		// overloads share the same aggregateInto path.
		underlying.aggregateInto(getWritingMeasure(), function, new int[] { inputType }, partialResults);
		// The current column is unusable after this operation.
		resultColumn = null;
	}

	@Override
	public void aggregateAndContribute(final IMultiSourceAggregationFunction function,
			final int[] sourceTypes,
			final List<? extends IIterableAggregatesRetrievalResult> partialResults) {
		if (partialResults == null || partialResults.isEmpty()) {
			// Nothing to do.
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		underlying.aggregateInto(getWritingMeasure(), function, sourceTypes, partialResults);
		// The current column is unusable after this operation.
		resultColumn = null;
	}

	@Override
	public int getCapacity() {
		// After a bulk contribution there is no column, so the capacity reads as 0 and
		// ensureCapacity below returns 0 without growing anything.
		return resultColumn != null ? resultColumn.getCapacity() : 0;
	}

	@Override
	public int ensureCapacity(final int requestedCapacity) {
		return resultColumn != null ? resultColumn.ensureCapacity(requestedCapacity) : 0;
	}

	@Override
	public void write(final ILocation location, final Object value) {
		// addPoint has already grown the column to cover the row, so the write by row id stays in
		// range.
		final int rowId = addPoint(location);

		write(rowId, value);
	}

	@Override
	public void write(final int rowId, final Object value) {
		// The row-id methods write straight to the column and never grow it, unlike
		// write(location, value).
		resultColumn.write(rowId, value);
	}

	@Override
	public void writeBoolean(final int rowId, final boolean value) {
		resultColumn.writeBoolean(rowId, value);
	}

	@Override
	public void writeInt(final int rowId, final int value) {
		resultColumn.writeInt(rowId, value);
	}

	@Override
	public void writeLong(final int rowId, final long value) {
		resultColumn.writeLong(rowId, value);
	}

	@Override
	public void writeDouble(final int rowId, final double value) {
		resultColumn.writeDouble(rowId, value);
	}

	@Override
	public void writeFloat(final int rowId, final float value) {
		resultColumn.writeFloat(rowId, value);
	}

	@Override
	public void addLong(final int rowId, final long addedValue) {
		resultColumn.addLong(rowId, addedValue);
	}

	@Override
	public void addInt(final int rowId, final int addedValue) {
		resultColumn.addInt(rowId, addedValue);
	}

	@Override
	public void addDouble(final int rowId, final double addedValue) {
		resultColumn.addDouble(rowId, addedValue);
	}

	@Override
	public void addFloat(final int rowId, final float addedValue) {
		resultColumn.addFloat(rowId, addedValue);
	}

	@Override
	public IMeasureMember getWritingMeasure() {
		return measure;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// Wrapping the column's cursor makes every move grow the column first, so positions
		// reached through the cursor are always in range.
		return new DelegateResultColumnCursor(resultColumn.createArrayCursor());
	}

	/**
	 * Cursor delegating to a cursor on the result column, that ensures the capacity of the writer
	 * when moving to a position.
	 */
	public class DelegateResultColumnCursor implements IArrayCursor {

		/**
		 * The underlying cursor
		 */
		private final IArrayCursor underlying;

		public DelegateResultColumnCursor(final IArrayCursor cursor) {
			underlying = cursor;
		}

		@Override
		public int getPosition() {
			return underlying.getPosition();
		}

		@Override
		public void moveToPosition(final int position) {
			// This ensureCapacity is the outer writer's method; moving to position 9 asks for
			// capacity 10 before the underlying cursor moves there.
			ensureCapacity(position + 1);

			underlying.moveToPosition(position);
		}

		@Override
		public void write(final Object value) {
			underlying.write(value);
		}

		@Override
		public void writeNull() {
			underlying.writeNull();
		}

		@Override
		public void writeBoolean(final boolean value) {
			underlying.writeBoolean(value);
		}

		@Override
		public void writeInt(final int value) {
			underlying.writeInt(value);
		}

		@Override
		public void writeLong(final long value) {
			underlying.writeLong(value);
		}

		@Override
		public void writeDouble(final double value) {
			underlying.writeDouble(value);
		}

		@Override
		public void writeFloat(final float value) {
			underlying.writeFloat(value);
		}

		@Override
		public boolean isNull() {
			return underlying.isNull();
		}

		@Override
		public Object read() {
			return underlying.read();
		}

		@Override
		public boolean readBoolean() {
			return underlying.readBoolean();
		}

		@Override
		public int readInt() {
			return underlying.readInt();
		}

		@Override
		public long readLong() {
			return underlying.readLong();
		}

		@Override
		public float readFloat() {
			return underlying.readFloat();
		}

		@Override
		public double readDouble() {
			return underlying.readDouble();
		}

		@Override
		public void copyInto(final IWritableCell destination) {
			underlying.copyInto(destination);
		}
	}

}
