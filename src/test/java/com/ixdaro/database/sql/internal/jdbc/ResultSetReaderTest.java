/*
 * Checks that readers built around one double column reader turn SQL NULL either into null or into
 * the field type's default value, while real values pass through unchanged. It also checks that
 * JSON arrays are parsed into typed arrays. Each test row is a dynamic proxy of ResultSet that
 * answers only getDouble and wasNull, so a reader calling any other method fails with
 * UnsupportedOperationException.
 */
package com.ixdaro.database.sql.internal.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleResultSetReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Tests the reading of the columns of a result set, and of SQL NULL in particular.
 */
public class ResultSetReaderTest {

	/** A result set whose current row holds the given value, or SQL NULL for null. */
	private static ResultSet row(final Double value) {
		return (ResultSet) Proxy.newProxyInstance(
				ResultSet.class.getClassLoader(),
				new Class<?>[] {ResultSet.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						// As JDBC does for SQL NULL, getDouble gives 0 here, so only wasNull can
						// tell a null from a stored 0, which is the case the readers must
						// separate.
						case "getDouble":
							return value == null ? 0d : value;
						case "wasNull":
							return value == null;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void testSqlNullReadsAsNullOrAsTheDefaultValue() {
		// The base reader reads column 1; both wrappers below share it.
		final DoubleResultSetReader reader = new DoubleResultSetReader(1);
		final IResultSetReader nullable = IResultSetReaderFactory.wrapAsNullable(FieldType.nullableDouble(), reader);
		final IResultSetReader withDefault =
				IResultSetReaderFactory.wrapToConvertNullToDefault(FieldType.ofDouble(-1d), reader);

		// row(null) gives getDouble 0 and wasNull true, so the nullable wrapper yields null rather
		// than 0.
		assertNull(nullable.read(row(null)));
		// The default -1 comes from FieldType.ofDouble(-1d), both through the boxed read and
		// through the primitive readDouble below.
		assertEquals(-1d, withDefault.read(row(null)));
		assertEquals(-1d, withDefault.readDouble(row(null)));
		// A value, even 0, is kept as it is.
		assertEquals(0d, nullable.read(row(0d)));
		// wasNull is false for a stored 0, so 0 is not replaced by the default -1.
		assertEquals(0d, withDefault.readDouble(row(0d)));
		assertEquals(2.5d, withDefault.read(row(2.5d)));
	}

	@Test
	public void testJsonArrays() {
		// Element class long gives a primitive long[], while String.class gives an Object[].
		final long[] longs = IResultSetReader.deserialize("[1,2,3]", long.class);
		assertArrayEquals(new long[] {1, 2, 3}, longs);
		final Object[] strings = IResultSetReader.deserialize("[\"a\",\"b\"]", String.class);
		assertArrayEquals(new Object[] {"a", "b"}, strings);
		// The truncated JSON "[1," fails with IxdaRoRuntimeException.
		assertThrows(IxdaRoRuntimeException.class, () -> IResultSetReader.deserialize("[1,", long.class));
	}
}
