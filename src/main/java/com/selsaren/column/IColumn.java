package com.selsaren.column;

import com.selsaren.chunk.IWritableArray;

/**
 * A column stores values of a specific type and provides an abstraction layer over the concept of Chunk.
 * 
 * @param <K> the type of the values
 */
public interface IColumn<K> extends IWritableArray {

	/**
	 *
	 * @param row position in column
	 * @return the value of this row
	 */
	@Override
	K read(int row);

	/**
	 * @return the maximum capacity of this column without any reallocation.
	 */
	int getCapacity();

	/**
	 * Declares this column should be able to read/write to the specified row. A call to ensureCapacity(var) guarantees
	 * that getCapacity() is at least var.
	 * <p>
	 * The result of ensureCapacity() should not change when the column is replaced in its table.
	 *
	 * @param targetCapacity the new requested capacity
	 * @return the resulting capacity. It might be more or less than targetCapacity, but it will be greater than or equal
	 *         to getCapacity() before the call.
	 */
	int ensureCapacity(int targetCapacity);

	/**
	 * grows the column so it is able to read/write to the specified row. Allows to reduce the number of calls to the
	 * method when the table grow progressively.
	 * <p>
	 * The result of growCapacity() should not change when the column is replaced in its table.
	 *
	 * @param targetCapacity the new requested capacity
	 * @return the resulting capacity. It might be more or less than {@code targetCapacity}, but it will be greater than
	 *         or equal to {@code getCapacity()} before the call.
	 */
	int growCapacity(int targetCapacity);
}
