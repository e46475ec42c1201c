/*
 * Runs a compiled datastore list query against one datastore version. It either gathers all
 * partition results into a single cursor or streams them to an acceptor the caller supplies.
 * Builder calls record dynamic parameters, dictionarized output, timeout and current-thread
 * execution on one shared OptionalQueryParameters object, and the inner runner classes read it
 * when run is called, so settings must be made before running. The acceptor path runs the query
 * either on the calling thread or as a forked task, and a positive timeout schedules a
 * cancellation.
 */
package com.ixdaro.datastore.private_.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.util.function.impl.OptionalEither;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * List query runner directly built on a {@link ICompiledQuery}.
 */
public final class DatastoreListQueryRunner implements IListQueryBuilder.IListQueryRunner {

    private final DatastoreVersion datastoreVersion;
    private final ICompiledQuery query;
    /**
     * Mutable settings shared by this runner and the inner runners returned by withTimeout and
     * withAcceptor, so options set through any of them accumulate on this instance.
     */
    private final OptionalQueryParameters optionalQueryParameters = new OptionalQueryParameters();

    public DatastoreListQueryRunner(DatastoreVersion datastoreVersion, ICompiledQuery query) {
        this.datastoreVersion = datastoreVersion;
        this.query = query;
    }

    public IListQueryBuilder.IListQueryRunner withDynamicConditionParameters(Map<String, Object> parameters) {
        optionalQueryParameters.setDynamicParameters(parameters);
        return this;
    }

