package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Process a list of {@link IAggregateQueryResult} and merge them into an unique one.
 *
 */
public class AggregateQueryResultMergerResultAcceptor implements IPartitionedAggregateResultAcceptor{

    /**
     * Result not yet merged
     */
    private final List<IAggregateQueryResult> results = Collections.synchronizedList(new ArrayList<>());

    /**
     * The supplier of the tracker to use when a new {@link IAggregateQueryResult} is created
     */
    private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

    /**
     * Exception to delegate to complete exception
     */
    private Throwable exception;

    /**
     * The merged result
     */
    private IAggregateQueryResult mergedResult;

    /**
     * Constructor.
     *
     * @param trackerSupplier The supplier of the tracker to use when a new {@link IAggregateQueryResult} is created
     */
    public AggregateQueryResultMergerResultAcceptor(Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
        // The supplier is only called in complete(), and only when the merge produces nothing.
        this.trackerSupplier = trackerSupplier;
    }

    @Override
    public void onResult(int partitionId, IAggregateQueryResult result) {

        // Null results are dropped so they never reach the merge. A partition without data adds
        // nothing to the list.
        if(result != null){
            this.results.add(result);
        }
    }

    @Override
    public void complete() {
        // If the merge yields null, an empty result with a fresh tracker is stored instead, so
        // getResult never returns null once complete() has run.
        this.mergedResult = Objects.requireNonNullElseGet(
                IAggregateQueryResult.mergeResults(this.results),
                () -> AggregateQueryResult.emptyQueryResult(this.trackerSupplier.get())
        );
    }

    @Override
    public void completeExceptionally(Throwable ex) {
        this.exception = ex;
    }

    public IAggregateQueryResult getResult() {
        // A recorded failure takes precedence over any merged result. Before complete() or a
        // failure, getResult returns null.
        if(this.exception != null){
            throw new IxdaRoRuntimeException("Failed to retrieve aggregates", this.exception);
        }
        return this.mergedResult;
    }
}
