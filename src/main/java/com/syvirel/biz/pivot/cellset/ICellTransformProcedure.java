package com.syvirel.biz.pivot.cellset;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Used to advance some location processing. It basically <dfn>transforms</dfn> or updates a
 * {@code location}'s corresponding cell.
 *
 * <p>
 * Implementations of this interface must be reentrant.
 */
public interface ICellTransformProcedure {

	/**
	 * Adds a transformation to the given cell.
	 * 
	 * @param location
	 *            the location to integrate
	 * @param cell
	 *            input {@code location}'s corresponding {@link IReadableCell cell}
	 * @param result
	 *            a writeable empty cell, initialized with some null value.
	 * @return {@code false} if the result cell was not updated
	 */
	default boolean transform(IPointLocationReader location, IReadableCell cell, IWritableCell result) {
		// Implementations only have to write or nullify the result cell in doTransform; the
		// boolean is derived afterwards from the cell's state.
		doTransform(location, cell, result);
		// A cell left null or nullified by doTransform reports false ("not updated"). Any non-null
		// write reports true.
		return !result.isNull();
	}

	/**
	 * Adds a transformation to the given cell.
	 * <p>
	 * The {@code result} {@link IWritableCell cell} should always be written. To prevent the
	 * underlying value to be aggregated, use {@link IWritableCell#nullify()}.
	 * </p>
	 * 
	 * @param location
	 *            the location to integrate
	 * @param cell
	 *            input {@code location}'s corresponding {@link IReadableCell cell}
	 * @param result
	 *            a writeable empty cell, initialized with some null value
	 */
	void doTransform(IPointLocationReader location, IReadableCell cell, IWritableCell result);
}
