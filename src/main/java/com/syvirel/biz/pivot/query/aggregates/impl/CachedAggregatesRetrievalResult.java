/*
 * Keeps the result that one query computed for one measure and serves it back to later
 * computations: combinePrimitives merges it into another result, writeResult streams its cells for
 * a measure into a buffered cell set writer, and contributeToRetrieval hands the whole result to a
 * post-processed writer. The location reported is the scope of the wrapped result. All three
 * fields are set once in the constructor and never reassigned.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;

/**
 *
 * Content cached for a given retrieval, on a given measure, at a given queryId.
 * 
 */
public class CachedAggregatesRetrievalResult implements ICachedAggregates {

	/** The query id these retrieval aggregates were computed for. */
	protected final int computingQueryId;
	/** The measure for which these aggregates were computed. */
	protected final IMeasureMember measure;
	/** The underlying retrieval result */
	protected final IInternalAggregatesRetrievalResult retrievalResult;

	/**
	 * Constructor.
	 *
	 * @param computingQueryId   id of computing query
	 * @param retrievalResult    cached result
	 * @param measure            cached measure
	 */
	public CachedAggregatesRetrievalResult(int computingQueryId,
			IInternalAggregatesRetrievalResult retrievalResult,
			IMeasureMember measure) {
		this.computingQueryId = computingQueryId;
		this.measure = measure;
		this.retrievalResult = retrievalResult;
	}

	@Override
	public int getComputingQueryId() {
		return this.computingQueryId;
	}

	@Override
	public ILocation getLocation() {
		return this.retrievalResult.getScope();
	}

	@Override
	public IInternalAggregatesRetrievalResult combinePrimitives(IMeasureMember measure, IInternalAggregatesRetrievalResult toCombineWith) {
		// The cached rows are merged only when the measure matches the cached one and there is
		// something to merge; otherwise toCombineWith is returned as is, so callers always get a
		// result back.
		if (measure.equals(this.measure) && !retrievalResult.isEmpty()) {
			return toCombineWith.mergeByCopying(this.retrievalResult);
		} else {
			return toCombineWith;
		}
	}

	@Override
	public void writeResult(IMeasureMember measure, IBufferedCellSetWriterFactory writerFactory) {
		final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(), measure);
		// The single-element array passed to forEachPoint limits the walk to this one measure's
		// column.
		final int measureId = this.retrievalResult.getMeasureId(measure.getName());
		this.retrievalResult.forEachPoint(new int[] { measureId },
				new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				// Each point's value is read at its row id under the same measureId and written at
				// that point; returning true keeps the iteration going.
				cellSetWriter.write(pointReader, CachedAggregatesRetrievalResult.this.retrievalResult.read(rowId, measureId));
				return true;
			}
		});
	}

	@Override
	public void contributeToRetrieval(IPostProcessedMeasure measure, ICompletablePostProcessedRetrievalResultWriter writer) {
		// A null or empty result leaves the writer untouched.
		if(this.retrievalResult == null || this.retrievalResult.isEmpty())
			return;

		final int measureId = this.retrievalResult.getMeasureId(measure.getName());
		// A measure id of -1 means the result holds no column for this measure.
		if(measureId == -1)
			return;

		writer.contribute(this.retrievalResult);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " : " + this.retrievalResult.toString();
	}

	@Override
	public int getSize() {
		// The size is the row-id upper bound, which can exceed the number of filled rows.
		return this.retrievalResult.getRowIdUpperBound();
	}

}
