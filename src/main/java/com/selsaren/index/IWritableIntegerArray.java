package com.selsaren.index;

/**
 * Interface for writable int arrays.
 */
public interface IWritableIntegerArray extends IIntegerArray {

	/**
	 * Sets the <code>int</code> at the given <code>index</code> to <code>value</code>.
	 * <p>
	 * Setting a value with an index outside of the current size is allowed. In this case the
	 * size of the store is updated to <code>index+1</code>. Values between the former {@code size} and {@code index}
	 * are initialized to the EMPTY_VALUE.
	 * </p>
	 *
	 * @param index the index of the int to set
	 * @param value the value to set
	 */
	void set(int index, int value);
}
