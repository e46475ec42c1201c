package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;

/**
 * {@link AResultReductionProcedure} that filters points from a reduced {@link IPointLocationList}.
 */
public class FilteredReductionProcedure extends AResultReductionProcedure {

	/** Filter to apply */
	protected final IPointListReductionFilter filter;
	
	/**
	 * Constructor.
	 *
	 * @param pointLocationList The points to compute the aggregates for.
	 * @param aggregationFunction The function to use to aggregate.
	 * @param inputTypes Types of the input measures
	 * @param interruptor Interrupt instance to check
	 * @param filter Filter.
	 */
	public FilteredReductionProcedure(IPointLocationList pointLocationList, IGenericAggregationFunction aggregationFunction, int[] inputTypes, IInterruptor interruptor, IPointListReductionFilter filter) {
		super(pointLocationList, aggregationFunction, inputTypes, interruptor);
		// The filter is applied per point before aggregation, so rejected points never reach the
		// aggregation function.
		this.filter = filter;
	}
	
	public void bindSources(IArrayReader[] sources) {
		// Each bind call replaces the current binding, so later executions use the most recent
		// source or aggregate reader.
		this.binding = aggregation.bindSources(sources, resultColumn);
	}

	public void bindAggregates(IArrayReader reader) {
		binding = aggregation.bindAggregates(reader, resultColumn);
	}
	
	@Override
	public boolean execute(final IPointLocationReader pointLocationReader, final int pointId, final IRecordReader sourceValues) {
		// Filter point
		if (!filter.test(pointLocationReader)) {
			// Ignore point
			return true;
		}

		// Only points accepted by the filter are aggregated. Returning true above skips a rejected
		// point without stopping the traversal.
		return super.execute(pointLocationReader, pointId, sourceValues);
	}
}
