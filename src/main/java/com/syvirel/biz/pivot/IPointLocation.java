package com.syvirel.biz.pivot;

/**
 * {@link ILocation} which represents a specific point in the cube. <br>
 * This is a frontend interface exposing only basic APIs to query the location.<br>
 */
public interface IPointLocation extends IPointLocationReader {

	/**
	 * Same return type as in IPointLocationReader, restated for callers of this interface.
	 */
	@Override
	IPointLocation asImmutable();

}
