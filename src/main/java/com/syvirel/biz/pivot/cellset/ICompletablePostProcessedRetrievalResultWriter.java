package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

/**
 * {@link IPostProcessedRetrievalResultWriter} that needs to be completed via a final call to
 * {@link #complete()} before its result can be retrieved and used.
 *
 */
public interface ICompletablePostProcessedRetrievalResultWriter extends IPostProcessedRetrievalResultWriter {
	/**
	 * Completes the writer to make it usable for querying.
	 * 
	 * @return the completed result
	 */
	IInternalAggregatesRetrievalResult complete();

	/**
	 * Redeclared with the same signature as in the parent; it returns the measure whose column
	 * this writer fills.
	 */
	@Override
	IMeasureMember getWritingMeasure();
}
