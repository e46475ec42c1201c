package com.syvirel.biz.pivot;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

/**
 * Unique {@link ILocation} for a single aggregate. A location is defined by a unique path in each hierarchy. Locations can be
 * expanded to contain multiple paths in a given hierarchy but can be at most one path per hierarchy.
 *
 * <p/>
 *
 * Locations are positioned at level granularity in each hierarchy. A location coordinate can be absent (<code>null</code>). If it is
 * different from <code>All</code>, the absence means that the coordinate is optional and can be filled in by and bound
 * to a specific measure, aggregation function, etc.
 *
 * <p/>
 *
 * The <code>All</code> coordinate descriptions can be found in custom hierarchies but rely on the hierarchy only when it
 * comes to interpreting them. Here, they will be represented by the hierarchy level's
 * {@link ILevel#getDefaultMember() default member}.
 *
 */
public interface ILocation {

	/**
	 * Location hashcode, which matches no real location (i.e. will not be encountered for real locations).
	 */
	int WILDCARD_HASHCODE = 0xDEADBEEF;

	/**
	 * Default hierarchy separator
	 */
	String DEFAULT_HIERARCHY_SEPARATOR = "|";

	/**
	 * HIERARCHY_SEPARATOR, LEVEL_SEPARATOR and WILDCARD are not compile-time constants, unlike the
	 * DEFAULT_ values beside them. They are read from PropertyRegistry once, when this interface
	 * is first initialized, and keep that value afterwards. A property set before the first access
	 * is picked up, but a change made later has no effect on formatting until a restart. Reading a
	 * DEFAULT_ constant is inlined and does not trigger that initialization. When the property is
	 * absent, the value falls back to the matching DEFAULT_ constant.
	 */
	String HIERARCHY_SEPARATOR = PropertyRegistry.getString(
			IxdaRoProperty.HIERARCHY_SEPARATOR_SYSTEM_PROPERTY,
			ILocation.DEFAULT_HIERARCHY_SEPARATOR);

	/**
	 * The default serparator between the hierarchy/level and its coordinate in a location.
	 */
	String DEFAULT_LEVEL_SEPARATOR = "\\";

	/**
	 * Level separator used to format location coordinates to strings. It defaults to the string
	 * <code>{@value #DEFAULT_LEVEL_SEPARATOR}</code> and can be changed using the property
	 * {@link IxdaRoProperty#LEVEL_SEPARATOR_SYSTEM_PROPERTY}.
	 */
	String LEVEL_SEPARATOR = PropertyRegistry.getString(
			IxdaRoProperty.LEVEL_SEPARATOR_SYSTEM_PROPERTY,
			ILocation.DEFAULT_LEVEL_SEPARATOR);

	/**
	 * Default location wildcard. Denotes an absent location element. Used to format location coordinates to strings.
	 */
	String DEFAULT_WILDCARD = "[*]";
	
	/**
	 * Location wildcard, read through {@link PropertyRegistry} from the property
	 * {@link IxdaRoProperty#WILDCARD_SYSTEM_PROPERTY}. It defaults to <code>{@value #DEFAULT_WILDCARD}</code>.
	 *
	 */
	String WILDCARD = PropertyRegistry.getString(
			IxdaRoProperty.WILDCARD_SYSTEM_PROPERTY,
			ILocation.DEFAULT_WILDCARD);

	/**
	 * Number of {@link IHierarchy} on which this location is not null.
	 *
	 * @return The number of {@link IHierarchy coordinates}
	 */
	int getHierarchyCount();

	/**
	 * Number of attributes used in the hierarchy coordinate. Note that 0 is a valid depth and means that the hierarchy is present in the
	 * location but with no locators.
	 *
	 * <p/>
	 *
	 * -1 means that the hierarchy is not present and the coordinate is irrelevant.
	 *
	 * @param hierarchyNumber The number of the hierarchy
	 * @return The depth of the hierarchy coordinate (>= 0)
	 */
	int getLevelDepth(int hierarchyNumber);

	/**
	 * Coordinate at intersection of <code>hierarchyNumber</code> and <code>levelNumber</code>. The hierarchy should exists and its depth should be
	 * greater than <code>levelNumber</code>.
	 *
	 * A {@code null} coordinate means that the coordinate is optional (below some granularity, coordinates may be
	 * absent).
	 *
	 * @param hierarchyNumber The hierarchy number
	 * @param levelNumber The level number
	 * @return The coordinate at the given intersection
	 */
	Object getCoordinate(int hierarchyNumber, int levelNumber);

	/**
	 * Returns this location as a 2D array of coordinates. This can be an expensive operation as it requires making a
	 * copy of the coordinates. If the coordinates are to
	 * be modified please make sure to perform a deep copy.
	 *
	 * @return this location as a 2D array.
	 */
	Object[][] arrayCopy();

	/**
	 * Whether this location has at least one range coordinate or not.
	 *
	 * @return {@code true} if there is at least one range coordinate, {@code false otherwise}.
	 */
	boolean isRange();

	/**
	 * Creates a {@link ILocationPattern location pattern} from the current location with the given mask. The
	 * {@link ILocationPattern pattern} will point at all related positions in the underlying location.
	 *
	 * @param coordPositionMask Mask denoting the positions to include in the pattern.
	 * @return The corresponding location pattern
	 * @throws IllegalStateException if trying to create a {@link ILocationPattern location pattern} from a location
	 * containing ranges.
	 */
	ILocationPattern createPattern(boolean[][] coordPositionMask);

	/**
	 * Creates a range coordinate pattern for the given location.
	 *
	 * @return The corresponding range coordinate pattern.
	 */
	ILocationPattern createRangeCoordPattern();

	/**
	 * Compute the location hash-code. The hash-code only depends on the coordinates (by
	 * {@link Object#equals(Object) equality}). The actual value should also be agnostic to any
	 * mapping but rather use raw coordinates. This also means that it doesn't relate to the hierarchy hash code or the
	 * level hash code.
	 *
	 * @return The hash code of the location
	 */
	@Override
	int hashCode();

	/**
	 * Compares the equality of a location to this object.
	 *
	 * @param obj Object to compare.
	 * @return {@code true} if locations are equal.
	 */
	@Override
	boolean equals(Object obj);

}
