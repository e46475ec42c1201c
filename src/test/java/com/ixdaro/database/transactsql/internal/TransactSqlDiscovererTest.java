package com.ixdaro.database.transactsql.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.sql.JDBCType;

import org.junit.jupiter.api.Test;

/**
 * Tests the types that the columns of a SQL Server table are read as.
 */
public class TransactSqlDiscovererTest {

	private static IFieldType type(final JDBCType jdbcType, final String typeName, final int precision,
			final int scale, final boolean nullable) {
		return TransactSqlDiscoverer.matchTypeFromDescription(
				new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable));
	}

	@Test
	public void testNumbersAndTimesByPrecisionAndTypeName() {
		// Whole numbers of fewer than 10 digits fit an int; any other number is a long.
		assertEquals(StandardTypes.INTEGER, type(JDBCType.NUMERIC, "numeric", 9, 0, false));
		assertEquals(StandardTypes.NULLABLE_LONG, type(JDBCType.NUMERIC, "numeric", 10, 0, true));
		assertEquals(StandardTypes.LONG, type(JDBCType.BIGINT, "bigint", 5, 2, false));
		assertEquals(StandardTypes.LOCAL_DATE_TIME, type(JDBCType.TIMESTAMP, "smalldatetime", 0, 0, false));
		assertEquals(StandardTypes.NULLABLE_TIMESTAMP, type(JDBCType.TIMESTAMP, "datetime2", 0, 0, true));
		assertThrows(IllegalArgumentException.class, () -> type(JDBCType.TIMESTAMP, "DATETIME", 0, 0, false));
		// Binary columns may always hold null, and a type not known is read as an object.
		assertTrue(type(JDBCType.BINARY, "binary", 0, 0, false).isNullable());
		assertEquals(StandardTypes.OBJECT, type(JDBCType.STRUCT, "geography", 0, 0, true));
	}
}
