package com.ixdaro.util.cells;

/**
 * A cell that can be both read and written.
 */
public interface IWritableCell extends IReadableCell, ICellWriter {

	/**
	 * Writes the value of the source cell, as the source cell copies it.
	 *
	 * @param source the cell to read
	 */
	@Override
	default void writeFromCell(final IReadableCell source) {
		source.copyInto(this);
	}
}
