package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.ixdaro.database.mssql.internal.util.MsSqlConfigurationFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import sqlserver.H2SqlServerDataSource;

/**
 * A database of trades on the stand-in for SQL Server (H2 in memory), with the table of their
 * quantities and counts by desk, and the connection of the MS SQL connector to it.
 */
public final class H2Trades {

	private H2Trades() {}

	/**
	 * Creates the database, then connects to it as the MS SQL connector does.
	 *
	 * @param name the name of the database, in memory
	 * @return the configuration of the connection, to close
	 */
	public static TransactSqlConfiguration connect(final String name) {
		final H2SqlServerDataSource dataSource = new H2SqlServerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE trades (id INT PRIMARY KEY, desk NVARCHAR(10) NOT NULL, "
					+ "quantity INT NOT NULL, price DOUBLE PRECISION)");
			statement.execute("INSERT INTO trades VALUES (1, 'EQ', 10, 2.5), (2, 'EQ', 5, NULL), (3, 'FX', 7, 1.0)");
			statement.execute("CREATE TABLE trades_by_desk (desk NVARCHAR(10) NOT NULL, quantity INT NOT NULL, "
					+ "contributors BIGINT NOT NULL)");
			statement.execute("INSERT INTO trades_by_desk VALUES ('EQ', 15, 2), ('FX', 7, 1)");
		} catch (final SQLException e) {
			throw new IllegalStateException(e);
		}
		return MsSqlConfigurationFactory.create(dataSource, MsSqlDirectQuerySettings.createSettingsFromLegacy());
	}
}
