package com.selsaren.bitmap;

import com.selsaren.dic.IPointList;

/**
 * A mutable version of a BitmapIndex that accepts new points and the removal of all points
 */
public interface IWritableBitmapIndex extends IBitmapIndex {

	public int append(int[] values);

	public int append(IPointList pointList, final int pos);

	public int append(IPointList pointList);

	public int append(IPointList pointList, final int from, final int to);

	/**
	 * Removes every point from the index, not a single bitmap.
	 */
	public void clear();

}
