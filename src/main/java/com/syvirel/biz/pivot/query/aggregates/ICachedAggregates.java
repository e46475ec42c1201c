/*
 * Describes cached aggregates for one location, with a size and the id of the query that computed
 * them.
 */
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;

public interface ICachedAggregates {

    int getComputingQueryId();

    ILocation getLocation();

    int getSize();

    /**
     * Returns a result that merges the cached primitive values of the given measure with an
     * earlier result.
     */
    IInternalAggregatesRetrievalResult combinePrimitives(
            IMeasureMember measure,
            IInternalAggregatesRetrievalResult previousResult);

    void writeResult(
            IMeasureMember measure,
            IBufferedCellSetWriterFactory bufferedCellSetWriterFactory);

    /**
     * Feeds the cached values into a completable writer for a post-processed measure.
     */
    void contributeToRetrieval(
            final IPostProcessedMeasure retrievedMeasure,
            final ICompletablePostProcessedRetrievalResultWriter writer);

}
