/*
 * Checks two things. The first is matchTypeFromDescription, which maps a column descriptor (JDBC
 * type, type name, precision, scale, nullability) to a field type. The second is the discovery of
 * the tables of the H2Trades database named "discovery". H2 upper-cases unquoted identifiers, so
 * catalog, schema, tables and columns appear as DISCOVERY, PUBLIC, TRADES and so on. listTables
 * returns the table ids keyed by catalog, then by schema.
 */
package com.ixdaro.database.transactsql.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.sql.JDBCType;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tests the types that the columns of a SQL Server table are read as, and the discovery of the tables of the
 * stand-in for SQL Server.
 */
public class TransactSqlDiscovererTest {

	/**
	 * Wraps the arguments in an ExternalFieldDescriptor so each assertion states one column
	 * description.
	 */
	private static IFieldType type(final JDBCType jdbcType, final String typeName, final int precision,
			final int scale, final boolean nullable) {
		return TransactSqlDiscoverer.matchTypeFromDescription(
				new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable));
	}

	@Test
	public void testNumbersAndTimesByPrecisionAndTypeName() {
		// Whole numbers of fewer than 10 digits fit an int; any other number is a long.
		assertEquals(StandardTypes.INTEGER, type(JDBCType.NUMERIC, "numeric", 9, 0, false));
		// Precision 10 no longer fits an int, so the column becomes a long; nullable true selects
		// the nullable variant.
		assertEquals(StandardTypes.NULLABLE_LONG, type(JDBCType.NUMERIC, "numeric", 10, 0, true));
		// A BIGINT is a long even with precision 5 and scale 2, so the JDBC type decides here, not
		// the precision.
		assertEquals(StandardTypes.LONG, type(JDBCType.BIGINT, "bigint", 5, 2, false));
		// Both columns are TIMESTAMP in JDBC, yet the type name tells them apart: smalldatetime
		// gives a local date-time and datetime2 gives a timestamp.
		assertEquals(StandardTypes.LOCAL_DATE_TIME, type(JDBCType.TIMESTAMP, "smalldatetime", 0, 0, false));
		assertEquals(StandardTypes.NULLABLE_TIMESTAMP, type(JDBCType.TIMESTAMP, "datetime2", 0, 0, true));
		// The upper-case name "DATETIME" is rejected, so type names are matched with their case.
		assertThrows(IllegalArgumentException.class, () -> type(JDBCType.TIMESTAMP, "DATETIME", 0, 0, false));
		// Binary columns may always hold null, and a type not known is read as an object.
		assertTrue(type(JDBCType.BINARY, "binary", 0, 0, false).isNullable());
		// An unknown STRUCT such as geography maps to the OBJECT type even when nullable, not to a
		// nullable variant.
		assertEquals(StandardTypes.OBJECT, type(JDBCType.STRUCT, "geography", 0, 0, true));
	}

	@Test
	public void testTablesOfTheStandInForSqlServerAreDiscovered() {
		try (TransactSqlConfiguration configuration = H2Trades.connect("discovery")) {
			// The trades fixture creates exactly TRADES and TRADES_BY_DESK in the PUBLIC schema of
			// the DISCOVERY catalog.
			assertEquals(Set.of("TRADES", "TRADES_BY_DESK"), TransactSqlDiscoverer.listTables(configuration)
					.get("DISCOVERY").get("PUBLIC").stream().map(SqlTableId::getTableName).collect(Collectors.toSet()));
			final TransactSqlDiscoverer discoverer = new TransactSqlDiscoverer(configuration);
			final SqlDataTable trades = discoverer.fromTableId(new SqlTableId("DISCOVERY", "PUBLIC", "TRADES"));
			// The key fields come from the primary key on id.
			assertEquals(List.of("ID"), trades.getKeyFieldNames());
			// Field types follow column order: an INT NOT NULL is INTEGER, NVARCHAR NOT NULL is
			// STRING, and a nullable DOUBLE PRECISION is NULLABLE_DOUBLE.
			assertEquals(List.of(StandardTypes.INTEGER, StandardTypes.STRING, StandardTypes.INTEGER, StandardTypes.NULLABLE_DOUBLE),
					trades.getFields().stream().map(IDataTableField::getType).collect(Collectors.toList()));
			final SqlDataTable byDesk = discoverer.fromTableId(new SqlTableId("DISCOVERY", "PUBLIC", "TRADES_BY_DESK"));
			// TRADES_BY_DESK declares no primary key, so it has no key fields.
			assertEquals(List.of(), byDesk.getKeyFieldNames());
			// The BIGINT NOT NULL column is read as LONG.
			assertEquals(StandardTypes.LONG, byDesk.getField("CONTRIBUTORS").getType());
			// ORDERS does not exist in the catalog, so fromTableId throws.
			assertThrows(IllegalArgumentException.class,
					() -> discoverer.fromTableId(new SqlTableId("DISCOVERY", "PUBLIC", "ORDERS")));
		}
	}
}
