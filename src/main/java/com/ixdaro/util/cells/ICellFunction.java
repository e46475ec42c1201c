package com.ixdaro.util.cells;

/**
 * A function from the value of a cell to the value written in another cell, such as the conversion
 * of a field's values to a new type.
 */
@FunctionalInterface
public interface ICellFunction {

	/**
	 * Reads the source cell and writes the result in the destination cell.
	 *
	 * @param source the cell to read
	 * @param destination the cell to write the result into
	 */
	void transform(IReadableCell source, IWritableCell destination);
}
