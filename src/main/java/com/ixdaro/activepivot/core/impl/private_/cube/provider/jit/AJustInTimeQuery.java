package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

/**
 * Class that represents an executable Database Query for JIT.
 */
public abstract class AJustInTimeQuery {


    /**
     * Execute the query asynchronously and forward the result to the given acceptor.
     * <p/>
     * Any failure during the submission completes the acceptor exceptionally.
     *
     * @param asyncContext the context in which to wait for completion of the database query
     * @param acceptor     the result acceptor
     */
    public void submit(
            CountedCompleter<?> asyncContext,
            IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor
    ) {
        // Catching Throwable, not only Exception, means any failure while building or launching
        // the query goes to the acceptor. It is never thrown to the caller, so the acceptor is the
        // single place where failure is reported.
        try {
            unsafeSubmit(asyncContext, acceptor);
        } catch (Throwable thr) {
            acceptor.completeExceptionally(thr);
        }
    }

    /**
     * The actual submission.
     *
     * @param asyncContext the context in which to wait for completion of the database query
     * @param acceptor     the result acceptor
     */
    protected abstract void unsafeSubmit(
            CountedCompleter<?> asyncContext,
            IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor
    ) throws Throwable;

    /**
     * Straightforward implementation of {@link AJustInTimeQuery}.
     */
    public static class SimpleJustInTimeQuery extends AJustInTimeQuery {

        protected final IDatabaseVersion databaseVersion;
        protected final IAggregateQueryBuilder.IAggregateQueryRunner query;
        protected final JustInTimeResultConverter converter;
        protected final Map<String, String> queryTags;
        protected final Supplier<IRetrievalResultTracker> trackerSupplier;

        @Override
        protected void unsafeSubmit(
                CountedCompleter<?> asyncContext,
                IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor
        ) {
            // The converter adapts the caller's retrieval-result acceptor into the
            // aggregate-result acceptor type that the database query runner accepts.
            IPartitionedAggregateResultAcceptor acceptor =
                    converter.getQueryAcceptor(resultAcceptor);
            // The tracker supplier, tags and acceptor must all be set before runAsync. The
            // asyncContext completer is what waits for the database query to finish.
            query.withSizeTracker(this.trackerSupplier)
                    .withQueryTags(this.queryTags)
                    .withAcceptor(acceptor)
                    .runAsync(asyncContext);
        }

        public SimpleJustInTimeQuery(final IDatabaseVersion databaseVersion,
                                     final IAggregateQueryBuilder.IAggregateQueryRunner query,
                                     final JustInTimeResultConverter converter,
                                     final Map<String, String> queryTags,
                                     final Supplier<IRetrievalResultTracker> trackerSupplier) {
            this.databaseVersion = databaseVersion;
            this.query = query;
            this.converter = converter;
            this.queryTags = queryTags;
            this.trackerSupplier = trackerSupplier;
        }
    }

    /**
     * The {@link AJustInTimeQuery} that does not execute any query at all.
     */
    public static class NoopConditionQuery extends AJustInTimeQuery {

        /**
         * No partition ever receives onResult here. Calling complete() alone ends the acceptor, so
         * callers waiting on it are not left hanging.
         */
        @Override
        public void unsafeSubmit(
                CountedCompleter<?> asyncContext,
                IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor
        ) {
            // Nothing to query: complete the partition result acceptor right away.
            acceptor.complete();
        }
    }
}
