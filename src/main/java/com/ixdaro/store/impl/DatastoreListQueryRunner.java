/*
 * Adapts the low-level IQueryRunner stages to the list-query builder interfaces. A ListQuery is
 * turned into a RecordQuery and run through ListQueryRunnerAdapter. A prepared query goes through
 * CompiledListQueryRunnerAdapter, which validates named parameters before binding them.
 * ListQueryRunnerAdapter can switch to dictionarized values, add a timeout (giving a
 * ListQueryRunnerWithTimeoutAdapter) or take a partitioned acceptor. The acceptor builders only
 * record whether values are dictionarized, and they build the low-level runner anew on each run or
 * runAsync call.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.condition.ConditionParameterMapper;
import com.ixdaro.database.commons.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * List Query runner.
 * <br>It groups methods common to the list-query builders.
 */
public class DatastoreListQueryRunner {

    /**
     * @param query a {@link ListQuery} to convert.
     * @return A record query corresponding to the {@link ListQuery}.
     */
    public static IRecordQuery toRecordQuery(final ListQuery query) {
        // Base table, condition, selected fields and limit are carried over, and the policy is
        // always QueryManagerAdapter.DEFAULT_POLICY.
        return new RecordQuery(
                query.getBaseTable(),
                query.getCondition(),
                query.getFields(),
                QueryManagerAdapter.DEFAULT_POLICY,
                query.getLimit());
    }

    /**
     * @param queryRunner the query runner to execute the query with.
     * @param query       a {@link ListQuery} to convert.
     * @return A query runner corresponding to the {@link ListQuery}.
     */
    protected static IListQueryBuilder.IListQueryRunner toRunner(final IQueryRunner queryRunner, final ListQuery query) {
        // The returned runner yields plain values unless withDictionarizedValues is called on it.
        return new ListQueryRunnerAdapter(queryRunner.forQuery(toRecordQuery(query)));
    }

    /**
     * @param queryRunner the query runner to execute the prepared query into.
     * @param query       a {@link IPreparedListQuery} to convert.
     * @return A query runner corresponding to the {@link IPreparedListQuery}.
     */
    protected static IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> toPreparedQueryBuilder(
            final IQueryRunner queryRunner,
            final IPreparedListQuery query) {
        // IInternalQueryRunner.cast yields the compiled form of the prepared query, which the
        // adapter later hands to forQuery.
        final ICompiledQuery internalQuery = IInternalQueryRunner.cast(query, ICompiledQuery.class);
        return new CompiledListQueryRunnerAdapter(queryRunner, internalQuery);
    }

    /**
     * Internal implementation of the {@link IListQueryBuilder.INeedValues}.
     */
    static class CompiledListQueryRunnerAdapter implements IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> {

        /**
         * The low level datastore query runner.
         */
        private final IQueryRunner queryRunner;

        /**
         * The executed query.
         */
        private final ICompiledQuery datastoreQuery;

        /**
         * Constructor.
         *
         * @param queryRunner    the queryRunner the query will be executed into.
         * @param datastoreQuery The query to execute.
         */
        protected CompiledListQueryRunnerAdapter(final IQueryRunner queryRunner,
                                                 final ICompiledQuery datastoreQuery) {
            this.queryRunner = queryRunner;
            this.datastoreQuery = datastoreQuery;
        }

        /**
         * Each call starts a new runnable query from the same compiled query, so one adapter can
         * serve many executions.
         */
        @Override
        public IListQueryBuilder.IListQueryRunner withoutParameters() {
            return new ListQueryRunnerAdapter(
                    this.queryRunner
                            .forQuery(this.datastoreQuery)
                            .withoutParameters()
            );
        }

        @Override
        public IListQueryBuilder.IListQueryRunner withParameters(final Map<String, Object> parameters) {
            // validate named parameters
            ConditionCompilerUtils.validatePreparedQueriesNamedParameters(getConditionMapper(), parameters);
            // Validation runs before forQuery, so a parameter map that
            // validatePreparedQueriesNamedParameters rejects never reaches the low-level runner.
            return new ListQueryRunnerAdapter(
                    this.queryRunner
                            .forQuery(this.datastoreQuery)
                            .withParameters(parameters)
            );
        }

