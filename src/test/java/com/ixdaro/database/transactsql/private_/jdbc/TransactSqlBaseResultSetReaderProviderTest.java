/*
 * Checks that a reader resolved for a SQL Server bigint column, read into a DOUBLE field, yields a
 * Double. It uses a one-row query on an unnamed in-memory H2 database to get a real result set.
 */
package com.ixdaro.database.transactsql.private_.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.type.StandardTypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Tests the readers of the columns of SQL Server, on an H2 database in memory.
 */
public class TransactSqlBaseResultSetReaderProviderTest {

	@Test
	public void testBigintIntoADoubleFieldReadsADouble() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT CAST(5 AS BIGINT)")) {
			// next moves onto the only row; reading before it would fail.
			assertTrue(resultSet.next());
			final ExternalFieldDescriptor bigint = new ExternalFieldDescriptor(JDBCType.BIGINT, "bigint", 19, 0, false);
			// The reader reads column 1 with the bigint descriptor. assertEquals with 5d only
			// passes if the value is a Double, so a Long 5 would fail.
			assertEquals(5d, TransactSqlBaseResultSetReaderProvider.resolveBaseReader(bigint, StandardTypes.DOUBLE, 1)
					.read(resultSet));
		}
	}
}
