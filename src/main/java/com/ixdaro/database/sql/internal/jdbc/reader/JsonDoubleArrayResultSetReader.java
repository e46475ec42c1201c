/*
 * Reads a column holding JSON array text as a double vector: the inherited read deserializes it
 * into a double[] and wraps it, returning null for SQL NULL or a null result.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

public class JsonDoubleArrayResultSetReader extends AJsonArrayResultSetReader<double[]> {

  public JsonDoubleArrayResultSetReader(int columnToReadIndex) {
    super(columnToReadIndex);
  }

  @Override
  protected double[] deserialize(String json) {
		return IResultSetReader.deserialize(json, double.class);
	}

	@Override
	protected IVector createArray(double[] valueToVector) {
		return new ArrayDoubleVector(valueToVector);
	}
}
