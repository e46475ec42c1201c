package com.syvirel.biz.pivot.cellset;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Used to advance some location processing. It basically <dfn>transforms</dfn> or updates a
 * {@code location}'s corresponding cell.
 *
 * <p>
 * Implementations of this interface must be reentrant.
 */
public interface ITransformProcedure {

	/**
	 * @return the index in the result cell where the cell of the result must be
	 *         updated; it will be presented to the consumer as an empty and initialized {@link IWritableCell}
	 */
	int getTransformedType();

	/**
	 * Adds a transformation to the given cell.
	 * 
	 * @param location
	 *            the location to integrate
	 * @param cellId
	 *            input {@code location}'s index
	 * @param readableValues
	 *            a measure view on the cell
	 * @param result
	 *            a writeable empty cell, initialized with some null value. Its {@link IWritableCell#getType() type} can be retrieved through the
	 *            {@link #getTransformedType()}.
	 * @return {@code false} if the result cell was not updated
	 */
	default boolean transform(IPointLocationReader location, int cellId, IRecordReader readableValues, IWritableCell result) {
		// cellId and readableValues are passed through unchanged. The result cell arrives
		// initialized to a null value of the type given by getTransformedType(), so
		// implementations only write or nullify it.
		doTransform(location, cellId, readableValues, result);
		// A cell left null or nullified reports false, telling the caller not to use (for example,
		// not to aggregate) the value. Any non-null write reports true.
		return !result.isNull();
	}

	/**
	 * Adds a transformation to the given cell.
	 * <p>
	 * The {@code result} {@link IWritableCell} should always be written. To prevent the
	 * underlying value to be aggregated, use {@link IWritableCell#nullify()}.
	 * </p>
	 * 
	 * @param location
	 *            the location to integrate
	 * @param cellId
	 *            input {@code location}'s index
	 * @param readableValues
	 *            a measure view on the cell
	 * @param result
	 *            a writeable empty cell, initialized with some null value. Its {@link IWritableCell#getType() type} can be retrieved through the
	 *            {@link #getTransformedType()}.
	 */
	void doTransform(IPointLocationReader location, int cellId, IRecordReader readableValues, IWritableCell result);
}
