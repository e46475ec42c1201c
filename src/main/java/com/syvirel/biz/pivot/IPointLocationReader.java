package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * {@link ILocation} which represents a specific point in the cube. <br>
 * A point location is a complete coordinate vector. <br>
 * It does not contain any {@link IntegerConstants#ALL_MEMBERS range coordinate}, and it is not best location index.
 */
public interface IPointLocationReader extends ILocation {

	/**
	 * @return the associated pattern
	 */
	IPointLocationPattern getPointLocationPattern();

	/**
	 * return the expressed values in this pointWhich are the hierarchy-level couples which does not match a range coordinates. <br>
	 * If the pair <i>index, index + 1</i> represents a coordinate in this location, then the level coordinate of the <i>hierarchy / level</i>
	 * pair is <code>expressed(index)</code>, and the source coordinate is <code>expressed(index +1)</code>
	 * 
	 * @return the expressed values.
	 */
	int[] getExpressedValues();

	/**
	 * @return the associated mapping
	 */
	IHierarchicalMapping getMapping();

	/**
	 * return the internal value of the coordinate
	 * 
	 * @param coordIndex the coordinate index in the underlying cube
	 * @return the internal value
	 */
	int getDictionarizedCoordinate(final int coordIndex);

	/**
	 * Tells whether the coordinate at the given index is expressed.
	 */
	boolean isCoordinateExpressed(final int coordIndex);

	/**
	 * @return an evaluated version of this reader
	 */
	IPointLocation asImmutable();

}
