/*
 * Reads a column holding JSON array text as an object vector; the elements are deserialized as the
 * content class given at construction, and a null column or null array gives null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;

public class JsonObjectArrayResultSetReader extends AJsonArrayResultSetReader<Object[]> {
	/**
	 * Passed on each deserialize call to set the element type of the resulting Object[].
	 */
	private final Class<?> contentClass;

  public JsonObjectArrayResultSetReader(int columnToReadIndex, Class<?> contentClazz) {
    super(columnToReadIndex);
    this.contentClass = contentClazz;
  }

  @Override
  protected Object[] deserialize(String json) {
		return IResultSetReader.deserialize(json, contentClass);
	}

  @Override
	protected IVector createArray(Object[] valueToVector) {
		return new ArrayObjectVector(valueToVector);
	}
}
