package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Helper that prepares a JDBC statement for an executable query.
 */
public abstract class AJdbcStatementPreparator {

	/**
	 * Converts the query parameters to their JDBC objects.
	 */
	final Function<Object, Object> convertToSqlObject;

	/**
	 * Maps the class of a query parameter to its associated JDBC target type.
	 */
	final Map<Class<?>, Integer> javaClassToTargetSqlType;
	/**
	 * Used when a query has no timeout of its own.
	 */
	private final Duration externalDatabaseDefaultTimeout;

	/**
	 * Constructor.
	 *
	 * @param convertToSqlObject Converts the query parameters to their JDBC objects.
	 * @param javaClassToTargetSqlType Maps the class of a query parameter to its associated JDBC target type.
	 * @param externalDatabaseDefaultTimeout Default timeout of external database connection.
	 */
	protected AJdbcStatementPreparator(UnaryOperator<Object> convertToSqlObject,
			final Map<Class<?>, Integer> javaClassToTargetSqlType,
			final  Duration externalDatabaseDefaultTimeout) {

		this.convertToSqlObject = convertToSqlObject;
		this.javaClassToTargetSqlType = javaClassToTargetSqlType;
		this.externalDatabaseDefaultTimeout = externalDatabaseDefaultTimeout;
	}

	/**
	 * Prepares a JDBC statement for an executable query.
	 *
	 * @param sqlQuery The executable query to prepare.
	 * @param connection The connection to use to prepare the statement.
	 * @return A PreparedStatement based on the executable query.
	 */
	public PreparedStatement prepareStatement(final JdbcExecutableQuery sqlQuery, final Connection connection) {
		// Tags are computed before preparation so completeStatement receives them with trace
		// information added.
		Map<String, String> newTags = ObservabilityUtil.propagateTraceInTags(sqlQuery.getTags());
		PreparedStatement statement = null;
		try {
			// The query's own timeout may be null.
			statement = unsafePrepareStatement(sqlQuery, connection, sqlQuery.getTimeout());
			return completeStatement(statement, newTags);
		} catch (RuntimeException e) {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e1) {
					e.addSuppressed(e1);
				}
			}
			throw e;
		} catch (SQLException e) {
			// Null if unsafePrepareStatement failed, which closes its own statement. Otherwise a
			// failure while completing closes the statement here instead of leaking it.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e1) {
					// Ignored: the original exception is rethrown below
				}
			}
			throw new IxdaRoRuntimeException("Failed to prepare SQL statement", e);
		}
	}

	/**
	 * Prepares a JDBC statement for an executable query.
	 *
	 * @param sqlQuery The executable query to prepare.
	 * @param connection The connection to use to prepare the statement.
	 * @param timeout The timeout to apply to the statement
	 * @return A PreparedStatement based on the executable query.
	 */
	protected PreparedStatement unsafePrepareStatement(
			final JdbcExecutableQuery sqlQuery,
			final Connection connection,
			@Nullable final Duration timeout) throws SQLException {

		final PreparedStatement statement = connection.prepareStatement(sqlQuery.getSql());

		try {
			final List<Object> parameters = sqlQuery.getParameters();
			// JDBC indexes start at 1, so parameters [a, b] bind to placeholders 1 and 2, in list
			// order.
			for (int i = 0; i < parameters.size(); ++i) {
				setParameter(statement, parameters.get(i), i + 1);
			}

			setTimeout(statement, timeout);
		} catch (SQLException | RuntimeException e) {
			try {
				statement.close();
			} catch (SQLException e1) {
				e.addSuppressed(e1);
			}
			throw e;
		}

		return statement;
	}

	/**
	 * Sets the timeout on the SQL statement.
	 *
	 * @param statement the statement
	 * @param timeout - the timeout
	 */
	private void setTimeout(final PreparedStatement statement, @Nullable final Duration timeout) throws SQLException {
		// Rounded up to whole seconds: 1.1 s becomes 2, so a positive timeout never becomes 0,
		// which JDBC reads as no limit. More than Integer.MAX_VALUE seconds makes toIntExact throw
		// ArithmeticException.
		final Duration realTimeout = DatabaseQueryUtil.getTimeoutOrLimit(timeout, this.externalDatabaseDefaultTimeout);
		statement.setQueryTimeout(Math.toIntExact(realTimeout.plusNanos(999_999_999L).toSeconds()));
	}

	/**
	 * Completes the statement preparation. Should only be called internally after {@link #prepareStatement(JdbcExecutableQuery, Connection)}.
	 * @param statement the statement
	 * @param newTags the new tags, including possibly tracing information
	 * @return the prepared statement
	 * @throws SQLException
	 */
	protected abstract PreparedStatement completeStatement(final PreparedStatement statement,
			final Map<String, String> newTags) throws SQLException;

	/**
	 * Adds a parameter to the prepared statement.
	 *
	 * @param statement PreparedStatement to which the parameter is set
	 * @param parameterObject Parameter's value
	 * @param jdbcIndex Parameter's index (starting at 1)
	 */
	protected void setParameter(
			final PreparedStatement statement,
			final Object parameterObject,
			final int jdbcIndex) throws SQLException {

		// Every value is converted, but the target type is looked up by the class of the original
		// parameter. A null parameter fails on getClass.
		final Object jdbcObject = this.convertToSqlObject.apply(parameterObject);

		// Exact class match only: a subclass missing from the map goes through the untyped
		// setObject, where the driver picks the type.
		if (this.javaClassToTargetSqlType.containsKey(parameterObject.getClass())) {
			statement.setObject(
					jdbcIndex,
					jdbcObject,
					this.javaClassToTargetSqlType.get(parameterObject.getClass()).intValue());
		} else {
			statement.setObject(jdbcIndex, jdbcObject);
		}
	}
}
