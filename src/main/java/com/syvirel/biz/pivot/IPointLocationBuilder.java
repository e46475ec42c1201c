package com.syvirel.biz.pivot;

/**
 * Builder for point location objects.
 * <p>
 * A {@link ILocationBuilder} can convert its current coordinates in a point or an immutable point to create a {@link IPointLocation} or
 * a {@link IPointLocationReader}.
 * <p>
 * After such a creation, according to the implementation of the builder, the coordinates can be modified (like {@link PointLocationBuilder}) or not
 */
public interface IPointLocationBuilder extends
	/**
	 * {@link IPointLocationPattern} this builder corresponds to
	 */
	IPointLocationPattern {

	/**
	 * Declared to throw IllegalArgumentException, where trySetCoordinate reports a coordinate it
	 * cannot set by returning false. Only the pattern's expressed coordinates can be set.
	 */
	void setCoordinate(int i, Object v) throws IllegalArgumentException;

	/**
	 * The level given must equal the level expressed in the pattern for that hierarchy.
	 */
	void setCoordinate(int hierarchyIndex, int levelIndex, Object coord);

	/**
	 * Sets the coordinate value of the hierarchy at given index
	 *
	 * @param i The index of the hierarchy in the parent {@link ICubeSchema#getHierarchies()}
	 * @param v The coordinate value on the current hierarchy
	 * @return true if the coordinate was set, false otherwise
	 */
	boolean trySetCoordinate(int i, Object v) ;


	/**
	 * Sets the dictionarized coordinate value of the hierarchy at given index
	 *
	 * @param i The index of the hierarchy in the parent {@link ICubeSchema#getHierarchies()}
	 * @param v The coordinate value on the current hierarchy
	 */
	void setDictionarizedCoordinate(int i, int v);

	/**
	 * Sets the dictionarized coordinate value of the given hierarchy and level.
	 */
	void setDictionarizedCoordinate(int hierarchy, int level, int coord);

	/**
	 * Reads the coordinate value of the given hierarchy and level.
	 */
	Object readCoordinate(int hierarchy, int level);

	/**
	 * Reads the dictionarized coordinate value at the given coordinate index.
	 */
	int readDictionarizedCoordinate(final int coordIndex);

	/**
	 * Clears the coordinates so the same builder can be reused. Points already returned by build()
	 * are not affected by later sets. buildWithoutReset leaves the current coordinates in place.
	 */
	void reset();

	/**
	 * Base method for {@link #build()} which creates a new {@link IPointLocationReader point location reader} so that the return is not impacted by future calls to {@link IPointLocationBuilder} (in
	 * order to reuse the same instance of this builder{@link #reset() cleaning} it).
	 *
	 * @return a new point location
	 */
	IPointLocation build();

	/**
	 * Creates a point location reader from the current coordinates, without resetting this builder.
	 */
	IPointLocationReader buildWithoutReset();

	/**
	 * Sets the builder coordinates content from the given reader.
	 * <p>
	 * The reader must belong to the same {@link IPointLocationPattern}, else false is returned.
	 *
	 * @param source The other left-hand reader to load coordinates from
	 * @return true if the coordinates were loaded, false otherwise
	 */
	boolean setCoordinatesFrom(final IPointLocationReader source);

	/**
	 * Sets the builder content from the given location. <br>
	 *
	 * @param source the source location
	 * @return true if the source location is contained in the underlying point location
	 * @see {@link IPointLocationPattern#contains(ILocation)}
 	 */
	boolean setCoordinatesFrom(final ILocation source);

	/**
	 * Sets the builder coordinates content from the point at the given index in the given list.
	 *
	 * @param source The point location list to load coordinates from
	 * @param pointIndex The index of the point in the list
	 * @return true if the coordinates were loaded, false otherwise
	 */
	boolean setCoordinatesFrom(IPointLocationList source, int pointIndex);
}
