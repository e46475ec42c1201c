/*
 * Reads a column holding JSON array text as a float vector; the inherited read yields null when
 * the column or the deserialized array is null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

public class JsonFloatArrayResultSetReader extends AJsonArrayResultSetReader<float[]> {


  public JsonFloatArrayResultSetReader(int index) {
      super(index);
  }

    @Override
  protected float[] deserialize(String json) {
		return IResultSetReader.deserialize(json, float.class);
	}

	@Override
	protected IVector createArray(float[] valueToVector) {
		return new ArrayFloatVector(valueToVector);
	}
}
