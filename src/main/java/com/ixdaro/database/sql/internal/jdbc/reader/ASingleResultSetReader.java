package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Base for readers of a single column, addressed by its JDBC index, which starts at 1.
 */
public abstract class ASingleResultSetReader implements IResultSetReader {
  /** The index of the column in the {@link ResultSet}. */
	private final int index;

	/**
	 * Resolves the actual value with the {@link ResultSet#wasNull()} method.
	 * If the value was null, this method returns the given default value.
	 * If not, it returns the given value.
	 * <br><br>
   * Be aware: The {@link ResultSet#wasNull} method must be called after reading the value that we want to resolve or it returns false.
	 *
	 * @param resultSet    The result set used to check if the value was null or not.
	 * @param value        The value to verify.
	 * @param defaultValue The default value to use when the given value is null.
	 */
	public final <T> T resolveNullableValue(ResultSet resultSet, T value, @Nullable T defaultValue) {
		try {
			if (!resultSet.wasNull()) {
				return value;
			}
		} catch (SQLException e) {
			// The SQLException comes back unchecked through wrapError, tagged with this reader's
			// column index.
			throw IResultSetReader.wrapError(e, resultSet, this.index);
		}
		// Only reached when the last column read was SQL NULL. The default may itself be null.
		return defaultValue;
	}

	public ASingleResultSetReader(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}
}
