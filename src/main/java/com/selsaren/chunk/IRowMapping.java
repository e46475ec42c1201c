package com.selsaren.chunk;

import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Mapping of rows to positions.
 */
public interface IRowMapping extends IMemoryMonitored {

	/**
	 * @param row a row
	 * @return the position of the row
	 */
	int get(int row);

	/**
	 * @param row a row
	 * @param defaultValue the value returned for an unmapped row
	 * @return the position of the row, or the default value
	 */
	int getOrDefault(int row, int defaultValue);

	/**
	 * @return the number of mapped rows
	 */
	int size();

	/**
	 * Destroys this mapping.
	 *
	 * @return the action releasing its memory
	 */
	Runnable destroy();

	/**
	 * A row mapping that can be written.
	 */
	interface IWritableRowMapping extends IRowMapping {

		/**
		 * Maps a row to a position.
		 *
		 * @param fromRow the row
		 * @param toRow the position
		 */
		void map(int fromRow, int toRow);

	}

}
