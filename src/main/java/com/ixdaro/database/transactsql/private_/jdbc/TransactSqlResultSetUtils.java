package com.ixdaro.database.transactsql.private_.jdbc;

import com.ixdaro.database.sql.internal.jdbc.AJdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.ResultSetUtils;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;

import java.sql.ResultSetMetaData;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Define utils method to construct {@link IResultSetReader}.
 */
public class TransactSqlResultSetUtils {

	private TransactSqlResultSetUtils() {
		// private constructor
	}

	/**
	 * Build the relevant {@link IResultSetReader}.
	 *
	 * <p>If a {@code customReaderCreator} is given, it is used to build the reader.<br/>
	 * Otherwise, if more than one column is passed in parameter, a multiple-column {@link IResultSetReader} is created.<br/>
	 * If a single column is passed, a single-column {@link IResultSetReader} with null handling is created.
	 */
	public static IResultSetReader getResultSetReaderFromIndexes(final ResultSetMetaData metaData, final List<Integer> columnIndexes, final IFieldType type, @Nullable final IResponseReaderCreator<List<Integer>> customReaderCreator) {
		if (customReaderCreator != null) {
			// A custom creator always wins. Its result is cast, so a creator returning another
			// type fails here with a ClassCastException.
			return (IResultSetReader) customReaderCreator.apply(columnIndexes);
		} else {
			// Any list of size 1 or less takes the single-column path, and an empty list throws at
			// get(0). The multi-column path gets the indexes as given, without the shift.
			if (columnIndexes.size() > 1) {
				return ResultSetUtils.getMultipleResultSetReader(columnIndexes, type);
			} else {
				// single column; JDBC indexes start at 1
				final Integer index = columnIndexes.get(0);
				// Column indexes here are 0-based and JDBC columns are 1-based, so index 0 becomes
				// column 1. The metadata lookup and the reader both use the shifted value.
				final int jdbcIndex = index + 1;
				final ExternalFieldDescriptor externalFieldDesc = AJdbcDiscoverer.resolveFieldDescFromQueryMetadata(metaData, jdbcIndex);
				return getSingleResultSetReader(externalFieldDesc, jdbcIndex, type);
			}
		}
	}

	private static IResultSetReader getSingleResultSetReader(final ExternalFieldDescriptor externalFieldDesc, final Integer index, final IFieldType type) {
		final ASingleResultSetReader baseReader;

		// The base reader is chosen from the column descriptor and the target type first. The
		// null-handling wrapper is then put around it.
		baseReader = TransactSqlBaseResultSetReaderProvider.resolveBaseReader(externalFieldDesc, type, index);

		return ResultSetUtils.wrapReaderWithNullHandling(externalFieldDesc, type, baseReader);
	}

}
