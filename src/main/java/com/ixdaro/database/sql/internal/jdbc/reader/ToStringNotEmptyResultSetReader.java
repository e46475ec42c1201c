package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Reads a column as text, for a field that accepts no empty text: an empty text or a SQL NULL
 * reads as the default value of the field.
 */
public class ToStringNotEmptyResultSetReader implements IResultSetReader {

	/** The reader of the column. */
	private final IResultSetReader reader;
	/** The value read in place of an empty text. */
	private final Object defaultValue;

	/**
	 * Constructor.
	 *
	 * @param reader the reader of the column
	 * @param defaultValue the value read in place of an empty text
	 */
	public ToStringNotEmptyResultSetReader(final IResultSetReader reader, final Object defaultValue) {
		this.reader = reader;
		this.defaultValue = defaultValue;
	}

	@Override
	public Object read(final ResultSet resultSet) {
		final Object value = this.reader.read(resultSet);
		if (value == null) {
			return this.defaultValue;
		}
		final String text = value.toString();
		return text.isEmpty() ? this.defaultValue : text;
	}
}
