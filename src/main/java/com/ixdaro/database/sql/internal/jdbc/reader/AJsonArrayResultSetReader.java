package com.ixdaro.database.sql.internal.jdbc.reader;

import com.selsaren.vector.IVector;

import java.sql.ResultSet;

/**
 * Base {@link IResultSetReader result set reader} that deserializes a JSON string into a {@link IVector} when reading.
 *
 * @param <T> Type of the array resolved when deserializing the String into an array object.
 */
public abstract class AJsonArrayResultSetReader<T> extends ASingleResultSetReader {
  /**
   * Reads the raw JSON text through a string reader on the same column index.
   */
  private final StringResultSetReader stringReader;
	protected AJsonArrayResultSetReader(int index) {
		super(index);
    this.stringReader = new StringResultSetReader(index);
	}

	/**
	 * Final, so subclasses only choose how to parse the text and which vector wraps it.
	 */
	@Override
	public final IVector read(ResultSet resultSet) {
    var jsonArray = this.stringReader.read(resultSet);
    // SQL NULL yields null, not an empty vector. The same holds when parsing yields null.
    if (jsonArray == null) {
      return null;
    }
    var values = deserialize(jsonArray);
    if (values == null) {
      return null;
    }
    return createArray(values);
	}

	/**
	 * Deserialize a JSON string into an array.
	 *
	 * @param json JSON string to deserialize.
	 * @return An array object.
	 */
  protected abstract T deserialize(String json);

	/**
	 * Wraps an array object into a {@link IVector}.
	 *
	 * @param valueToVector Array to wrap into a {@link IVector}.
	 * @return The wrapped array as a {@link IVector}.
	 */
  protected abstract IVector createArray(T valueToVector);
}
