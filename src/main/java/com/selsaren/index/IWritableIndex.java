package com.selsaren.index;

/**
 * An index that can be written: it associates rows to keys.
 */
public interface IWritableIndex {

	/**
	 * Associates a row to a key.
	 *
	 * @param key the key
	 * @param row the row
	 */
	void index(int key, int row);

	/**
	 * Removes the association of a row to a key.
	 *
	 * @param key the key
	 * @param row the row
	 */
	void remove(int key, int row);

}
