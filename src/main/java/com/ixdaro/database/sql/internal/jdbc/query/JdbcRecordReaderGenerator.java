/*
 * Turns a query's result set into a single record. It builds an array reader from column readers
 * resolved against the computed query's result model, then copies the first row's fields by
 * position into a new record of the resolved format. Any later rows are ignored, and the result
 * set and its connection are released whatever the outcome.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.ResultSetArrayReader;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;

import java.sql.SQLException;

/**
 * {@link AJdbcResultGenerator} for {@link IRecordReader}.
 *
 * <p>Note that only the first record read from the result set is returned.
 */
public class JdbcRecordReaderGenerator extends AJdbcResultGenerator<IRecordReader> {

	public JdbcRecordReaderGenerator(ISqlComputedQuery<JdbcExecutableQuery> computedQuery, IResultSetReaderFactory readerFactory) {
		super(computedQuery, readerFactory);
	}

	@Override
	protected IRecordReader innerGenerate(ResultSetHolder resultSetHolder) {
		final ResultSetArrayReader reader = new ResultSetArrayReader(
			resultSetHolder.getResultSet(),
			resolveReaders(resultSetHolder.getResultSet(), computedQuery.getResultModel())
		);
		
		final IRecordFormat fmt = resolveRecordFormat();
		final IWritableRecord record = fmt.newRecord();
		
		try {
			// Only the first row is read; an empty result set yields null rather than an empty
			// record.
			if (resultSetHolder.getResultSet().next()) {
				// The field count comes from the record format, so the reader must supply at least
				// that many values, with slot i mapped to field i.
				for (int i = 0; i < fmt.getFieldCount(); i++) {
					record.write(i, reader.read(i));
				}
				return record;
			} else {
				return null;
			}
		} catch (final SQLException e) {
			throw new IxdaRoRuntimeException("Failed to read result from ResultSet", e);
		} finally {
			// This runs on every path, including the null return and failures, so the returned
			// record no longer depends on the result set.
			resultSetHolder.closeIfNotClosed();
		}
	}

}
