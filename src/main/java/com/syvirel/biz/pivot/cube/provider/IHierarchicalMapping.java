package com.syvirel.biz.pivot.cube.provider;

import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Provides access to the mapping between the path in the structure 
 * (i.e the dimension members on which the value sits) and the dictionarized points, 
 * taking into account dimension members' hierarchies (e.g. Location > Continent > Country ...)
 * and measures.
 */
public interface IHierarchicalMapping extends Serializable {
	
	/**
	 * @return the number of hierarchies
	 */
	public int getHierarchyCount();
	
	/**
	 * Returns the hierarchy info's for underlying points in this mapping.
	 */
	public List<? extends IHierarchyInfo> getHierarchies();
	
	/**
	 * Returns the hierarchy's level for underlying points in this mapping.
	 * @param hierarchyIndex the index of the interested hierarchy.
	 * @return list of level which match with the requested hierarchy.
	 */
	List<? extends ILevelInfo> getLevels(int hierarchyIndex);
	
	/***
	 * Returns the members of the measure hierarchy that are low-granularity aggregated measures.
	 */
	public List<? extends IAggregatedMeasure<?, ?>> getAggregatedMeasureMembers();
	
	/**
	 * @param hierarchyIndex n-th hierarchy of interest
	 * @return the n-th hierarchy
	 */
	public IHierarchyInfo getHierarchy(int hierarchyIndex);
	
	/**
	 * @return the number of effective points in the hierarchical mapping
	 */
	public int getCoordinateCount();
	
	/**
	 * @return the number of coordinates standardly associated to a {@link IFieldFromSelection}.
	 * All coordinates greater or equal to this are associated to analysis levels.
	 */
	public int getStandardCoordinateCount();
	
	/***
	 * Returns hierarchy index of a given coordinate (typically, getCoordinate(getHierarchyIndex(coord),n) and coordinate are the same point.)
	 */
	public int getHierarchyIndex(int coordinate);
	
	/***
	 * Returns level index of a given coordinate (typically, getCoordinate(n,getLevelIndex(coord)) and coordinate are the same point.)
	 */
	public int getLevelIndex(int coordinate);
	
	/***
	 * Returns the coordinate in this mapping of the n-th level in the n-th hierarchy.
	 */
	public int getCoordinate(int hierachyIndex, int levelIndex);
	
	/***
	 * Returns true iff the given hierarchy's members have an "ALL" point.
	 */
	public boolean hierarchyHasAll(int hierarchyIndex);
	
	/***
	 * Returns the {@link ILevelInfo} associated to the given coordinate. 
	 */
	public ILevelInfo getLevelInfo(int coordinate);
	
	/**
	 * Returns the list of {@link IFieldFromSelection} used by the {@link IHierarchicalMapping#getStandardCoordinateCount() standard coordinates}.
	 */
	public List<IFieldFromSelection> getFactSelectionFields();

	/**
	 * Returns the {@link IFieldFromSelection} associated to the given coordinate.<br>
	 * If the coordinate matches an {@link #isAnalysisLevel(int) analysis level}, an exception is thrown.
	 * @param coordinate The coordinate of the level.
	 * @return The associated field from the underlying selection.
	 */
	public default IFieldFromSelection getFactSelectionField(final int coordinate)  {
		// Coordinates fall into three ranges: [0, standard) map to fields, [standard, count) are
		// analysis levels, and count or above matches nothing. For example, with 5 standard and 7
		// total, 3 gives a field, 6 throws for an analysis level and 7 throws for no level.
		if (coordinate < 0) {
			throw new IllegalArgumentException("Negative coordinate: " + coordinate);
		}
		
		if (coordinate < getStandardCoordinateCount()) {
			// The coordinate is used directly as a list index, so getFactSelectionFields must hold
			// one field per standard coordinate, in coordinate order.
			return getFactSelectionFields().get(coordinate);	
		}
		
		if (coordinate < getCoordinateCount()) {
			// Reached only for analysis levels, since standard coordinates returned above.
			throw new IllegalArgumentException(String.format(
				"Analysis levels are not based on fields from the underlying selection. Asked for %d <= %d < %d",
					getStandardCoordinateCount(), coordinate, getCoordinateCount()
				));
		}
		
		throw new IllegalArgumentException(String.format(
			"No matching level for coordinate %d >= %d",
				coordinate, getCoordinateCount()
			));	
	}
	
