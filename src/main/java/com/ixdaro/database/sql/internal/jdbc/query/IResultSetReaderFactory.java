package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Creates the reader of a field from the columns of a result set that hold its values.
 */
@FunctionalInterface
public interface IResultSetReaderFactory {

	/**
	 * @param metaData the description of the columns of the result set
	 * @param columnIndexes the indexes of the columns holding the values, starting at 0
	 * @param type the type of the field
	 * @param customReaderCreator the reader creator given by the user for the field, or null
	 * @return the reader
	 */
	IResultSetReader createReader(
			ResultSetMetaData metaData,
			List<Integer> columnIndexes,
			IFieldType type,
			@Nullable IResponseReaderCreator<List<Integer>> customReaderCreator);

	/**
	 * @param field a selected field
	 * @return the reader creator given by the user for the field, or null
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	static IResponseReaderCreator<List<Integer>> getCustomReaderCreator(final SqlResolvedSelectionField field) {
		return (IResponseReaderCreator<List<Integer>>) field.getCustomReaderCreator();
	}

	/**
	 * Wraps the reader of a column that may hold SQL NULL, for a field that accepts null: a SQL
	 * NULL reads as null.
	 *
	 * @param type the type of the field
	 * @param reader the reader of the column
	 * @return the wrapped reader
	 */
	static IResultSetReader wrapAsNullable(final IFieldType type, final ASingleResultSetReader reader) {
		return resultSet -> reader.resolveNullableValue(resultSet, reader.read(resultSet), null);
	}

	/**
	 * Wraps the reader of a column that may hold SQL NULL, for a field that does not accept null: a
	 * SQL NULL reads as the default value of the field.
	 *
	 * @param type the type of the field
	 * @param reader the reader of the column
	 * @return the wrapped reader
	 */
	static IResultSetReader wrapToConvertNullToDefault(final IFieldType type, final ASingleResultSetReader reader) {
		return new NullToDefaultReader(type.getDefaultValue(), reader);
	}

	/**
	 * How the nullability of a column in the external database matches that of its field.
	 */
	enum NullitySyncState {
		/** Both accept null. */
		SYNC_NULL,
		/** Neither accepts null. */
		SYNC_NOT_NULL,
		/** Only the external column accepts null. */
		DESYNC_NULL_EXTERNAL,
		/** Only the field accepts null. */
		DESYNC_NULL_LOCAL
	}

	/**
	 * Reader replacing SQL NULL by a default value.
	 */
	final class NullToDefaultReader implements IResultSetReader {

		/** The value read in place of SQL NULL. */
		private final Object defaultValue;
		/** The reader of the column. */
		private final ASingleResultSetReader reader;

		private NullToDefaultReader(final Object defaultValue, final ASingleResultSetReader reader) {
			this.defaultValue = defaultValue;
			this.reader = reader;
		}

		@Override
		public Object read(final ResultSet resultSet) {
			return this.reader.resolveNullableValue(resultSet, this.reader.read(resultSet), this.defaultValue);
		}

		@Override
		public int readInt(final ResultSet resultSet) {
			final int value = this.reader.readInt(resultSet);
			return this.reader.resolveNullableValue(resultSet, value, ((Number) this.defaultValue).intValue());
		}

		@Override
		public long readLong(final ResultSet resultSet) {
			final long value = this.reader.readLong(resultSet);
			return this.reader.resolveNullableValue(resultSet, value, ((Number) this.defaultValue).longValue());
		}

		@Override
		public float readFloat(final ResultSet resultSet) {
			final float value = this.reader.readFloat(resultSet);
			return this.reader.resolveNullableValue(resultSet, value, ((Number) this.defaultValue).floatValue());
		}

		@Override
		public double readDouble(final ResultSet resultSet) {
			final double value = this.reader.readDouble(resultSet);
			return this.reader.resolveNullableValue(resultSet, value, ((Number) this.defaultValue).doubleValue());
		}

		@Override
		public boolean readBoolean(final ResultSet resultSet) {
			final boolean value = this.reader.readBoolean(resultSet);
			return this.reader.resolveNullableValue(resultSet, value, (Boolean) this.defaultValue);
		}
	}
}
