/*
 * Collects the SQL expression of each partial result of a variance aggregation, joins them with
 * commas into one SELECT, and runs it on an in-memory H2 database over three rows, one of them
 * NULL. The generator proxy names every column X, the only column of the VALUES table.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.ISqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.StandardTypes;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

/**
 * Tests the SQL of the partial results of the variance, run on an H2 database in memory.
 */
public class VarianceSqlAggregationTest {

	@Test
	public void testPartialsReadOnlyTheValuesThatAreNotNull() throws Exception {
		// Each expression becomes one column of the SELECT, in the order of the elements.
		final StringJoiner sql = new StringJoiner(", ");
		final ISqlSelectGenerator<?> generator = (ISqlSelectGenerator<?>) Proxy.newProxyInstance(
				ISqlSelectGenerator.class.getClassLoader(), new Class<?>[] {ISqlSelectGenerator.class},
				(proxy, method, args) -> "X");
		final SqlQueryTableField field =
				SqlQueryTableField.of(null, new SanitizedTableIdentifier("T"), null, StandardTypes.NULLABLE_DOUBLE);
		// Each element's expression provider writes its SQL through its own appender into a fresh
		// buffer.
		for (final SqlAggregationElement element :
				new VarianceSqlAggregation(null, StandardTypes.NULLABLE_DOUBLE).getSqlAggregationElements(List.of(field))) {
			final StringBuilder expression = new StringBuilder();
			element.getExpressionProvider().appendSql(List.of(field), new ISqlAppender() {
				@Override
				public ISqlSelectGenerator<?> getSqlGenerator() {
					return generator;
				}

				@Override
				public void appendSql(final String text) {
					expression.append(text);
				}

				@Override
				public void addLiteralParam(final Object value) {
					throw new UnsupportedOperationException();
				}
			});
			sql.add(expression);
		}
		// The NULL row must be skipped: with 1 and 3 the count is 2, the sum 4, and (1 − 2)² + (3
		// − 2)² = 2.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(
						"SELECT " + sql + " FROM (VALUES (1.0), (NULL), (3.0)) AS T(X)")) {
			assertTrue(resultSet.next());
			// Two values, their sum, and their squared deviations from 2.
			assertEquals(List.of(2L, 4d, 2d),
					List.of(resultSet.getLong(1), resultSet.getDouble(2), resultSet.getDouble(3)), sql::toString);
		}
	}
}
