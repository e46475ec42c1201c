package com.ixdaro.database.sql.internal.query.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utilities around SQL queries and their results.
 */
public class SqlQueryUtil {

	/** Takes the smallest value of its single field, to pick a value that is the same on all rows. */
	public static final ConstantSqlExpressionProvider MIN_EXPRESSION_PROVIDER =
			(fields, sqlGenerator) -> "MIN(" + sqlGenerator.toSql(fields.get(0)) + ")";

	private SqlQueryUtil() {}

	/**
	 * Hands a result set to a consumer, then closes it, even if the consumer fails.
	 *
	 * @param resultSet the result set
	 * @param consumer the consumer of the result set
	 * @throws SQLException if the consumer or the closing fails
	 */
	public static void consumeResultSet(final ResultSet resultSet, final IResultSetConsumer consumer)
			throws SQLException {
		try (resultSet) {
			consumer.accept(resultSet);
		}
	}

	/**
	 * Consumer of a {@link ResultSet}.
	 */
	@FunctionalInterface
	public interface IResultSetConsumer {

		/**
		 * @param resultSet the result set to read
		 * @throws SQLException if reading the result set fails
		 */
		void accept(ResultSet resultSet) throws SQLException;
	}
}
