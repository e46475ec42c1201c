package com.selsaren.chunk;

import com.selsaren.column.IInternalCompositeColumnCursor;

/**
 * A chunk whose values are records of several columns.
 */
public interface IChunkComposite extends ICanCollectVectors<IArrayReader> {

	/**
	 * Moves a cursor to a row of this chunk.
	 *
	 * @param cursor the cursor to move
	 * @param row the row
	 */
	void moveCursor(IInternalCompositeColumnCursor cursor, int row);

	/**
	 * Copies a record into a row of this chunk.
	 *
	 * @param row the row to write
	 * @param value the record to copy
	 */
	void copy(int row, IArrayReader value);

	/**
	 * Writes a record, which must be an {@link IArrayReader}, by copying it.
	 */
	@Override
	default void write(int position, Object value) {
		copy(position, (IArrayReader) value);
	}

	/**
	 * @return the number of columns of the records
	 */
	int getColumnCount();

	/**
	 * @param position a row
	 * @return the values of the row
	 */
	Object[] readRow(int position);

}
