package com.selsaren.bitmap;

/**
 * Callback for decoding the information in dictionaries.
 * 
 */
public interface IDecodeProcedure {

	/**
	 * Method called for every decoded point in the dictionary.
	 * 
	 * @param dicId
	 *            The multi-level ID of the decoded point.
	 * @param row The row of the point in the bitmap index.
	 * @return whether the processing should continue or not
	 */
	boolean valueDecoded(long dicId, int row);

}
