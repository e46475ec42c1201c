package com.ixdaro.database.sql.internal.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the value of a field from the current row of a {@link ResultSet}.
 */
public interface IResultSetReader {

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value, or null
	 */
	Object read(ResultSet resultSet);

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value as an int
	 */
	default int readInt(final ResultSet resultSet) {
		return ((Number) read(resultSet)).intValue();
	}

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value as a long
	 */
	default long readLong(final ResultSet resultSet) {
		return ((Number) read(resultSet)).longValue();
	}

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value as a float
	 */
	default float readFloat(final ResultSet resultSet) {
		return ((Number) read(resultSet)).floatValue();
	}

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value as a double
	 */
	default double readDouble(final ResultSet resultSet) {
		return ((Number) read(resultSet)).doubleValue();
	}

	/**
	 * @param resultSet the result set, positioned on a row
	 * @return the value as a boolean
	 */
	default boolean readBoolean(final ResultSet resultSet) {
		return (Boolean) read(resultSet);
	}

	/**
	 * Wraps an error met while reading a column.
	 *
	 * @param e the error
	 * @param resultSet the result set being read
	 * @param index the JDBC index of the column, starting at 1
	 * @return the exception to throw
	 */
	static RuntimeException wrapError(final SQLException e, final ResultSet resultSet, final int index) {
		String column;
		try {
			column = resultSet.getMetaData().getColumnLabel(index);
		} catch (SQLException | RuntimeException metadataError) {
			column = "?";
		}
		return new IxdaRoRuntimeException("Failed to read column " + index + " (" + column + ") of the result set", e);
	}

	/**
	 * Parses a JSON array.
	 *
	 * @param json the JSON text of the array
	 * @param elementClass the class of the elements, primitive for a primitive array
	 * @return the array, such as a {@code long[]} for {@code long.class}
	 */
	@SuppressWarnings("unchecked")
	static <T> T deserialize(final String json, final Class<?> elementClass) {
		try {
			return (T) JsonMapperHolder.MAPPER.readValue(json, Array.newInstance(elementClass, 0).getClass());
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Failed to read the JSON array " + json, e);
		}
	}

	/** Holds the JSON parser shared by the readers. */
	final class JsonMapperHolder {
		private static final ObjectMapper MAPPER = new ObjectMapper();

		private JsonMapperHolder() {}
	}
}
