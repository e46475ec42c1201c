package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Map;
import java.util.Set;

public interface IAggregatesContinuousHandlerRegistry {

    /**
     * Handlers grouped by the key of the stream they depend on.
     */
    Map<String/* streamKey */, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies();

    /**
     * Same grouping as getHandlersDependencies, with info objects instead of handlers.
     */
    Map<String/* streamKey */, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies();

    /**
     * Resolves the handler instance that info describes.
     */
    IAggregatesContinuousHandler<?> getHandler(IAggregatesContinuousHandlerInfo info);

    /**
     * Initializes the additional handlers.
     *
     * @param measuresProvider           the {@link IMeasuresProvider} to add the measures to
     * @param queryEngine                the continuous query engine
     * @return The additional {@link IAggregatesContinuousHandler}s to be added.
     */
    Map<String/* streamKey */, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(
            IMeasuresProvider measuresProvider,
            IAggregatesContinuousQueryEngine queryEngine);
}
