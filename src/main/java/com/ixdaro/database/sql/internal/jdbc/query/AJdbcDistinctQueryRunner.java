/*
 * Runs a distinct query over JDBC and returns its rows as a cursor of actual values, either
 * directly or through an asynchronous acceptor. Both paths check the query against the entity
 * resolver and build a runnable query from the query, parameters and currently stored timeout. run
 * calls buildQueryExecutor(...).execute() directly. withAcceptor builds a task that delivers the
 * cursor to the acceptor and submits it to the executor provider. withTimeout stores the timeout
 * on this runner, so it affects every later call on the same instance.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.query.SqlQueryValidationUtil;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.query.ICursor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * Basic implementation for {@link IDistinctQueryBuilder.IDistinctQueryRunner} in the SQL API
 *
 */
public abstract class AJdbcDistinctQueryRunner
        implements IDistinctQueryBuilder.IDistinctQueryRunner, IJdbcQueryRunner<ICursor> {

    /** Whether to let the cursor store dictionary identifiers or actual values. */
    private static final boolean DICTIONARIZED_VALUES = false;

    /** Query to execute */
    private final DistinctQuery query;

    /** Map of parameters used in the query. */
    private final Map<String, Object> parameters;

    /** Optional timeout for the query to execute */
    @Nullable
    private Duration timeout;

    @Override
    public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
        return new IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor() {
            @Override
            public ICompletionSync run() {
                // createQueryTask is given the completer that runQueryInThreadAndBlock builds, so
                // query validation only happens when run is called, not when withAcceptor is.
                return DatabaseQueryUtil.runQueryInThreadAndBlock(this::createQueryTask, AJdbcDistinctQueryRunner.this.getExecutorProvider()::submitTask);
            }

            @Override
            public void runAsync(CountedCompleter<?> completer) {
                JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> queryTask = createQueryTask(completer);
                // The pending count is raised before submission so the caller's completer waits
                // for this task before it can complete.
                completer.addToPendingCount(1);
                AJdbcDistinctQueryRunner.this.getExecutorProvider().submitTask(queryTask);
            }

            private JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> createQueryTask(CountedCompleter<?> completer) {
                return AJdbcDistinctQueryRunner.this.createQueryTask(completer, acceptor);
            }
        };
    }

    private JdbcCursorAcceptorRunnableQueryTask<DistinctRunnableQuery> createQueryTask(final CountedCompleter<?> completer, final IAsyncResultAcceptor<ICursor> acceptor) {
        // Validation is repeated for every task created, so an invalid query fails when it is run,
        // once per run or runAsync call.
        SqlQueryValidationUtil.checkQuery(this.query, getEntityResolver());

        final DistinctRunnableQuery runnableQuery = this.buildDistinctRunnableQuery();

        return new JdbcCursorAcceptorRunnableQueryTask<>(
            completer,
            runnableQuery,
            acceptor,
            this.buildQueryComputer(),
            this.getConnectionProvider(),
            this.buildQueryTaskHandler(),
            this.buildResultGeneratorFactory()
        );
    }

    @Override
    public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(Duration duration) {
        // The timeout is kept in a mutable field that is never reset: a second call replaces it,
        // and it also applies to run and withAcceptor called later on this same runner.
        this.timeout = duration;
        return new JdbcDistinctRunnableQueryWithTimeout();
    }

    @Override
    public ICursor runCurrentThread() {
        // Same code path as run; no other thread is involved at this level.
        return this.run();
    }

    @Override
    public ICursor run() {
        SqlQueryValidationUtil.checkQuery(this.query, getEntityResolver());

        final DistinctRunnableQuery runnableQuery = this.buildDistinctRunnableQuery();

        return buildQueryExecutor(runnableQuery).execute();
    }

    private DistinctRunnableQuery buildDistinctRunnableQuery() {
        // The timeout is null here unless withTimeout has been called.
        return new DistinctRunnableQuery(
            this.query,
            this.parameters,
            this.timeout
        );
    }

    @Override
    public JdbcCursorGeneratorFactory buildResultGeneratorFactory() {
        // DICTIONARIZED_VALUES is false, so the generated cursors hold actual values rather than
        // dictionary identifiers.
        return new JdbcCursorGeneratorFactory(
            this.getResultReaderFactory(),
            DICTIONARIZED_VALUES
        );
    }

    /**
     * timeout starts out null; only withTimeout sets it.
     */
    public AJdbcDistinctQueryRunner(DistinctQuery query, Map<String, Object> parameters) {
        this.query = query;
        this.parameters = parameters;
    }

    /**
     * The wrapper holds no timeout of its own: it forwards to the enclosing runner, whose field
     * withTimeout has already set.
     */
    protected class JdbcDistinctRunnableQueryWithTimeout implements IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {
        @Override
        public ICursor run() throws TimeoutException {
            return AJdbcDistinctQueryRunner.this.run();
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
            return AJdbcDistinctQueryRunner.this.withAcceptor(acceptor);
        }
    }
}
