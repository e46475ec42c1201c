package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * A {@link ILocation} {@link #getScope() scoped} within a given scope.
 * <p>
 * Enables a later retrieval of its parents that could be required during execution planning.
 * <p>
 * If {@link ILocation#isRange()} is {@code true}, then the {@link #getRangeCoordIndex(int)} methods might be used to get data about
 * the range stored in the point.
 */
public interface IScopeLocation extends ILocation {

	/**
	 * @return the scope to which this locations can be restricted
	 */
	ILocation getScope();

	/**
	 * @return the cleansed location with only the hierarchies with an ordinal set.
	 */
	ILocation getCleansedLocation();
	
	/**
	 * @return The point values for this location. The index of this location (from 0 included) matches with the index of the element
	 * in the {@link com.selsaren.multiversion.impl.ActivePivot} point. If the element is not found, it is considered to be
	 * negative ({@link IContext#NE}) unless it is equal to the input point of the {@link #getPointLocationPattern()} of this location.
	 */
	int[] getPoint();
	
	/**
	 * @return The pattern used to create and manage the coherence of this location. Used to create new {@link IScopeLocation} from or
	 * {@link IPointLocationPattern#getBuilder() builders} or to check if the current location is suitable for other pivots.
	 */
	IPointLocationPattern getPointLocationPattern();

	/**
	 * @return a new initialized {@link IPointLocationBuilder}
	 */
	IPointLocationBuilder createBuilder();
	
	/**
	 * @return the indices in the {@link #getPoint()} array that correspond to range coordinates
	 */
	int[] getRangeCoordinates();
	
	/**
	 * @param rangeIndex the ordinal of a range in the measure retrieval.
	 * @return the index of the corresponding range coordinate within the {@link #getPoint() point}.
	 */
	int getRangeCoordIndex(int rangeIndex);

	/**
	 * @return the {@link IHierarchicalMapping mapping} to which are associated the ordinals of this location.
	 */
	IHierarchicalMapping getHierarchicalMapping();
}
