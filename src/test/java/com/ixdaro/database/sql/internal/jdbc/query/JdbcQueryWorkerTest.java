package com.ixdaro.database.sql.internal.jdbc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

/**
 * Tests the timeouts of the queries run through JDBC, on an H2 database in memory.
 */
public class JdbcQueryWorkerTest {

	/** Prepares the statements, taking the given time to complete each one. */
	private static AJdbcStatementPreparator preparator(final Duration defaultTimeout, final long completionMillis) {
		return new AJdbcStatementPreparator(UnaryOperator.identity(), Map.of(), defaultTimeout) {
			@Override
			protected PreparedStatement completeStatement(final PreparedStatement statement,
					final Map<String, String> newTags) {
				try {
					Thread.sleep(completionMillis);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return statement;
			}
		};
	}

	@Test
	public void testTimeoutsUnderOneSecondStillLimitTheQuery() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			// A default timeout under one second is not dropped to 0, which JDBC reads as no limit.
			final JdbcExecutableQuery noTimeout = new JdbcExecutableQuery("SELECT 1", List.of(), Map.of(), null);
			try (PreparedStatement statement =
					preparator(Duration.ofMillis(500), 0).prepareStatement(noTimeout, connection)) {
				assertEquals(1, statement.getQueryTimeout());
			}

			// A query of 100 ms with a timeout of 500 ms gives its rows rather than timing out at once.
			final JdbcExecutableQuery query =
					new JdbcExecutableQuery("SELECT 1", List.of(), Map.of(), Duration.ofMillis(500));
			final IJdbcConnectionHolder holder = new IJdbcConnectionHolder() {
				@Override
				public Connection getOrOpenConnection() {
					return connection;
				}

				@Override
				public void close() {
					// The connection is closed by the test.
				}
			};
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			try (ResultSetHolder result = new JdbcQueryWorker(
					executor, preparator(Duration.ofHours(1), 100), holder, query).execute().get()) {
				assertTrue(result.getResultSet().next());
				assertEquals(1, result.getResultSet().getInt(1));
			} finally {
				executor.shutdown();
			}
		}
	}
}