        private ConditionParameterMapper getConditionMapper() {
            // A new mapper is built on every call, from the condition of the record query that the
            // compiled query originated from.
            return new ConditionParameterMapper(this.datastoreQuery.getOriginatingQuery().getCondition());
        }

    }

    /**
     * Created only by ListQueryRunnerAdapter.withTimeout; run passes on any TimeoutException
     * thrown by the underlying runner.
     */
    static class ListQueryRunnerWithTimeoutAdapter implements IListQueryBuilder.IListQueryRunnerWithTimeout {

        private final IQueryRunner.IHasRunnableQueryWithTimeout underlying;

        public ListQueryRunnerWithTimeoutAdapter(IQueryRunner.IHasRunnableQueryWithTimeout underlying) {
            this.underlying = underlying;
        }

        /**
         * The cast expects the dictionarized runner to support the timeout interface as well, and
         * throws ClassCastException if it does not.
         */
        @Override
        public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
            // Returns a new adapter around the dictionarized runner, as ListQueryRunnerAdapter does.
            return new ListQueryRunnerWithTimeoutAdapter(
                    (IQueryRunner.IHasRunnableQueryWithTimeout) this.underlying.withDictionarizedValues());
        }

        @Override
        public ICursor run() throws TimeoutException {
            return underlying.run();
        }

        @Override
        public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
            return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {

                // A plain mutable flag: withDictionarizedValues must be called before run or
                // runAsync to take effect, and once set it cannot be cleared.
                private boolean dictionarizedValues = false;

                @Override
                public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
                    this.dictionarizedValues = true;
                    return this;
                }

                private IQueryRunner.ICompletionRunner createRunner() {
                    final IQueryRunner.ITimeoutCursorRunner next = this.dictionarizedValues ?
                            underlying.withDictionarizedValues() : underlying;
                    // A fresh completion runner is built for each call, and all of them report to
                    // the same acceptor.
                    return next.withAcceptor(acceptor);
                }

                @Override
                public ICompletionSync run() {
                    return createRunner().run();
                }

                @Override
                public void runAsync(CountedCompleter<?> completer) {
                    createRunner().runAsync(completer);
                }
            };
        }
    }

    /**
     * Wraps one stage of the low-level query; each configuring method returns a new object and
     * leaves this adapter unchanged.
     */
    static class ListQueryRunnerAdapter implements IListQueryBuilder.IListQueryRunner {

        private final IQueryRunner.IHasRunnableQuery underlying;

        public ListQueryRunnerAdapter(IQueryRunner.IHasRunnableQuery underlying) {
            this.underlying = underlying;
        }

        @Override
        public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
            return new ListQueryRunnerAdapter(
                    this.underlying.withDictionarizedValues()
            );
        }

        @Override
        public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(Duration duration) {
            // Duration.toMillis drops anything below a millisecond, so 1.5 ms becomes 1 ms, and it
            // throws ArithmeticException for durations too long to fit in a long of milliseconds.
            return new ListQueryRunnerWithTimeoutAdapter(
                    this.underlying.withTimeout(
                            duration.toMillis(),
                            TimeUnit.MILLISECONDS)
            );
        }
        @Override
        public ICursor runCurrentThread() {
            // onCurrentThread makes the query execute on the caller's thread, whereas run leaves
            // the choice of thread to the underlying runner.
            return this.underlying.onCurrentThread().run();
        }

        @Override
        public ICursor run() {
            return this.underlying.run();
        }

        @Override
        public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
            return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {

                // Same rule as in the timeout builder: the flag must be set before running.
                private boolean dictionarizedValues = false;

                @Override
                public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
                    this.dictionarizedValues = true;
                    return this;
                }

                private IQueryRunner.ICompletionRunner createRunner() {
                    // With the flag set, a dictionarized runner derived from underlying is used,
                    // and underlying itself is not changed.
                    final IQueryRunner.IHasRunnableQuery next = this.dictionarizedValues
                            ? underlying.withDictionarizedValues()
                            : underlying;
                    return next.withAcceptor(acceptor);
                }

                @Override
                public void runAsync(CountedCompleter<?> completer) {
                    createRunner().runAsync(completer);
                }

                @Override
                public ICompletionSync run() {
                    return createRunner().run();
                }
            };
        }
    }


}
