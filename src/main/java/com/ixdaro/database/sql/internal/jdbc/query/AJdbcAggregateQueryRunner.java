/*
 * Runs an aggregate query over JDBC, either as one SQL query or split into several steps, and
 * delivers partitioned results to an acceptor. Subclasses supply the data version, connection
 * provider, query computer, statement preparator, parsing task factory, executor provider and
 * reader factory, and this class assembles them into tasks. withAcceptor picks the single or
 * multi-step path through needMultipleQueries. Each path returns a runner whose run blocks on a
 * task submitted to the executor, while runAsync attaches the task to a completer the caller
 * supplies. withTimeout returns a wrapper that feeds its timeout back into withAcceptor.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.AHasAggregatedRunnableQuery;
import com.ixdaro.database.commons.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.UncompletingPartitionedAggregateAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.multi.JdbcMultiStepAggregateQueryTask;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.concurrent.ICompletionSync;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

import javax.annotation.Nullable;

/**
 * Basic implementation for {@link IAggregateQueryBuilder.IAggregateQueryRunner} in the SQL API
 *
 */
public abstract class AJdbcAggregateQueryRunner
        extends AHasAggregatedRunnableQuery
        implements IAggregateQueryBuilder.IAggregateQueryRunner {

    /**
     * The query and operands are stored by the parent class; buildRunnableQuery later reads them
     * back as this.query and this.operands, together with the inherited sizeTracker.
     */
    protected AJdbcAggregateQueryRunner(
            AggregateQuery query,
            Map<String, Object> operands) {
        super(query, operands);
    }

    protected abstract ASqlDataVersion getVersion();

    protected abstract IJdbcConfiguration getConnectionProvider();

    protected abstract AJdbcQueryComputer getQueryComputer(final UnifiedApiQuery unifiedApiQuery);

    protected abstract AJdbcStatementPreparator getStatementPreparator();

    protected abstract JdbcParsingTaskFactory buildParsingTaskFactory();

    protected abstract ConnectorExecutorProvider getExecutorProvider();

    protected abstract IResultSetReaderFactory getResultReaderFactory();

    /**
     * The public entry point passes a null timeout, so tasks built from it get no timeout unless
     * they are reached through the wrapper from withTimeout.
     */
    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
            final IPartitionedAggregateResultAcceptor resultAcceptor) {
        return this.withAcceptor(resultAcceptor, null);
    }

    protected IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
            final IPartitionedAggregateResultAcceptor resultAcceptor,
            @Nullable final Duration timeout) {
        // The single or multi-step choice is made once, when withAcceptor is called, not when run
        // is called. Either way the acceptor is first passed through wrapAcceptorIfNecessary, so
        // both paths see the same acceptor.
        return this.needMultipleQueries()
            ? this.multiStepQueryWithAcceptor(this.wrapAcceptorIfNecessary(resultAcceptor), timeout)
            : this.singleQueryWithAcceptor(this.wrapAcceptorIfNecessary(resultAcceptor), timeout);
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout) {
        // The wrapper only records the timeout; nothing is built until withAcceptor is called on
        // it.
        return new JdbcAggregateRunnableQueryWithTimeout(this, timeout);
    }

    /**
     * The split decision depends on both the data version and the query; subclasses may override
     * it to force one path.
     */
    protected boolean needMultipleQueries() {
        return MultiStepQueryUtil.needMultipleQueries(this.getVersion(), this.query);
    }

    private IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor singleQueryWithAcceptor(
            final IPartitionedAggregateResultAcceptor acceptor,
            @Nullable final Duration timeout) {
        return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {
            @Override
            public ICompletionSync run() {
                // The builder lambda receives the parent completer that runQueryInThreadAndBlock
                // creates, and the executor's submitTask is handed over for that utility to submit
                // with.
                return DatabaseQueryUtil.runQueryInThreadAndBlock(
                    parent -> AJdbcAggregateQueryRunner.this.buildJdbcAggregateQueryTask(
                        parent,
                        acceptor,
                        timeout
                    ),
                    AJdbcAggregateQueryRunner.this.getExecutorProvider()::submitTask
                );
            }

            @Override
            public void runAsync(CountedCompleter<?> parent) {
                JdbcAggregateRunnableQueryTask queryTask = AJdbcAggregateQueryRunner.this.buildJdbcAggregateQueryTask(
                    parent,
                    acceptor,
                    timeout
                );
                // The pending count is raised before the task is submitted, so the caller's
                // completer counts this task as outstanding and does not complete before it, as
                // CountedCompleter requires.
                parent.addToPendingCount(1);
                AJdbcAggregateQueryRunner.this.getExecutorProvider().submitTask(queryTask);
            }
        };
    }

    /**
     * Build the JDBC task without multi-step decomposition.
     *
     * @param parent the JDBC task parent
     * @param acceptor {@link IPartitionedAggregateResultAcceptor} output
     * @param timeout optional timeout of the query
     * @return {@link JdbcAggregateRunnableQueryTask} the JDBC task
     */
    public JdbcAggregateRunnableQueryTask buildJdbcAggregateQueryTask(
            final CountedCompleter<?> parent,
            final IPartitionedAggregateResultAcceptor acceptor,
            @Nullable final Duration timeout) {
        // Each call builds a fresh runnable query and query computer, so tasks built from the same
        // runner share neither.
        final AggregateRunnableQuery runnableQuery = this.buildRunnableQuery(timeout);
        final JdbcRunnableQueryComputer queryComputer = this.buildRunnableQueryComputer();

        return this.buildJdbcAggregateQueryTaskFactory(queryComputer, acceptor).build(parent, runnableQuery);
    }

    /**
     * This inner class is non-static: it forwards to the enclosing runner through
     * AJdbcAggregateQueryRunner.this, which is the same object as underlying when it is created by
     * withTimeout.
     */
    protected class JdbcAggregateRunnableQueryWithTimeout
        extends AWithTimeoutHasAggregatedRunnableQuery<AJdbcAggregateQueryRunner> {

        protected JdbcAggregateRunnableQueryWithTimeout(AJdbcAggregateQueryRunner underlying, @Nullable Duration timeout) {
            super(underlying, timeout);
        }

        @Override
        public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
                final IPartitionedAggregateResultAcceptor resultAcceptor) {
            // Going through the enclosing withAcceptor means the timeout follows the same single
            // or multi-step choice as a call without a timeout.
            return AJdbcAggregateQueryRunner.this.withAcceptor(resultAcceptor, this.timeout);
        }
    }

    /**
     * Mirrors singleQueryWithAcceptor; only the task that is built differs.
     */
    private IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor multiStepQueryWithAcceptor(
            final IPartitionedAggregateResultAcceptor acceptor,
            @Nullable final Duration timeout) {
        return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {
            @Override
            public ICompletionSync run() {
                return DatabaseQueryUtil.runQueryInThreadAndBlock(
                    parent -> AJdbcAggregateQueryRunner.this.buildJdbcMultiStepAggregateQueryTask(
                        parent,
                        acceptor,
                        timeout
                    ),
                    AJdbcAggregateQueryRunner.this.getExecutorProvider()::submitTask
                );
            }

            @Override
            public void runAsync(CountedCompleter<?> parent) {
                JdbcMultiStepAggregateQueryTask task = AJdbcAggregateQueryRunner.this.buildJdbcMultiStepAggregateQueryTask(
                    parent,
                    acceptor,
                    timeout
                );
                // As in the single-query path, the parent must count the task as pending before it
                // is submitted.
                parent.addToPendingCount(1);
                AJdbcAggregateQueryRunner.this.getExecutorProvider().submitTask(task);
            }
        };
    }

    /**
     * Build the JDBC task that helps subdivide an {@link AggregateQuery aggregate query} into multiple queries.
     *
     * @see MultiStepQueryUtil
     * @param parent the parent of the JDBC task
     * @param acceptor {@link IPartitionedAggregateResultAcceptor} output
     * @param timeout optional timeout of the query
     * @return {@link JdbcMultiStepAggregateQueryTask} the multi-step JDBC query
     */
    private JdbcMultiStepAggregateQueryTask buildJdbcMultiStepAggregateQueryTask(
            final CountedCompleter<?> parent,
            final IPartitionedAggregateResultAcceptor acceptor,
            final Duration timeout) {
        // One runnable query and one computer are built for the whole multi-step run; the same
        // computer instance goes both to the task and to the per-step factory below.
        final AggregateRunnableQuery runnableQuery = this.buildRunnableQuery(timeout);
        final JdbcRunnableQueryComputer queryComputer = this.buildRunnableQueryComputer();

        // The multi-step task gets the original acceptor, while the steps it issues report through
        // the uncompleting wrapper, so completion is signalled once, by this task.
        return new JdbcMultiStepAggregateQueryTask(
            parent,
            this.getVersion(),
            runnableQuery,
            acceptor,
            queryComputer,
            this.getConnectionProvider(),
            this.buildJdbcQueryTaskHandler(),
            this.getResultReaderFactory(),
            // We do not want to have several terminating signals
            // As the issued queries are not direct children of the query
            // We need to clean out the completion signal
            this.buildJdbcAggregateQueryTaskFactory(
                queryComputer,
                new UncompletingPartitionedAggregateAcceptor(acceptor)
            )
        );
    }

    /**
     * The timeout may be null; the feeding flag is derived from the query's tags, so it is
     * recomputed for each runnable query.
     */
    private AggregateRunnableQuery buildRunnableQuery(
            final Duration timeout) {
        return new AggregateRunnableQuery(
            this.query,
            this.operands,
            timeout,
            this.sizeTracker,
            QueryUtil.isFeeding(this.query.getQueryTags())
        );
    }

    /**
     * Each call creates a new handler and worker factory, so the multi-step path builds two of
     * them: one for its own task and one inside the per-step factory.
     */
    private JdbcQueryExecutionTaskHandler buildJdbcQueryTaskHandler() {
        return new JdbcQueryExecutionTaskHandler(this.buildJdbcQueryExecutorFactory(), this.getExecutorProvider());
    }

    private JdbcQueryWorkerFactory buildJdbcQueryExecutorFactory() {
        return new JdbcQueryWorkerFactory(this.getStatementPreparator(), this.getExecutorProvider());
    }

    private JdbcRunnableQueryComputer buildRunnableQueryComputer() {
        // The method reference defers getQueryComputer until the computer asks for it, with a
        // specific UnifiedApiQuery, rather than resolving one computer up front.
        return new JdbcRunnableQueryComputer(this::getQueryComputer);
    }

    /**
     * Builds a factory for aggregate queries.
     *
     * @param computer the computer for getting the SQL query from the {@link UnifiedApiQuery}
     * @param acceptor {@link IPartitionedAggregateResultAcceptor} output
     */
    private JdbcAggregateRunnableQueryTaskFactory buildJdbcAggregateQueryTaskFactory(
            JdbcRunnableQueryComputer computer,
            IPartitionedAggregateResultAcceptor acceptor) {
        // The parsing task factory is built anew on each call through the subclass hook.
        return new JdbcAggregateRunnableQueryTaskFactory(
            acceptor,
            computer,
            this.getConnectionProvider(),
            this.buildJdbcQueryTaskHandler(),
            this.buildParsingTaskFactory()
        );
    }

}
