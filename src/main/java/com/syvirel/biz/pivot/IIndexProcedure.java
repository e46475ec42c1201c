package com.syvirel.biz.pivot;

/**
 * Procedure that returns a {@code boolean} indicating whether the iteration should continue
 *
 */
public interface IIndexProcedure {

	/**
	 * Executes the procedure on a the element at a given index.
	 *
	 * @param row Index of the element to process
	 * @return {@code true} if iteration must continue
	 */
	boolean execute(int row);
}
