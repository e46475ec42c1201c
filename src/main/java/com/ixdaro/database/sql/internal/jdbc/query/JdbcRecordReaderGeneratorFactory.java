package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.store.record.IRecordReader;

/**
 * Builds one JdbcRecordReaderGenerator per computed query, passing along the reader factory given
 * at construction so that every generator resolves column readers the same way.
 */
public class JdbcRecordReaderGeneratorFactory implements IJdbcResultGeneratorFactory<IRecordReader> {

	final IResultSetReaderFactory readerFactory;
	
	@Override
	public AJdbcResultGenerator<IRecordReader> build(ISqlComputedQuery<JdbcExecutableQuery> query) {
		return new JdbcRecordReaderGenerator(query, this.readerFactory);
	}
	
	public JdbcRecordReaderGeneratorFactory(IResultSetReaderFactory readerFactory) {
		this.readerFactory = readerFactory;
	}

}
