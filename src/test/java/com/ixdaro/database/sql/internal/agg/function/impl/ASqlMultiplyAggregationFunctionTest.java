/*
 * Writes the SQL of a multiply aggregation into a string through a stub appender, then runs it on
 * an in-memory H2 database over a VALUES table and reads the product. The generator proxy answers
 * every call with X, the name of the table's only column, so the generated SQL refers to that
 * column.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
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

import org.junit.jupiter.api.Test;

/**
 * Tests the SQL of the MULTIPLY aggregation, run on an H2 database in memory.
 */
public class ASqlMultiplyAggregationFunctionTest {

	/** @return the product of the given values, as the SQL of the aggregation computes it */
	private static double multiply(final String values) throws Exception {
		final StringBuilder sql = new StringBuilder();
		// Every method of the generator returns X, the column name given to the VALUES table
		// below.
		final ISqlSelectGenerator<?> generator = (ISqlSelectGenerator<?>) Proxy.newProxyInstance(
				ISqlSelectGenerator.class.getClassLoader(), new Class<?>[] {ISqlSelectGenerator.class},
				(proxy, method, args) -> "X");
		// appendSql collects the text in sql; literal parameters are refused, so the generated SQL
		// must not use any.
		final ISqlAppender appender = new ISqlAppender() {
			@Override
			public ISqlSelectGenerator<?> getSqlGenerator() {
				return generator;
			}

			@Override
			public void appendSql(final String text) {
				sql.append(text);
			}

			@Override
			public void addLiteralParam(final Object value) {
				throw new UnsupportedOperationException();
			}
		};
		final SqlQueryTableField field =
				SqlQueryTableField.of(null, new SanitizedTableIdentifier("T"), null, StandardTypes.NULLABLE_DOUBLE);
		// The same field is passed as both field lists.
		ASqlMultiplyAggregationFunction.generateMultiplySqlFunction("LOG")
				.appendSqlOperation(List.of(field), List.of(field), appender);
		// MODE=MSSQLServer makes H2 accept SQL Server syntax.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer");
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(
						"SELECT " + sql + " FROM (VALUES " + values + ") AS T(X)")) {
			assertTrue(resultSet.next());
			final double product = resultSet.getDouble(1);
			// A null result reads as 0.0, so wasNull tells the two apart; the generated SQL is
			// shown if the check fails.
			assertFalse(resultSet.wasNull(), sql::toString);
			return product;
		}
	}

	@Test
	public void testProductIsZeroWhenAllValuesAreZero() throws Exception {
		// 2 × −3 × 4 = −24, compared with a tolerance of 1e-9 for rounding.
		assertEquals(-24d, multiply("(2.0), (-3.0), (4.0)"), 1e-9);
		// Only zeros must give exactly 0, not null.
		assertEquals(0d, multiply("(0.0), (0.0)"));
	}
}