	/***
	 * Returns the dictionarized members for each level of the mapping, as an array.
	 */
	public IDictionary<Object>[] getDictionaries();
	
	/***
	 * Returns the hierarchy ordinal (unique hierarchy id per dimension) of the given hierarchy.
	 */
	public int getHierarchyOrdinal(IHierarchyInfo hier);
	
	/***
	 * Transforms a location into a point (with a unique coordinate per level).
	 */
	public int[] locationToPoint(ILocation location);
	
	/***
	 * Like {@link #locationToPoint(ILocation)}, but returns a coordinate only for standard levels.
	 */
	public int[] locationToStandardPoint(ILocation location);
	
	/***
	 * Transforms a location into a set of points.
	 */
	public int[][] locationToPoints(ILocation location);
	
	/***
	 * Like {@link #locationToPoints(ILocation)}, but returns a coordinate only for standard levels.
	 */
	public int[][] locationToStandardPoints(ILocation location);
	
	/***
	 * Extracts the dictionarized coordinates associated to the levels of the given location.
	 */
	public int[] extractDictionarizedCoordinates(ILocation location, int fromIndex);

	/***
	 * Returns the location corresponding to the given point in the mapping.
	 */
	public ILocation pointToLocation(int[] point);
	
	/***
	 * Returns a new HierarchicalMapping restricted according to the given <dimension name,<hierarchy name,path>> map.
	 */
	public IHierarchicalMapping restrictMapping(Map<String,Map<String,Integer>> hierInfos);
	
	/**
	 * @param coordinate the coordinate to check
	 * @return <code>true</code> if the coordinate corresponds to a level created as an analysis hierarchy, <code>false</code> for a standard level.
	 *
	 * @see #getFactSelectionField(int)
	 */
	public boolean isAnalysisLevel(int coordinate);
	
	/**
	 * Returns the coordinate in this mapping of the given level, or {@code OptionalInt.empty()} if this mapping
	 * does not contain it.
	 * <p>
	 * Essentially, this method returns the related coordinate if you provide the {@code IHierarchyInfo} and the
	 * {@code ILevelInfo}, or {@code OptionalInt.empty()} if the level is not contained in this hierarchical mapping.
	 * </p>
	 * 
	 * @param levelInfo the level whose coordinate must be found
	 * @return the coordinate of the given level, or {@code OptionalInt.empty()} if this mapping does not contain
	 * it
	 */
	public default OptionalInt findLevelCoordinate(ILevelInfo levelInfo) {
		// The hierarchy ordinal is passed as the hierarchy index. This relies on getCoordinate
		// returning a negative value, not throwing, for a level the mapping lacks.
		final int coord = getCoordinate(getHierarchyOrdinal(levelInfo.getHierarchyInfo()), levelInfo.getOrdinal());
		// Zero is a valid coordinate; only negative values mean absent.
		return coord >= 0 ? OptionalInt.of(coord) : OptionalInt.empty();
	}
	
	/**
	 * Returns the coordinate in this mapping of the given level, or throws an {@code IllegalArgumentException} if
	 * such a level is not contained in this mapping.
	 * <p>
	 * A call to this method is synonymous to
	 * </p>
	 * <pre>
	 * {@code
	 * findLevelCoordinate(levelInfo).orElseThrow(() -> new IllegalArgumentException("..."));
	 * }
	 * </pre>
	 * 
	 * @param levelInfo the level whose coordinate must be found
	 * @return the coordinate of the given level
	 * @throws IllegalArgumentException if this mapping does not contain the given level
	 * @see #findLevelCoordinate(ILevelInfo) findLevelCoordinate(ILevelInfo)
	 */
	public default int getLevelCoordinate(ILevelInfo levelInfo) throws IllegalArgumentException {
		// Same lookup as findLevelCoordinate, but an absent level becomes an exception naming the
		// level identifier.
		return findLevelCoordinate(levelInfo)
				.orElseThrow(() -> new IllegalArgumentException("Level " + levelInfo.getIdentifier() + " absent from mapping"));
	}
}
