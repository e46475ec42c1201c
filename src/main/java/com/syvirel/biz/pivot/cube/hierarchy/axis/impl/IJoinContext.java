/*
 * Declares one join step: for a retrieval location and a target location builder, an
 * implementation reports matching rows or a no-match to a consumer.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;

/**
 * Context used while executing an inner/left join
 * 
 *
 */
public interface IJoinContext {

	void forEach(
			IPointLocationReader primitiveRetrievalLocation,
			IPointLocationBuilder targetLocationBuilder,
			IAnalysisAggregationProcedure.ResultConsumer consumer);

}