    @Override
    public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
        optionalQueryParameters.setDictionarizedValues(true);
        return this;
    }

    @Override
    public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(Duration timeout) {
        // A zero timeout is accepted here and later means no timeout, because the cancellation
        // scheduling skips zero durations.
        if (timeout.isNegative()) {
            throw new IllegalArgumentException("Cannot define a negative timeout for a query.");
        }
        optionalQueryParameters.setTimeout(timeout);
        // The returned view offers only dictionarized values, run and withAcceptor, and each of
        // them acts on this runner's shared parameters.
        return new DatastoreListQueryRunnerWithTimeout();
    }

    @Override
    public ICursor run() {
        // The size limit comes from the originating query; DefaultPartitionedResultAcceptor treats
        // 0 as unlimited.
        final DefaultPartitionedResultAcceptor acceptor =
                new DefaultPartitionedResultAcceptor(
                        query.getQueryResultFormat(), query.getOriginatingQuery().getLimit());
        // Blocks on the completion sync. Partition failures reported to the acceptor surface
        // afterwards, when getFinalResult throws them as suppressed exceptions.
        withAcceptor(acceptor).run().awaitCompletion();
        return acceptor.getFinalResult();
    }

    @Override
    public ICursor runCurrentThread() {
        // The flag stays set on the shared parameters, so any later run on this instance also
        // executes on the calling thread.
        optionalQueryParameters.setOnCurrentThread(true);
        return run();
    }

    @Override
    public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
        return new DatastoreListQueryRunnerWithAcceptor(acceptor);
    }

    /**
     * {@link IListQueryBuilder.IListQueryRunnerWithTimeout} for a {@link DatastoreListQueryRunner}.
     *
     */
    final class DatastoreListQueryRunnerWithTimeout implements IListQueryBuilder.IListQueryRunnerWithTimeout {

        @Override
        public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
            optionalQueryParameters.setDictionarizedValues(true);
            return this;
        }

        @Override
        public ICursor run() {
            return DatastoreListQueryRunner.this.run();
        }

        @Override
        public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
            return DatastoreListQueryRunner.this.withAcceptor(acceptor);
        }
    }

    /**
     * {@link IListQueryBuilder.IListQueryBuilderWithAcceptor} for a {@link DatastoreListQueryRunner}.
     *
     */
    final class DatastoreListQueryRunnerWithAcceptor implements IListQueryBuilder.IListQueryBuilderWithAcceptor {

        private final IPartitionedResultAcceptor partitionedResultAcceptor;

        @Override
        public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
            optionalQueryParameters.setDictionarizedValues(true);
            return this;
        }

        @Override
        public ICompletionSync run() {
            // Each run gets a new sync, which serves as the handle that the single-thread or async
            // path completes, either normally or exceptionally.
            final CompletionSync sync = new CompletionSync();
            if (optionalQueryParameters.isOnCurrentThread()) {
                runSingleThread(sync, getFinalAcceptor());
            } else {
                doRunAsync(sync, getFinalAcceptor());
            }
            return sync;
        }

        @Override
        public void runAsync(CountedCompleter<?> handleToNotify) {
            if (optionalQueryParameters.isOnCurrentThread()) {
                runSingleThread(handleToNotify, getFinalAcceptor());
            } else {
                doRunAsync(handleToNotify, getFinalAcceptor());
            }
        }

        /**
         * Unless dictionarized values were requested, wraps the caller's acceptor so each
         * partition cursor passes through the query's undictionarizer before delivery. Completion
         * and failure calls are forwarded unchanged.
         */
        private IPartitionedResultAcceptor getFinalAcceptor() {
            if (optionalQueryParameters.isDictionarizedValues()) {
                return partitionedResultAcceptor;
            } else {
                // Fetched once per wrapper, so every partition callback shares the same
                // undictionarizer.
                final ICompiledQuery.IUndictionarizer undictionarizer = query.getUndictionarizer();
                return new IPartitionedResultAcceptor() {
                    @Override
                    public void onResult(int partitionId, ICursor partitionResult) {
                        partitionedResultAcceptor.onResult(partitionId, undictionarizer.undictionarize(partitionResult));
                    }

                    @Override
                    public void complete() {
                        partitionedResultAcceptor.complete();
                    }

                    @Override
                    public void completeExceptionally(Throwable throwable) {
                        partitionedResultAcceptor.completeExceptionally(throwable);
                    }
                };
            }
        }

        private void runSingleThread(
                CountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
            // Runs the query synchronously. A RuntimeException completes the handle exceptionally
            // and returns early, so tryComplete is reached only on success, and an Error
            // propagates to the caller.
            try {
                query.run(
                        datastoreVersion,
                        partitionedResultAcceptor,
                        OptionalEither.withLeft(optionalQueryParameters.getDynamicParameters()));
            } catch (RuntimeException runtimeException) {
                handleToNotify.completeExceptionally(runtimeException);
                return;
            }
            handleToNotify.tryComplete();
        }

        /**
         * The timeout cancellation is scheduled before fork, so it is already registered when the
         * submission task can start.
         */
        private void doRunAsync(
                CountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
            final CancellableCountedCompleter<?> taskToRun =
                    createTaskSubmissionTask(handleToNotify, partitionedResultAcceptor);
            createScheduledCancellationTaskIfNecessary(handleToNotify, taskToRun);
            taskToRun.fork();
        }

        private CancellableCountedCompleter<?> createTaskSubmissionTask(
                CountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
            // The wrapped task only submits the query together with the handle to notify. Any
            // Throwable from submission, errors included, completes that handle exceptionally
            // instead of escaping the task.
            return CancellableCountedRunnable.running(
                    handleToNotify,
                    ignored -> {
                        try {
                            query.submit(
                                    handleToNotify,
                                    datastoreVersion,
                                    partitionedResultAcceptor,
                                    OptionalEither.withLeft(optionalQueryParameters.getDynamicParameters()));
                        } catch (Throwable e) {
                            handleToNotify.completeExceptionally(e);
                        }
                    });
        }

        /* Schedules the cancellation of the query on timeout, when a positive timeout is set. */
        private void createScheduledCancellationTaskIfNecessary(
                CountedCompleter<?> handleToNotify, CancellableCountedCompleter<?> queryTask) {

            final Duration timeout = optionalQueryParameters.getTimeout();
            // Zero or negative durations skip scheduling entirely, leaving the query without a
            // time limit.
            if (timeout.isZero() || timeout.isNegative()) {
                return;
            }

            // A plain CountedCompleter handle offers no cancellation here, so the timeout cancels
            // the forked query task itself.
            if (!(handleToNotify instanceof CancellableCountedCompleter)) {
                scheduleTaskTimeout(queryTask);
                return;
            }

            final CancellableCountedCompleter<?> castedHandle =
                    (CancellableCountedCompleter<?>) handleToNotify;
            // For a cancellable handle the timeout cancels the handle rather than the query task.
            // The callback below links interruption of the handle to the task.
            scheduleTaskTimeout(castedHandle);

            // Register a callback to cancel query task on interruption of the handle task.
            castedHandle
                    .getInterruptor()
                    .registerCallbackOnInterruption(() -> queryTask.cancel(true));
        }

        /* Schedule a cancellation task for the specified task after the configured timeout. */
        private void scheduleTaskTimeout(CancellableCountedCompleter<?> taskToCancel) {
            final Duration timeout = optionalQueryParameters.getTimeout();
            // Example: a 1500 ms timeout schedules cancellation after 1500 ms, while the message
            // uses toSeconds, which truncates the value to 1 second.
            QFSPools.getSchedulerService()
                    .schedule(
                            () ->
                                    taskToCancel.cancel(
                                            new TimeoutException(
                                                    String.format(
                                                            "Datastore Query %s has timed out after %s seconds.",
                                                            query.getOriginatingQuery(), timeout.toSeconds()))),
                            timeout.toMillis(),
                            TimeUnit.MILLISECONDS);
        }

        /**
         * Holds only the caller's acceptor; every other setting is read from the enclosing runner
         * when run is called.
         */
        public DatastoreListQueryRunnerWithAcceptor(IPartitionedResultAcceptor partitionedResultAcceptor) {
            this.partitionedResultAcceptor = partitionedResultAcceptor;
        }
    }
}
