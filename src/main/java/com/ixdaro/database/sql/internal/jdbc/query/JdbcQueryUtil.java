package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.ErrorUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Utility class for running JDBC queries. */
public class JdbcQueryUtil {

  /** Qualifier for DB of type JDBC. */
  public static final String JDBC_QUALIFIER = "JDBC";

  private static final String FAILED_JDBC_QUERY_EXECUTION_EX =
      "Failed to run JDBC query on external DB: ";
  private static final Logger LOGGER = Logger.getLogger(JdbcQueryUtil.class.getName());

  private JdbcQueryUtil() {
    // private constructor for utility class
  }

  /**
   * Run a {@link JdbcExecutableQuery} with a {@link IJdbcConnectionHolder}. The execution relies on
   * {@link JdbcQueryWorker#execute()}.
   *
   * @param queryWorkerFactory factory of query workers
   * @param connectionHolder connection holder to run the query
   * @param query query run with the connection and the query worker factory
   * @return result set from the worker
   */
  public static ResultSetHolder runQuery(
      final JdbcQueryWorkerFactory queryWorkerFactory,
      final IJdbcConnectionHolder connectionHolder,
      final JdbcExecutableQuery query) {
    // Run query
    try {
      // A new worker is built per call, and the checked TimeoutException is rethrown unchecked
      // below.
      final JdbcQueryWorker queryWorker = queryWorkerFactory.build(connectionHolder, query);
      return JdbcQueryUtil.runQuery(queryWorker, query);
    } catch (final TimeoutException timeoutException) {
      throw new IxdaRoRuntimeException(timeoutException);
    }
  }

  /**
   * Run a {@link JdbcExecutableQuery} with a {@link JdbcQueryWorker}. The execution relies on
   * {@link JdbcQueryWorker#execute()} and makes a blocking call to {@link
   * CompletableFuture#get()}.
   *
   * @param queryWorker worker to retrieve a {@link ResultSetHolder}
   * @param query query run with the connection and the query worker factory
   * @return result set from the worker
   * @throws TimeoutException if the query execution timed out
   */
  public static ResultSetHolder runQuery(
      final JdbcQueryWorker queryWorker, final JdbcExecutableQuery query) throws TimeoutException {
    // Run query
    final CompletableFuture<ResultSetHolder> resultSetFut = queryWorker.execute();
    ResultSetHolder result;
    try {
      // Blocks the calling thread until the worker's future settles, including when the query
      // timeout set by the worker elapses.
      result = resultSetFut.get();
    } catch (final ExecutionException | InterruptedException exception) {
      // Fetching the result from the future is blocking so an interruption terminated it
      // Hence, the thread is not anymore in an interrupted state. Set the thread to
      // an interrupted state
      if (exception instanceof InterruptedException) {
        // Throwing InterruptedException cleared the thread's interrupt flag. Restoring it lets
        // callers further up still see the interruption.
        Thread.currentThread().interrupt();
      }

      // Handle the exception
      if (ErrorUtil.causedBy(exception, TimeoutException.class)) {
        // The timeout may sit anywhere in the cause chain, for example under the
        // ExecutionException from get(), so the whole chain is checked.
        throw JdbcQueryUtil.createTimeoutException(query);
      } else {
        throw JdbcQueryUtil.enrichRuntimeException(exception, query);
      }
    }
    return result;
  }

