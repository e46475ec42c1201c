/*
 * Builds a JdbcCursorGenerator for a computed query, giving every generator the same reader
 * factory and dictionarized-value flag fixed at construction.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.selsaren.store.query.ICursor;

public class JdbcCursorGeneratorFactory implements IJdbcResultGeneratorFactory<ICursor> {

  final IResultSetReaderFactory readerFactory;
  final boolean dictionarizedValue;

  @Override
  public JdbcCursorGenerator build(final ISqlComputedQuery<JdbcExecutableQuery> query) {
    // Each call creates a new generator; only the reader factory and the flag are shared between
    // them.
    return new JdbcCursorGenerator(query, this.readerFactory, this.dictionarizedValue);
  }

  public JdbcCursorGeneratorFactory(
      final IResultSetReaderFactory readerFactory, final boolean dictionarizedValue) {
    this.readerFactory = readerFactory;
    this.dictionarizedValue = dictionarizedValue;
  }
}
