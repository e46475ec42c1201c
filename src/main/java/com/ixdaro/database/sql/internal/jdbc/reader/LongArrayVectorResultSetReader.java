package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads a vector of longs stored in several columns, one column per element. A SQL NULL element
 * reads as 0.
 */
public class LongArrayVectorResultSetReader implements IResultSetReader {

	/** The JDBC indexes of the columns, in the order of the elements. */
	private final int[] indexes;

	/**
	 * @param jdbcIndexes the JDBC indexes of the columns, starting at 1, in the order of the
	 *     elements
	 */
	public LongArrayVectorResultSetReader(final List<Integer> jdbcIndexes) {
		this.indexes = jdbcIndexes.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public IVector read(final ResultSet resultSet) {
		final long[] values = new long[this.indexes.length];
		for (int i = 0; i < values.length; i++) {
			try {
				values[i] = resultSet.getLong(this.indexes[i]);
			} catch (SQLException e) {
				throw IResultSetReader.wrapError(e, resultSet, this.indexes[i]);
			}
		}
		return new ArrayLongVector(values);
	}
}
