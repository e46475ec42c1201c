package com.ixdaro.chunks.cells;

import com.ixdaro.util.cells.IReadableCell;

/**
 * A {@link IReadableArrayCursor} is an {@link IReadableCell} with a position which refers to one cell in an array.
 */
public interface IReadableArrayCursor extends IReadableCell {

	/**
	 * @return the position of the row the cursor is referring to
	 */
	int getPosition();

	/**
	 * Moves the cursor to a given row
	 *
	 * @param position the position of the row the cursor must refer to
	 */
	void moveToPosition(int position);
}
