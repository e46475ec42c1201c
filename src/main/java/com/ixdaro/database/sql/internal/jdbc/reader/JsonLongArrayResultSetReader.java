/*
 * Reads a column holding JSON array text as a long vector; the inherited read yields null when the
 * column or the deserialized array is null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

public class JsonLongArrayResultSetReader extends AJsonArrayResultSetReader<long[]> {

  public JsonLongArrayResultSetReader(int columnToReadIndex) {
    super(columnToReadIndex);
  }

	@Override
	protected long[] deserialize(String json) {
		return IResultSetReader.deserialize(json, long.class);
	}

	@Override
	protected IVector createArray(long[] valueToVector) {
		return new ArrayLongVector(valueToVector);
	}
}