  /**
   * Close the {@link Connection} provided. The interruption is performed calling the interrupt
   * methods of the {@link Connection} (i.e. {@link Connection#close()})
   *
   * @param connection connection to interrupt
   */
  public static void interruptConnection(Connection connection) {
    try {
      // An already closed connection is skipped, and an SQLException is only logged, so this call
      // never throws it.
      if (!connection.isClosed()) {
        connection.close();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to close connection.", e);
    }
  }

  /**
   * Cancel the {@link PreparedStatement} provided. The interruption is performed calling the
   * interrupt methods of the {@link PreparedStatement} (i.e. {@link PreparedStatement#cancel()}.
   *
   * @param statement prepared statement to interrupt
   */
  public static void interruptStatement(PreparedStatement statement) {
    try {
      if (!statement.isClosed()) {
        // The statement is only cancelled while it is open, and an SQLException is only logged.
        statement.cancel();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to cancel statement.", e);
    }
  }

  /**
   * Close the {@link ResultSet} provided.
   *
   * @param resultSet result set to interrupt
   */
  public static void interruptResultSet(ResultSet resultSet) {
    try {
      if (!resultSet.isClosed()) {
        resultSet.close();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to close resultSet.", e);
    }
  }

  /**
   * Consumes an {@link ResultSet} and calls a specific function by for each row.
   *
   * @param resultSet result set to consume
   * @param rowFunction function to apply per row
   */
  public static void forEachRow(final ResultSet resultSet, ResultSetRowConsumer rowFunction) {
    try {
      // Each call sees the result set positioned on the next row. The loop ends at the first false
      // from next().
      while (resultSet.next()) {
        rowFunction.applyOnRow(resultSet);
      }
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Failed to read the JDBC ResultSet", e);
    } finally {
      // The result set is closed in every case: after the last row, on an SQLException, or when
      // the row consumer throws a runtime exception.
      JdbcQueryUtil.interruptResultSet(resultSet);
    }
  }

  /**
   * Transforms a standard {@link Exception} to a relevant one for a {@link
   * CancellableCountedCompleter}'s interruption. Used to avoid uninformative generic exceptions
   * thrown by JDBC.
   *
   * @param exception exception to manage
   * @param query query for which is execution the exception appeared
   * @return enriched {@link Exception} based on the input one
   */
  public static Exception enrichQueryExecutionException(
      Throwable exception, JdbcExecutableQuery query) {
    // Exception is presumably of generic type, so the cause is retrieved on actual execution
    // problems
    if (ErrorUtil.causedBy(exception, TimeoutException.class)) {
      // Same classification as runQuery. A timeout gets the query's timeout message, and anything
      // else is wrapped with the query.
      return JdbcQueryUtil.createTimeoutException(query);
    } else {
      return JdbcQueryUtil.enrichRuntimeException(exception, query);
    }
  }

  /**
   * Transforms a standard {@link RuntimeException} to a relevant one for a {@link
   * CancellableCountedCompleter}'s interruption. Used to avoid uninformative generic exceptions
   * thrown by JDBC.
   *
   * @param error exception to wrap
   * @param query query for which is execution the exception appeared
   * @return enriched {@link RuntimeException} based on the input one
   */
  public static RuntimeException enrichRuntimeException(
      final Throwable error, final JdbcExecutableQuery query) {
    return JdbcQueryUtil.wrapQueryExecutionException(query, error);
  }

  /**
   * Instantiates a new {@link TimeoutException} with informative message of the reason of the
   * exception.
   *
   * @param query query that timed out
   * @return instance of {@link TimeoutException}
   */
  public static TimeoutException createTimeoutException(JdbcExecutableQuery query) {
    Duration timeout = query.getTimeout();
    // The timeout may be null, since it is optional on JdbcExecutableQuery; "N/A" is passed along
    // with it.
    String message = DatabaseQueryUtil.getQueryTimeoutMessage(timeout, query, "N/A");
    return new TimeoutException(message);
  }

  @FunctionalInterface
  public interface ResultSetRowConsumer {
    /**
     * May throw SQLException, which forEachRow wraps in an IxdaRoRuntimeException.
     */
    void applyOnRow(final ResultSet resultSet) throws SQLException;
  }

  private static RuntimeException wrapQueryExecutionException(
      final JdbcExecutableQuery query, final Throwable error) {
    // The message includes the query's Lombok-generated toString, so the SQL text, parameters,
    // tags and timeout all appear in it.
    return new IxdaRoRuntimeException(FAILED_JDBC_QUERY_EXECUTION_EX + query, error);
  }
}
