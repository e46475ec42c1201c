package com.selsaren.chunk;

/**
 * Row storage type supporting deletions.
 * 
 *
 */
public interface IHasDeletableRows {

	/**
	 * Free the selected row for writing again.
	 * 
	 * @param row
	 */
	public void freeRow(int row);

	/**
	 * @return the number of free rows.
	 */
	public int getFreeRows();
	
}
