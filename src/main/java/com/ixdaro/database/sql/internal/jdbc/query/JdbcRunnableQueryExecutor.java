/*
 * Runs one runnable query against a JDBC database from start to finish. It computes the SQL, takes
 * a connection holder, builds a worker and runs it, turning timeouts into unchecked exceptions.
 * The resulting ResultSetHolder is then handed to a generator built for the computed query. On
 * failure this class closes the connection itself; on success, closing passes with the holder to
 * the generator. Each instance is bound to one query, and every call to execute recomputes and
 * reruns it.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tracing.impl.Tracing;

import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.springframework.cloud.sleuth.Span;

/**
 * Execute a {@link IRunnableQuery} on a SQL/JDBC database.
 *
 */
public class JdbcRunnableQueryExecutor<Q extends IRunnableQuery, R> {

	private static final Logger LOGGER =
			Logger.getLogger(JdbcRunnableQueryExecutor.class.getName());

	private final Q runnableQuery;
	private final JdbcRunnableQueryComputer queryComputer;
	private final IJdbcConfiguration connectionProvider;
	private final JdbcQueryWorkerFactory workerFactory;
	private final IJdbcResultGeneratorFactory<R> resultGeneratorFactory;

	/**
	 * Execute the query.
	 *
	 * @return the result
	 */
	public R execute() {
		
		// The span is started here and ended in the finally block, so it covers computation,
		// execution and result generation, and it records any error before rethrowing.
		Span span = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "DirectQuery cursor query")
				.tag("database", "JDBC")
				.tag("dq-runnable-query", runnableQuery.describe())
				.start();
		
		LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());
		
		try (Tracing.IScope scope = Tracing.newScope(span, null, null)) {
			return doExecute();
		}
		catch (Exception ex) {
			span.error(ex);
			throw ex;
		}
		finally {
			span.end();
		}
	}

	private R doExecute() {
		// The query is computed before a connection is taken, so a computation failure never
		// reaches the catch that closes the connection.
		final ISqlComputedQuery<JdbcExecutableQuery> computedQuery = this.queryComputer.compute(runnableQuery);
		final JdbcExecutableQuery jdbcQuery = computedQuery.getQuery();
		// From this point the connection must be closed on every failure path. That is why the
		// worker, execution and generator all sit in the try block.
		final IJdbcConnectionHolder connection = this.connectionProvider.getConnectionHolder();

		try {
			final JdbcQueryWorker worker = this.workerFactory.build(connection, jdbcQuery);

			// A worker timeout surfaces here as an unchecked IxdaRoRuntimeException.
			final ResultSetHolder resultSet = executeTransformingTimeoutException(worker, jdbcQuery);
			final AJdbcResultGenerator<R> generator = resultGeneratorFactory.build(computedQuery);

			// The generator now owns the holder. JdbcRecordReaderGenerator, for example, closes it
			// in its own finally block.
			return generator.generate(resultSet);
		}
		catch (Exception e) {
			// make sure that connection is closed if something goes wrong
			// otherwise, the closing is managed by returned reader
			connection.close();
			throw e;
		}
	}

	private ResultSetHolder executeTransformingTimeoutException(JdbcQueryWorker queryWorker, JdbcExecutableQuery query) {
		Span span = ObservabilityUtil.nextSpan(Tracing.getTracer().currentSpan(), "Jdbc query execution task");
		// Execution gets its own child span, separate from the computation span opened by the
		// query computer.
		return ObservabilityUtil.supplyInSpan(span, () -> doExecuteTransformingTimeoutException(queryWorker, query));
	}

	private ResultSetHolder doExecuteTransformingTimeoutException(JdbcQueryWorker queryWorker, JdbcExecutableQuery query) {
		try {
			return JdbcQueryUtil.runQuery(queryWorker, query);
		} catch (TimeoutException timeoutException) {
			// Wrapping keeps the original TimeoutException as the cause, so callers can still
			// recognise a timeout.
			throw new IxdaRoRuntimeException(timeoutException);
		}
	}

	public JdbcRunnableQueryExecutor(
			Q runnableQuery,
			JdbcRunnableQueryComputer queryComputer,
			IJdbcConfiguration connectionProvider,
			JdbcQueryWorkerFactory workerFactory,
			IJdbcResultGeneratorFactory<R> resultGeneratorFactory) {
		this.runnableQuery = runnableQuery;
		this.queryComputer = queryComputer;
		this.connectionProvider = connectionProvider;
		this.workerFactory = workerFactory;
		this.resultGeneratorFactory = resultGeneratorFactory;
	}
}
