/*
 * Narrows the generic aggregation to one over several sources, with its function typed as a
 * multi-source function.
 */
package com.selsaren.agg;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * The aggregation of several sources.
 */
public interface IMultiSourceAggregation extends IGenericAggregation {

	/**
	 * The covariant return lets callers use the multi-source function without a cast.
	 */
	@Override
	IMultiSourceAggregationFunction getAggregationFunction();

	@Override
	IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates);

}
