package com.selsaren.column;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.vector.IReleasableVector;

/**
 * {@link ICompositeColumnCursor} allows to read and write the values held in a {@link ICompositeColumn}.
 */
public interface ICompositeColumnCursor extends IWritableBuffer, ITableCursor {

	/**
	 * Reset the value corresponding to the given row.
	 *
	 * @param row the row to reset
	 */
	void resetValues(int row);

	/**
	 * @param row the targeted row
	 * @return the {@link IReleasableVector} holding the value for the targeted row.
	 */
	@Override
	default IReleasableVector readVector(int row) {
		// This assumes every value read from a composite column is an IReleasableVector; any other
		// value throws ClassCastException here.
		return (IReleasableVector) read(row);
	}
}
