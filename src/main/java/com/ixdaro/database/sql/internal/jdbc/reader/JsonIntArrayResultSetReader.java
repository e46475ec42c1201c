/*
 * Reads a column holding JSON array text as an integer vector; the inherited read yields null when
 * the column or the deserialized array is null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

public class JsonIntArrayResultSetReader extends AJsonArrayResultSetReader<int[]> {

  public JsonIntArrayResultSetReader(int columnToReadIndex) {
    super(columnToReadIndex);
  }

  @Override
  protected int[] deserialize(String json) {
		return IResultSetReader.deserialize(json, int.class);
	}

	@Override
	protected IVector createArray(int[] valueToVector) {
		return new ArrayIntegerVector(valueToVector);
	}
}
