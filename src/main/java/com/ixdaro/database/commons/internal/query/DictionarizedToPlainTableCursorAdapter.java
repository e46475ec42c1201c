package com.ixdaro.database.commons.internal.query;

import com.ixdaro.table.ITableCursor;
import com.selsaren.dic.IDictionary;

import java.util.List;

/**
 * Table cursor reading a table cursor whose columns hold dictionary positions, and giving the
 * values at these positions instead. A column without a dictionary is read as it is.
 */
public final class DictionarizedToPlainTableCursorAdapter implements ITableCursor {

	/** The cursor over the positions. */
	private final ITableCursor underlying;

	/** The dictionary of each column, null for a column read as it is. */
	private final List<IDictionary<Object>> dictionaries;

	private DictionarizedToPlainTableCursorAdapter(
			final ITableCursor underlying,
			final List<IDictionary<Object>> dictionaries) {
		this.underlying = underlying;
		this.dictionaries = dictionaries;
	}

	/**
	 * Creates the adapter.
	 *
	 * @param underlying the cursor over the positions
	 * @param dictionaries the dictionary of each column, null for a column read as it is
	 * @return the cursor over the values
	 */
	public static ITableCursor create(
			final ITableCursor underlying,
			final List<IDictionary<Object>> dictionaries) {
		return new DictionarizedToPlainTableCursorAdapter(underlying, dictionaries);
	}

	@Override
	public void moveToRow(final int row) {
		this.underlying.moveToRow(row);
	}

	@Override
	public Object read(final int position) {
		final IDictionary<Object> dictionary = this.dictionaries.get(position);
		return dictionary == null
				? this.underlying.read(position)
				: dictionary.read(this.underlying.readInt(position));
	}

	@Override
	public boolean isNull(final int position) {
		return read(position) == null;
	}

	@Override
	public boolean readBoolean(final int position) {
		return (Boolean) read(position);
	}

	@Override
	public int readInt(final int position) {
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}
}
