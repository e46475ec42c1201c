package com.selsaren.agg;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * The aggregation of a single source.
 */
public interface IAggregation extends IGenericAggregation {

	@Override
	IAggregationFunction getAggregationFunction();

	/**
	 * Binds a source to aggregates, to contribute the source to them.
	 *
	 * @param source the source
	 * @param aggregates the aggregates
	 * @return the binding
	 */
	IAggregationBinding bindSource(IArrayReader source, IArrayWriter aggregates);

}
