package com.selsaren.bitmap;

/**
 * Callback definition for the functions {@link IBitmap#forEachBit(IMatchProcedure)} and
 * {@link IBitmapIndex#matchProcedure(int[][], IMatchProcedure, IBitmap...)}
 * 
 * 
 */
public interface IMatchProcedure {

	/**
	 * Method called once a bit is set in the bitmap.
	 * 
	 * @param row
	 *            row for which the bitmap was matching the bit
	 * @return true to continue to stream, false to stop
	 */
	boolean match(int row);

}
