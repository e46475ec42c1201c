/*
 * Fakes a SQL Server data source whose connection reports a chosen major version and counts how
 * often it is closed, then hands it to the configuration factory. Version 13 is refused; for 14,
 * 15 and 16 the features are read from a configuration created through a lazy connection pool.
 * Each path checks that the connection was closed exactly once.
 */
package com.ixdaro.database.mssql.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.ixdaro.database.transactsql.internal.LazyConnectionPool;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests that the configuration of a MS SQL Server database follows the version of the server.
 */
public class MsSqlConfigurationFactoryTest {

	/** A data source of a server of the given major version, counting the connections it closes. */
	private static SQLServerDataSource server(final int majorVersion, final int[] closed) {
		// The metadata proxy answers only getDatabaseMajorVersion; any other call throws, so the
		// factory must read nothing else from it.
		final DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(
				DatabaseMetaData.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getDatabaseMajorVersion")) {
						return majorVersion;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// The connection proxy answers getMetaData and counts each close in closed[0]; any other
		// call throws.
		final Connection connection = (Connection) Proxy.newProxyInstance(
				Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getMetaData" -> metaData;
					case "close" -> {
						closed[0]++;
						yield null;
					}
					default -> throw new UnsupportedOperationException(method.getName());
				});
		// getConnection always returns the same proxy, so every close lands in the same counter.
		return new SQLServerDataSource() {
			private static final long serialVersionUID = 1L;

			@Override
			public Connection getConnection() {
				return connection;
			}
		};
	}

	/** @return whether a server of the version has the approximate distinct count, and GREATEST and LEAST */
	private static List<Boolean> features(final int majorVersion) {
		// A one-element array lets the lambdas increment a count that this method can read
		// afterwards.
		final int[] closed = {0};
		try (TransactSqlConfiguration configuration = LazyConnectionPool.create(() -> MsSqlConfigurationFactory
				.create(server(majorVersion, closed), MsSqlDirectQuerySettings.createSettingsFromLegacy()))) {
			// The count is already 1 inside the try, so the factory has closed its connection
			// before the features are read.
			assertEquals(1, closed[0]);
			final TransactSqlSupportedFeatures features = configuration.getSupportedFeatures();
			return List.of(features.supportsApproxDistinctCount(), features.supportsGreatestAndLeast());
		}
	}

	@Test
	public void testServersBefore2017AreRefused() {
		final int[] closed = {0};
		final IxdaRoRuntimeException refusal = assertThrows(IxdaRoRuntimeException.class,
				() -> MsSqlConfigurationFactory.create(server(13, closed), MsSqlDirectQuerySettings.createSettingsFromLegacy()));
		// The refusal message names the version, 13, that was refused.
		assertTrue(refusal.getMessage().contains("version 13"), refusal.getMessage());
		// The connection is closed even though the factory throws.
		assertEquals(1, closed[0]);
	}

	@Test
	public void testFeaturesFollowTheVersion() {
		// 14 has neither feature, 15 adds the approximate distinct count, and 16 adds GREATEST and
		// LEAST.
		assertEquals(List.of(false, false), features(14));
		assertEquals(List.of(true, false), features(15));
		assertEquals(List.of(true, true), features(16));
	}
}
