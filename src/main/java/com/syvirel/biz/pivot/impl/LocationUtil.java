package com.syvirel.biz.pivot.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.function.BiIntPredicate;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.logging.MessagesCore;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationFormatter;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationPattern;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.query.missing.impl.UnresolvedPath;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Static utility methods for manipulating {@link ILocation}s.
 * 
 */
public class LocationUtil {

	/** Logger */
	static final Logger logger = MessagesCore.getLogger(LocationUtil.class);

	/** The <em>AllMember</em> path definition. */
	public static final Object[] ALLMEMBER_PATH = new Object[] { "AllMember" };

	/**
	 * The singleton {@link ILocationFormatter} responsible of generating
	 * unique {@link String} representations of locations.
	 */
	private static volatile ILocationFormatter locationFormatter;

	/**
	 * @return the singleton (lazy) {@link ILocationFormatter}.
	 */
	public static ILocationFormatter getLocationFormatter() {
		// The formatter is created through the Registry on first use. The second null check under
		// the lock keeps concurrent first callers from creating more than one.
		if (locationFormatter == null) {
			synchronized (ILocationFormatter.class) {
				if (locationFormatter == null) {
					locationFormatter = Registry.create(ILocationFormatter.class);
				}
			}
		}
		return locationFormatter;
	}

	/**
	 * Returns a {@link String} representation of the specified {@link ILocation}.
	 * @param location the location to represent as a {@link String}
	 * @return a {@link String} representation of the specified {@link ILocation}.
	 */
	public static final String locationToString(ILocation location) {
		return getLocationFormatter().format(location);
	}

	/** 
	 * Returns the cleansed version of a location.
	 * 
	 * If the location is an {@link IScopeLocation}, its own cleansed location is returned,
	 * otherwise the location is cleansed without removing its analysis levels.
	 * 
	 * @param location any location
	 * @param mapping Hierarchical mapping that is used to get the number of the hierarchies and levels.
	 * @return cleansed location
	 */
	public static ILocation getCleansedLocation(ILocation location, IHierarchicalMapping mapping) {
		// A scope location already holds its cleansed form, so it is not recomputed. In the other
		// case analysis levels are kept.
		if (location instanceof IScopeLocation) {
			return ((IScopeLocation) location).getCleansedLocation();
		} else {
			return cleanseLocation(location, mapping, false);
		}
	}
	
	
	/**
	 * Converts a {@link String} representation of a location into a array of array of strings.
	 * @param stringLocation A {@link String} representation of a location. Should not be null.
	 * @return the location as an array of array of strings. The {@link ILocation#WILDCARD} are replaced by null objects.
	 */
	public static String[][] stringToArrayLocation(String stringLocation) {
		// The limit -1 keeps trailing empty strings. A path ending with a separator therefore
		// keeps an empty last member, and counts match the string.
		String[] levels = stringLocation.split(Pattern.quote(ILocation.HIERARCHY_SEPARATOR), -1);
		String[][] results = new String[levels.length][];
		for(int i=0; i<levels.length; i++) {
			String[] members = levels[i].split(Pattern.quote(ILocation.LEVEL_SEPARATOR), -1);
			results[i] = new String[members.length];
			for(int j=0; j<members.length; j++) {
				// The wildcard token becomes null, the same representation range locations use.
				if (members[j].equals(ILocation.WILDCARD)) {
					results[i][j] = null;
				} else {
					results[i][j] = members[j];
				}
			} 
		}
		return results;
	}
	
	/**
	 * Externalize the given location.
	 * @param location the location to externalize.
	 * @param out the stream to externalize the location to.
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeExternal(ILocation location, ObjectOutput out) throws IOException {
		int numHierarchies = location.getHierarchyCount();
		// The format is the hierarchy count, then for each hierarchy its depth followed by that
		// many coordinates written as objects. readExternal reads the same sequence, so the two
		// must change together.
		out.writeInt(numHierarchies);
		for (int h = 0; h < numHierarchies; h++) {
			int numLevels = location.getLevelDepth(h);
			out.writeInt(numLevels);
			for (int l = 0; l < numLevels; l++) {
				out.writeObject(location.getCoordinate(h, l));
			}
		}
	}
	
	/**
	 * Reads a location object from the given stream.
	 * @param in the stream to read from.
	 * @return the unmarshalled location.
	 * @throws IOException if an I/O error occurs when reading stream header
	 * @throws ClassNotFoundException if the class of a serialized object could not be found
	 */
	public static ILocation readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		int numHierarchies = in.readInt();
		Object[][] locArray = new Object[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			int numLevels = in.readInt();
			Object[] lvlArray = locArray[h] = new Object[numLevels];
			for (int l = 0; l < numLevels; l++) {
				lvlArray[l] = in.readObject();
			}
		}
		// The result is always a Location, whatever implementation was written.
		return new Location(locArray);
	}
	
	/**
	 * Computes the locations of items that are children of the given location
	 * using the given hierarchy.
	 * @param hierarchy the hierarchy to consider for calculating the next location
	 * @param location the location
	 * @return the locations of the children
	 */
	public static List<ILocation> computeChildrenLocations(IAxisHierarchy hierarchy, ILocation location) {
		// The ordinal is converted to a 0-based location hierarchy index.
		int hierarchyIdx = hierarchy.getOrdinal() - 1;
		if (hierarchyIdx < 0 || hierarchyIdx >= location.getHierarchyCount()) {
			throw new IllegalArgumentException("Invalid hierarchy " + hierarchy + " for children location computation.");
		}

		int levelDepth = location.getLevelDepth(hierarchyIdx);
		// A path already at the deepest level of the hierarchy has no children.
		if (levelDepth >= hierarchy.getLevels().size()) {
			return Collections.emptyList();
		}

		Object[] coordinates = new Object[levelDepth];

		for (int l = 0; l < levelDepth; l++) {
			coordinates[l] = location.getCoordinate(hierarchyIdx, l);
			// The path must be a point path. A wildcard or a collection at any level is rejected.
			if (coordinates[l] == null || coordinates[l] instanceof Collection) {
				throw new IllegalArgumentException("Cannot compute children locations because the hierarchy path at " + hierarchyIdx + " is range in " + location);
			}
		}

		final List<? extends IAxisMember> lowestLevelMembers = hierarchy.retrieveMembers(coordinates);
		if (lowestLevelMembers.isEmpty()) {
			return Collections.emptyList();
		}

		// Only the drilled hierarchy gets a pattern row. The row is one entry longer than its
		// path, with only the new last entry set, so generate appends one level holding each
		// child's discriminator. Rows of other hierarchies stay null.
		final boolean[][] pattern = new boolean[location.getHierarchyCount()][];
		pattern[hierarchyIdx] = new boolean[levelDepth + 1];
		Arrays.fill(pattern[hierarchyIdx], false);
		pattern[hierarchyIdx][levelDepth] = true;
		final ILocationPattern locationPattern = location.createPattern(pattern);

		// A point path is taken to match one member, and only the first match is used.
		final IAxisMember lowestLevelMember = lowestLevelMembers.get(0);

		final List<ILocation> locations = new ArrayList<>();
		for (final IAxisMember child : hierarchy.getChildren(lowestLevelMember)) {
			locations.add(locationPattern.generate(new Object[]{child.getDiscriminator()}));
		}

		return locations;
	}
	
	/**
	 * Computes a hash that as far as possible is unique for a (hierarchy, level) pair.
	 * @param hierarchyIndex 0-based index of an {@link IHierarchy}
	 * @param levelIndex 0-based index of an {@link ILevel}
	 * @return a hash for the (hierarchy index, level index) pair
	 */
	public static int hashMix(int hierarchyIndex, int levelIndex) {
		// Shift binds tighter than XOR, so the result is (hierarchyIndex + 1) ^ ((levelIndex + 1)
		// << 24). Example: (0, 0) gives 1 ^ 16777216 = 16777217, and (2, 1) gives 3 ^ 33554432 =
		// 33554435. A hierarchy index of 2^24 - 1 or more reaches the level bits, and a level
		// index of 127 or more reaches the sign bit.
		return (1+hierarchyIndex) ^ (1+levelIndex)<<24;
	}

	/**
	 * Compare two {@link ILocation}s to test if they are equal.
	 * All hierarchies and levels are considered. To do different comparison
	 * see {@link ILocationPattern}
	 * @param loc1 {@link ILocation} 
	 * @param loc2 {@link ILocation} 
	 * @return {@code true} if both location are absolutely equal 
	 */
	public static final boolean equals(ILocation loc1, ILocation loc2) {
		int hierarchyCount = loc1.getHierarchyCount();
		if (hierarchyCount != loc2.getHierarchyCount()) 
			return false;
		
		// Depths are compared over all hierarchies before any coordinate is read.
		for (int d = 0; d < hierarchyCount; d++) {
			if (loc1.getLevelDepth(d) != loc2.getLevelDepth(d)) 
				return false;
		}
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth = loc1.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object coordinate1 = loc1.getCoordinate(d, l);
				Object coordinate2 = loc2.getCoordinate(d, l);
				// Two null coordinates are equal. Collections are compared through their own
				// equals.
				if ((coordinate1 == null && coordinate2 != null)
						|| (coordinate1 != null && !coordinate1.equals(coordinate2)))
					return false;
			}
		}
		return true;
	}

	/**
	 * Compare two {@link ILocation}s in order to sort them.
	 * All hierarchies and levels are considered.
	 * The comparison is done regarding the natural order of members.
	 * @param loc1 {@link ILocation}
	 * @param loc2 {@link ILocation}
	 * @return a negative, zero or positive value as the first location is lower than, equal to or greater than the second
	 */
	public static final int compare(ILocation loc1, ILocation loc2) {
		int hierarchyCount = loc1.getHierarchyCount();
		int hierarchyCount2 = loc2.getHierarchyCount();

		if (hierarchyCount != hierarchyCount2) {
			// Hierarchy count decides first, then per-hierarchy depths, then coordinates.
			return hierarchyCount - hierarchyCount2;
		}
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth1 = loc1.getLevelDepth(d);
			int levelDepth2 = loc2.getLevelDepth(d);
			if (levelDepth1 != levelDepth2)
				return levelDepth1 - levelDepth2;
		}

		// uses the same default comparator everywhere for sorting (No UserPreferences check)
		IComparator<Object> comparator = new NaturalOrderComparator();
		for (int d = 0; d < hierarchyCount; d++) {

			int levelDepth = loc1.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object coordinate1 = loc1.getCoordinate(d, l);
				Object coordinate2 = loc2.getCoordinate(d, l);

				// A null (wildcard) coordinate sorts before any value.
				if (coordinate1 == null && coordinate2 != null) {
					return -1;
				} else if (coordinate1 != null && coordinate2 == null) {
					return 1;
				}

				if (coordinate1 != null) {

					// Uses a coordinates natural comparator checks if both coordinates are equals based on this same natural comparator
					int diff = comparator.compare(coordinate1, coordinate2);
					if (diff != 0)
						return diff;

					// Coordinates that tie in natural order must also be equal, so that compare
					// returns 0 only for locations that equals accepts. Otherwise the method
					// throws.
					if (!coordinate1.equals(coordinate2)) {
						throw new IxdaRoRuntimeException("The following 2 members are not equal but have the same natural ordering [" + coordinate1.toString() + "]  [" + coordinate2.toString() + "]");
					}
				}
			}
		}

		return 0;
	}
	
	/**
	 * Creates a cleansed {@link ILocation}.<br>
	 *
	 * Coordinates on ALL levels are replaced by the <em>AllMember</em>, single-element collections on
	 * standard levels are replaced by their element and, if requested, hierarchy paths are cut
	 * before their first analysis level.
	 *
	 * If nothing needs to be changed, the input is returned as is, without copy.
	 *
	 * @param location location
	 * @param mapping the hierarchical mapping of the location
	 * @param cleanseAnalysisLevels whether hierarchy paths are cut before analysis levels
	 *
	 * @return the cleansed location
	 */
	public static ILocation cleanseLocation(ILocation location, IHierarchicalMapping mapping, boolean cleanseAnalysisLevels) { 
		return cleanseLocation(location, mapping, cleanseAnalysisLevels, null);
	}
	
	/**
	 * This works like the three-argument form, except that hierarchies whose 0-based index is in
	 * exceptOrdinal are left untouched. A null array exempts none.
	 */
	public static ILocation cleanseLocation(ILocation location, IHierarchicalMapping mapping,
			boolean cleanseAnalysisLevels, int[] exceptOrdinal) {
		//Avoid copies on common cases
		if (!location.isRange() && !cleanseAnalysisLevels) {
			return location;
		}
		// The array is copied only at the first change. An unchanged location is therefore
		// returned as the same instance.
		Object[][] arrayLocationCopy = null;
		final int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			if (exceptOrdinal == null || !QfsArrays.contains(exceptOrdinal, h)) {
				// The mapping addresses hierarchies by ordinal, while the location uses the
				// 0-based index h.
				final List<? extends ILevelInfo> levels = mapping.getLevels(h + 1);
				final int depth = location.getLevelDepth(h);
				levelLoop: for (int l = 0; l < depth; l++) {
					switch (levels.get(l).getClassificationType()) {
					case ALL:
						final Object value = location.getCoordinate(h, l);
						// A null coordinate, or a collection containing AllMember, is replaced by
						// the plain AllMember on an ALL level. Any other value is rejected.
						if(!"AllMember".equals(value)) {
							if (!doesCoordinateBelongToScope(value, "AllMember")) {
								throw new IxdaRoRuntimeException("Only a null or AllMember coordinate is allowed for the ALL level of hierarchy " + mapping.getHierarchy(h + 1).getName()+ ": "+location);
							}
							if (arrayLocationCopy == null) {
								arrayLocationCopy = location.arrayCopy();  
							}
							arrayLocationCopy[h][l] = "AllMember";
						}
						break;
					case NO_CLASSIFICATION:
					case FACTLESS_ON_ISOLATED_STORE:
						if (cleanseAnalysisLevels) {
							if (arrayLocationCopy == null) {
								arrayLocationCopy = location.arrayCopy();  
							}
							// Example: an analysis level at index 2 keeps only the coordinates of
							// levels 0 and 1. The labelled break skips the levels that were cut.
							arrayLocationCopy[h] = Arrays.copyOf(arrayLocationCopy[h], l); // cut depth before analysis level
							break levelLoop;
						}
						break;
					case STANDARD:
						final Object coord = location.getCoordinate(h, l);
						if (coord instanceof Collection) {
							final Collection<?> collectionCoord = (Collection<?>) coord;
							// Only a one-element collection is replaced by its element. Empty and
							// larger collections stay ranges.
							if (!collectionCoord.isEmpty()) {
								final Iterator<?> it = collectionCoord.iterator();
								final Object firstVal = it.next();
								if (!it.hasNext()) {
									if (arrayLocationCopy == null) {
										arrayLocationCopy = location.arrayCopy();  
									}
									arrayLocationCopy[h][l] = firstVal;
								}
							}
						}
						break;
					default:
						throw new IxdaRoRuntimeException("Unknown level type for " + levels.get(l));
					}
				}
			}
		}
		return arrayLocationCopy == null ? location : new Location(arrayLocationCopy);//arrayCopy is never shared
	}

	/**
	 * Drillup given {@link ILocation} one or more level on one of its hierarchy.
	 * @param location The {@link ILocation} we want to drillup.
	 * @param hierarchiesAndDegrees A {@link List} indicating which hierarchy we want to drillup and how much (as an int[] object).
	 *                                The indication is done with 2 element : the hierarchy index and the number of drillup we want to apply.
	 * @param nullAtTop true if we want to return a null ILocation when we try to drillup to much. false if we want to drillup in these cases.
	 * @return the drillup {@link ILocation} or null if we drillup to much and the option nullAtTop is true
	 */
	public static ILocation drillupLocation(ILocation location, int[][] hierarchiesAndDegrees, boolean nullAtTop) {
		List<Object[]> parentCoordinates = new ArrayList<>();
		List<Integer> modifiedCoordinates = new ArrayList<>();

		// Each entry is {hierarchy index, number of levels to drill up}. Every entry reads the
		// original location, not the result of earlier entries.
		for(int[] hierarchiesAndDegree : hierarchiesAndDegrees){
			final int hierarchyIdx = hierarchiesAndDegree[0];
			int drillupNb = hierarchiesAndDegree[1];

			final int hierarchyCount = location.getHierarchyCount();
			final int levelDepth = location.getLevelDepth(hierarchyIdx);

			if (hierarchyIdx < 0 || hierarchyIdx >= hierarchyCount) {
				throw new IllegalArgumentException("Hierarchy index " + hierarchyIdx + " is not valid for location " + location);
			}

			// Drilling too far either gives null or is clamped so that the top coordinate
			// survives. For example, depth 3 with 5 requested keeps only level 0.
			if(drillupNb >= levelDepth){
				if(nullAtTop){
					return null;
				} else{
					drillupNb = levelDepth -1;
				}
			}

			// A path of one level or none is left as it is.
			if(levelDepth > 1){
				Object[] parentCoordsOnHierarchy = new Object[levelDepth - drillupNb];
				for (int l = 0; l < levelDepth - drillupNb; l++) {
					parentCoordsOnHierarchy[l] = location.getCoordinate(hierarchyIdx, l);
				}

				parentCoordinates.add(parentCoordsOnHierarchy);
				modifiedCoordinates.add(hierarchyIdx);
			}
		}

		// If nothing was changed, the same instance is returned.
		if (modifiedCoordinates.isEmpty()) {
			return location;
		} else {
			int[] hierarchyIndices = new int[modifiedCoordinates.size()];
			Arrays.setAll(hierarchyIndices, modifiedCoordinates::get);

			return new ModifiedLocation(location, hierarchyIndices, parentCoordinates.toArray(new Object[][]{}));
		}
	}
	
	/**
	 * Tests whether a given coordinate belongs to a given scope (specified as a coordinate too, possibly a collection).
	 * @param scope the coordinate to check against the value. May be a collection
	 * @param value the value to be tested against the scope. May be a collection.
	 * @return true if {@code scope} is <code>null</code>, or if {@code value} and {@code scope} are both
	 * <i>[sub] collections</i> and {@code value} is contained in {@code scope}, or if {@code scope} is a <i>single value</i>
	 * equal to {@code value}. false in any other case.
	 */
	public static boolean doesCoordinateBelongToScope(Object scope, Object value) {
		if(scope == null) {
			// A null scope means that we keep the entire span of the level
			return true;
		}
		if(scope instanceof Collection<?>) {
			if(value == null) {
				// value comes from a range location -> not included in the scope
				return false;
			}
			final Collection<?> scopeDiscriminators = (Collection<?>) scope;
			if(value instanceof Collection<?>) {
				final Collection<?> valueDiscriminators = (Collection<?>) value;
				// The identity check avoids a containsAll when both sides share one collection.
				return scopeDiscriminators == valueDiscriminators || scopeDiscriminators.containsAll(valueDiscriminators);
			} else {
				return scopeDiscriminators.contains(value);
			}
		} else {
			// A point scope uses equals, so a collection value matches it only if the two are
			// equal.
			return scope == value || scope.equals(value);
		}
	}
	
	/**
	 * Extract the levels defining range coordinate.
	 * @param location The {@link ILocation} we want to extract the ranges from.
	 * @param hierarchies The list of {@link IHierarchy} defined on the cube. Index of this list should be aligned with the index in ILocation. 
	 * @param rangeLevelsListSupplier a supplier of the {@link List} we want as a result. (avoid dependence to {@link ILocation} dictionary)
	 * @return the extracted levels as a {@link List} of {@link ILevelInfo}.
	 */
	public static <T extends Collection<ILevelInfo>> T computeRangeLevels(ILocation location, List<? extends IHierarchy> hierarchies, Supplier<? extends T> rangeLevelsListSupplier) {
		return computeRangeLevels(location, hierarchies, null, rangeLevelsListSupplier);
	}
	
	/**
	 * Extract the levels defining range coordinate.
	 * @param location The {@link ILocation} we want to extract the ranges from.
	 * @param hierarchies The list of {@link IHierarchy} defined on the cube. Index of this list should be aligned with the index in ILocation. 
	 * @param filter Filter that shall be true for each hierarchy/level couple we want to take into account.
	 * @param rangeLevelsListSupplier The supplier of the {@link List} of levels as a result. (avoid dependence to {@link ILocation} dictionary)
	 * @return the extracted levels as a {@link List} of {@link ILevelInfo}.
	 */
	public static <T extends Collection<ILevelInfo>> T computeRangeLevels(ILocation location, List<? extends IHierarchy> hierarchies, BiIntPredicate filter, Supplier<? extends T> rangeLevelsListSupplier) {
		// The result is null, not an empty collection, when the location is not a range.
		if(!location.isRange()) {
			return null;
		}

		T rangeLevels = null;
		final int hierarchyCount = location.getHierarchyCount();
		for(int hierIdx = 0; hierIdx < hierarchyCount; ++hierIdx) {
			// The filter is first asked with level -1 for the whole hierarchy, then for each
			// level.
			if(filter == null || filter.test(hierIdx, -1)) {
				final int levelDepth = location.getLevelDepth(hierIdx);
				for(int lvlIdx = 0; lvlIdx < levelDepth; ++lvlIdx) {
					if(filter == null || filter.test(hierIdx, lvlIdx)) {
						final Object coord = location.getCoordinate(hierIdx, lvlIdx);
						if(coord == null || coord instanceof Collection<?>) {
							// The supplier is called only at the first range found. The result is
							// therefore also null when the filter excludes every range.
							if(rangeLevels == null) {
								rangeLevels = rangeLevelsListSupplier.get();
							}
							//get the levelInfo for this range
							final ILevelInfo levelInfo = ((ILevel) hierarchies.get(hierIdx + 1).getLevels().get(lvlIdx)).getLevelInfo();

							// The contains check keeps a list result free of duplicates.
							if(!rangeLevels.contains(levelInfo)) {
								rangeLevels.add(levelInfo);
							}
						}
					}
				}
			}
		}
		return rangeLevels;
	}
	
	/**
	 * Extract the coordinates defining range coordinate.<br>
	 * Each coordinate is defined as an array of two integers, hierarchy index and level (or analysis) index respectively.
	 *
	 * @param location the {@link ILocation} we want to extract the ranges from.
	 * @return an array of array containing an arraylength of 2 for each range coordinate found.<br><br>
	 * The inner arrays structure is as follows:
	 * <ul>
	 * <li>Index 0: Hierarchy index
	 * <li>Index 1: Level index
	 * </ul>
	 */
	public static int[][] computeRangeCoordinates(ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); ++hierIdx) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); ++lvlIdx) {
				final Object coord = location.getCoordinate(hierIdx, lvlIdx);
				if(coord == null || coord instanceof Collection<?>) {
					rangeCoords.add(new int[] {hierIdx, lvlIdx});
				}
			}	
		}
		return rangeCoords.toArray(new int[rangeCoords.size()][]);
	}
	
	/**
	 * Extract coordinates indexes (of coordinates used by the hierarchicalMapping) defining range coordinates in the specified {@link ILocation}. 
	 * @param location The {@link ILocation} we want to extract the ranges from.
	 * @param mapping The {@link IHierarchicalMapping} used to extract the indexes.
	 * @return an int-array representing all ranged levels found in the location in the specified hierarchicalMapping context.
	 */
	public static int[] computeRangeCoordsForMapping(
			ILocation location, IHierarchicalMapping mapping) {
		final int length = mapping.getCoordinateCount();
		int rangeCoordsCount = 0;
		final int[] rangeCoords = new int[length];
		// Mapping coordinates beyond the location's depth on their hierarchy are skipped. Indexes
		// come out in increasing mapping order: ranges on coordinates 1 and 3 of five give [1, 3].
		for(int i = 0; i < length; ++i) {
			final int d = mapping.getHierarchyIndex(i) - 1;
			final int l = mapping.getLevelIndex(i);
			if(location.getLevelDepth(d) > l) {
				final Object coordinate = location.getCoordinate(d, l);
				if (coordinate == null || coordinate instanceof Collection<?>) {
					rangeCoords[rangeCoordsCount++] = i;
				}
			}
		}
		return Arrays.copyOf(rangeCoords, rangeCoordsCount);
	}
	
	/**
	 * Same as {@link LocationUtil#computeRangeCoordsForMapping(ILocation, IHierarchicalMapping)}, but from a pattern.<br>
	 * The returned indexes are sorted.
	 * @param pattern The pattern to extract indexes from.
	 * @param mapping The hierarchical mapping associated to the pattern.
	 * @return the extracted indexes.
	 */
	public static int[] computeRangeCoordsForMapping(ILocationPattern pattern,
			IHierarchicalMapping mapping) {
		int numRangeCoords = pattern.getPatternCount();
		int[] rangeCoords = new int[numRangeCoords];
		for(int i = 0; i< numRangeCoords; i++) {
			final int patternHier = pattern.getHierarchy(i);
			final int patternLvl = pattern.getLevel(i);
			// Pattern hierarchy indexes are 0-based, while the mapping takes the ordinal.
			rangeCoords[i] = mapping.getCoordinate(patternHier + 1, patternLvl);
		}
		// Sorting makes the result line up with the location-based overload, whatever the pattern
		// order.
		Arrays.sort(rangeCoords);
		return rangeCoords;
	}
	
	/**
	 * Extract the coordinates defining range coordinate outside a specific {@link IHierarchyInfo}.
	 * Each coordinate is defined as an array of two integers, hierarchy index and level (or analysis) index respectively.
	 * @param excludedHierarchyInfo that hierarchy info we want to remains hidden in the {@link ILocation}
	 * @param location the {@link ILocation} we want to extract the ranges from.
	 * @return an array of two integers for each coordinate found. Index 0 -> Hierarchy index. Index 1 -> Level index. 
	 */
	public static int[][] computeRangeCoordsOutsideHierarchy(IHierarchyInfo excludedHierarchyInfo, ILocation location) {
		return computeRangeCoordsOutsideHierarchy(excludedHierarchyInfo.getOrdinal() - 1, location);
	}

	/**
	 * Extract the coordinates defining range coordinate outside from a specific hierarchy defined by the given index.
	 * Each coordinate is defined as an array of two integers, hierarchy index and level (or analysis) index respectively.
	 * @param excludedHierarchyIdx that hierarchy index we want to remains hidden in the {@link ILocation}
	 * @param location the {@link ILocation} we want to extract the ranges from.
	 * @return an array of two integers for each coordinate found. Index 0 -> Hierarchy index. Index 1 -> Level index.
	 */
	public static int[][] computeRangeCoordsOutsideHierarchy(int excludedHierarchyIdx, ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); ++hierIdx) {
			if (hierIdx != excludedHierarchyIdx) {
				for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); ++lvlIdx) {
					final Object coord = location.getCoordinate(hierIdx, lvlIdx);
					if (coord == null || coord instanceof Collection<?>) {
						rangeCoords.add(new int[] {hierIdx, lvlIdx});
					}
				}
			}
		}
		return rangeCoords.toArray(new int[rangeCoords.size()][]);
	}
	
	/**
	 * Extract the coordinates defining range coordinate from a specific {@link IHierarchyInfo}.
	 * Each coordinate is defined as an array of two integers, hierarchy index and level (or analysis) index respectively.
	 * @param targetedHierarchyInfo The hierarchy we want to consider in the {@link ILocation}
	 * @param location the {@link ILocation} we want to extract the ranges from.
	 * @return an array of two integers for each coordinate found. Index 0 -> Hierarchy index. Index 1 -> Level index. 
	 */
	public static int[][] computeRangeCoordsOnHier(IHierarchyInfo targetedHierarchyInfo, ILocation location) {
		return computeRangeCoordsOnHier(targetedHierarchyInfo.getOrdinal() - 1, location);
	}
	
	/**
	 * Extract the coordinates defining range coordinate from a specific hierarchy defined by the given index.
	 * Each coordinate is defined as an array of two integers, hierarchy index and level (or analysis) index respectively.
	 * @param targetedHierarchyIdx The index of the hierarchy we want to consider in the {@link ILocation}
	 * @param location the {@link ILocation} we want to extract the ranges from.
	 * @return an array of two integers for each coordinate found. Index 0 -> Hierarchy index. Index 1 -> Level index.
	 */
	public static int[][] computeRangeCoordsOnHier(int targetedHierarchyIdx, ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		// An index outside the location gives an empty array instead of an exception.
		if (0 <= targetedHierarchyIdx && targetedHierarchyIdx < location.getHierarchyCount()) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(targetedHierarchyIdx); ++lvlIdx) {
				final Object coord = location.getCoordinate(targetedHierarchyIdx, lvlIdx);
				if (coord == null || coord instanceof Collection<?>) {
					rangeCoords.add(new int[] {targetedHierarchyIdx, lvlIdx});
				}
			}
		}
		return rangeCoords.toArray(new int[rangeCoords.size()][]);
	}

	/**
	 * Extract a unique range coordinate defined on the given hierarchy in the {@link ILocation}.<br>
	 * Will check for ranges on each level of the hierarchy, stopping on the first found.<br>
	 * The result index should be aligned to {@link #getCoordinate(ILocation, ILevelInfo)}.
	 *
	 * @param targetedHierarchyIdx The index of the hierarchy we want to check in the {@link ILocation}
	 * @param location The {@link ILocation} we want to extract the ranges from.
	 * @return the level index (not analysis) of the range, or -1 if no range was found.
	 * @see ILocation#isRange()
	 */
	public static int computeUniqueRangeCoordOnHier(int targetedHierarchyIdx, ILocation location) {
		// An index outside the location gives -1, the same as a point path.
		if (0 <= targetedHierarchyIdx && targetedHierarchyIdx < location.getHierarchyCount()) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(targetedHierarchyIdx); ++lvlIdx) {
				final Object coord = location.getCoordinate(targetedHierarchyIdx, lvlIdx);
				if (coord == null || coord instanceof Collection<?>) {
					return lvlIdx;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Extract a value from a {@link Collection} of coordinates {@link ILocation} coordinates.
	 * @param location The {@link ILocation} containing the values we want to extract.
	 * @param targetLevelsInfo The levels we want to extract the value from as an array of {@link ILevelInfo}.
	 * @return an array containing extracted values in the same order as their equivalent in the given levels array.
	 */
	public static Object[] extractValues(ILocation location, ILevelInfo[] targetLevelsInfo) {

		int[][] targetLevels = new int[targetLevelsInfo.length][2];
		for (int i = 0; i < targetLevelsInfo.length; i++) {
			// Level infos convert to {hierarchy ordinal - 1, level ordinal}, the indexing that
			// getCoordinate uses.
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}

		return extractValues(location, targetLevels);
	}

	/**
	 * Extract a value from a {@link Collection} of coordinates {@link ILocation} coordinates.
	 * @param location The {@link ILocation} containing the values we want to extract.
	 * @param targetLevels The level coordinates we want to extract the value from as an array of array of integers. A level coordinate is represented as
	 *                     an array containing 2 integers: hierarchy & level.
	 * @return an array containing extracted values in the same order as their equivalent in the given levels array.
	 */
	public static Object[] extractValues(ILocation location, int[][] targetLevels) {
		Object[] key = new Object[targetLevels.length];
		for (int i = 0; i < targetLevels.length; i++) {
			key[i] = location.getCoordinate(targetLevels[i][0], targetLevels[i][1]);
		}
		return key;
	}
	
	/**
	 * Extracts the dictionarized values of a location within its context as a sub-location of a given IScopeLocation.<br>
	 * It may be equal to the locations member paths dictionarized values of the scope(location.isInScope(scope) is true) 
	 * but not necessarily, because two locations may express the same member paths (they are equal) while not having
	 * the same dictionarized values because for instance the paths have not been dictionarized in the same order.
	 * <p>
	 * if map is true, new member paths are added to the store's dictionaries and the locations subDictionarized values may be filled
	 * <p>
	 * The context in which the positions are relevant is the scope identified by the first argument, but they are not necessarily valid
	 * outside this scope, since two equal locations may have different dictionarized values in two different scopes.
	 *
	 * @param scope	The scope in which the {@link ILocation} is incorporated. 
	 * @param location The {@link ILocation} a dictionarization is applied on.
	 * @param mapUnknownCoordinates if true, new coordinates for each level of location are added to the store's dictionaries
	 * @return the dictionarized positions with respect to the subCube context identified by the given dictionarized location
	 */
	public static int[] extractDictionarizedValues(IScopeLocation scope,
			ILocation location,
			boolean mapUnknownCoordinates) {
		IPointLocationPattern scopePattern = scope.getPointLocationPattern();
		// Without a point pattern, only a location equal to the cleansed scope is accepted, and it
		// yields no values. Any other location gives null.
		if (scopePattern != null) {
			return extractDictionarizedValues(scopePattern, location, scope.getHierarchicalMapping(), scope.getRangeCoordinates(), mapUnknownCoordinates);
		}
		ILocation cleanScope = scope.getCleansedLocation();
		if(cleanScope == location || cleanScope.equals(location)) {
			return new int[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Extracts the logicalIds of a scope location as a sub-location of a given pattern of discrete locations.<br> It may be equal to the locations set's coordinates
	 * of the scope(location.isInScope(scope) is true) but not necessarily, because two locations may express the same member paths (they are equal) while not having the same logicalIds.
	 * <p>
	 *
	 * @param pattern The scope in which the {@link ILocation} is incorporated.
	 * @param location The {@link ILocation} a dictionarization is applied on.
	 * @param mapUnknownCoordinates if true, new coordinates for each level of location are added to the store's dictionaries
	 * @param mapping the ILocationMapping with dictionaries
	 * @param patternRangeCoords the indexes of range coordinates
	 * @return the logicalIds with respect to the given scope
	 */
	public static int[] extractDictionarizedValues(IPointLocationPattern pattern, ILocation location, IHierarchicalMapping mapping, int[] patternRangeCoords, boolean mapUnknownCoordinates) {
		if(location instanceof IPointLocationReader) {
			IPointLocationReader subLoc = (IPointLocationReader) location;
			IPointLocationPattern locBuilder = subLoc.getPointLocationPattern();
			// A location built from an equal pattern already holds its values in the pattern's
			// order.
			if(pattern == locBuilder || pattern.equals(locBuilder)) {
				return subLoc.getExpressedValues();
			}
		}
		// A location outside the pattern gives null.
		if(!pattern.contains(location)) {
			return null;
		} else {
			int[] expressedValues = new int[patternRangeCoords.length];
			if(location instanceof IPointLocationReader) {
				IPointLocationReader pointLoc = (IPointLocationReader) location;
				for(int i = 0, numRangeCoords = patternRangeCoords.length;i<numRangeCoords;i++) {
					expressedValues[i] = pointLoc.getDictionarizedCoordinate(patternRangeCoords[i]);
				}
			} else {
				for(int i = 0, numWc = patternRangeCoords.length;i<numWc;i++) {
					int mappingCoord = patternRangeCoords[i];
					Object coord = location.getCoordinate(mapping.getHierarchyIndex(mappingCoord) - 1, mapping.getLevelIndex(mappingCoord));
					IDictionary<Object> dic = mapping.getDictionaries()[mappingCoord];
					expressedValues[i] = dic.getPosition(coord);
					// A negative position means the value is unknown to the dictionary. It gives
					// null unless mapping is allowed, and mapping requires a writable dictionary.
					if(expressedValues[i] < 0) {
						if(!mapUnknownCoordinates) {
							// Unknown dictionarized value
							return null;
						} else {
							expressedValues[i] = ((IWritableDictionary<Object>)dic).map(coord); // add the coord to the dictionary
						}
					}
				}
			}
			return expressedValues;
		}
	}
	
	/**
	 * Searches for a coordinate known by the mapping that does not belong to its dictionary.
	 * @param location the location to check
	 * @param mapping the mapping to check
	 * @return the coordinate that does not belong to the mapping, null if none is found
	 */
	public static Object getUnknownCoordinate(ILocation location, IHierarchicalMapping mapping) {
		// Only point locations are allowed here. A null or collection coordinate would be looked
		// up in the dictionary as it is.
		assert !location.isRange();
		int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			boolean hierHasAll = mapping.hierarchyHasAll(h + 1);
			int numLevels = location.getLevelDepth(h);

			// Level 0 of a hierarchy with an All level is never looked up.
			for (int l = hierHasAll ? 1 : 0; l < numLevels; l++) {
				Object coord = location.getCoordinate(h, l);
				IDictionary<Object> dic = mapping.getDictionaries()[mapping.getCoordinate(h+1, l)];
				if(dic.getPosition(coord) < 0) {
					// Unknown coordinate
					return coord;
				}
			}
		}
		return null;
	}
	
	/**
	 * Converts an array of values to a location given the template location and its coordinates to be replaced.
	 * @param template The template {@link ILocation} to build the new location upon.
	 * @param targetLevelsInfo The coordinates we need to replace on the template  {@link ILocation}.
	 * @param values The values we want to replace coordinates with.
	 * @return a new  {@link ILocation} based on a copy of the template location on which we replaced coordinate with the given value.
	 */
	public static ILocation valuesToLocation(
			ILocation template, 
			ILevelInfo[] targetLevelsInfo, 
			Object[] values) {

		int[][] targetLevels = new int[targetLevelsInfo.length][2];
		for (int i = 0; i < targetLevelsInfo.length; i++) {
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}

		return valuesToLocation(template, targetLevels, values);
	}

	/**
	 * Converts an array of values to a location given the template location and its coordinates to be replaced.
	 * @param template The template {@link ILocation} to build the new location upon.
	 * @param targetLevels The level coordinates we want to extract the value from as an array of array of integers. A level coordinate is represented as
	 *                     an array containing 2 integers: hierarchy & level.
	 * @param values The values we want to replace coordinates with.
	 * @return a new {@link ILocation} based on a copy of the template location on which we replaced coordinate with the given value.
	 */
	public static ILocation valuesToLocation(ILocation template, int[][] targetLevels, Object[] values) {
		// The template's coordinates are copied, so the template is left unchanged. values[i] goes
		// to targetLevels[i], which must lie within the template's depths.
		Object[][] result = template.arrayCopy();
		for (int i = 0; i < targetLevels.length; i++) {
			result[targetLevels[i][0]][targetLevels[i][1]] = values[i];
		}
		return new Location(result);
	}
	
	/**
	 * Creates a child location from a given location template. <br>
	 * Extends the template {@link ILocation} with the given hierarchy up to the given level depth. <br>
	 * <b>NOTE:</b> the added coordinates are defined as "wildcard" (A <code>null</code> coordinate).
	 * @param template The template {@link ILocation} used to create the new location.
	 * @param hierarchyInfo the hierarchy we want to extend in the template to create the location.
	 * @param hierarchyLevelDepth the number of level we want to show to in the new {@link ILocation}.
	 * @return a new {@link ILocation} based on a copy of the template location on which we added
	 *         "wildcard coordinates" to show by specifying the level depth. <br>
	 *         <code>null</code> if a location cannot be created from the given template with the given parameters. 
	 */
	public static ILocation childLocation(ILocation template, IHierarchyInfo hierarchyInfo, int hierarchyLevelDepth) {
		return childLocation(template, hierarchyInfo.getOrdinal() - 1, hierarchyLevelDepth);
	}

	/**
	 * Creates a child location from a given location template. <br>
	 * Extends the template {@link ILocation} with the given hierarchy up to the given level depth. <br>
	 * <b>NOTE:</b> the added coordinates are defined as "wildcard" (A <code>null</code> coordinate).
	 * @param template The template {@link ILocation} used to create the new location.
	 * @param hierarchyIdx the index of the hierarchy we want to extend in the template to create the location.
	 * @param hierarchyLevelDepth the number of level we want to show to in the new {@link ILocation}.
	 * @return a new {@link ILocation} based on a copy of the template location on which we added
	 *         "wildcard coordinates" to show by specifying the level depth. <br>
	 *         <code>null</code> if a location cannot be created from the given template with the given parameters. 
	 */
	public static ILocation childLocation(ILocation template, int hierarchyIdx, int hierarchyLevelDepth) {
		final int locationHierLevelDepth = template.getLevelDepth(hierarchyIdx);
		// The result is null when the template is already at or below the requested depth.
		// Example: depth 1 extended to 3 gives [c0, null, null], with the two added levels as
		// wildcards.
		if (locationHierLevelDepth < 0 || locationHierLevelDepth >= hierarchyLevelDepth) {
			return null;
		}
		Object[] coordinatesOnChildHierarchy = new Object[hierarchyLevelDepth];
		for (int j = 0; j < locationHierLevelDepth; j++) {
			coordinatesOnChildHierarchy[j] = template.getCoordinate(hierarchyIdx, j);
		}

		return new ModifiedLocation(template, hierarchyIdx, coordinatesOnChildHierarchy);
	}

	/**
	 * Creates the parent location from a given location child and the coordinates on the parent hierarchy.
	 *
	 * @param childLocation Child location of the parent hierarchy we want to compute. 
	 * @param hierarchyInfo Parent hierarchy info we want to consider in the {@link ILocation}.
	 * @return the parent ILocation or null if the childLocation has no parent on the hierarchy.
	 */
	public static ILocation parentLocation(ILocation childLocation, IHierarchyInfo hierarchyInfo) {
		return parentLocation(childLocation, hierarchyInfo.getOrdinal() - 1);
	}

	/**
	 * Creates the parent location from a given location child and the coordinates on the parent hierarchy.
	 *
	 * @param childLocation Child location of the parent hierarchy we want to compute. 
	 * @param hierarchyIdx Parent hierarchy index we want to consider in the {@link ILocation}.
	 * @return the parent ILocation or null if the childLocation has no parent on the hierarchy.
	 */
	public static ILocation parentLocation(ILocation childLocation, int hierarchyIdx) {
		Object[] parentCoordsOnHierarchy = parentCoordinatesOnHierarchy(childLocation, hierarchyIdx);
		if (parentCoordsOnHierarchy == null) {
			return null;
		} else {
			return new ModifiedLocation(childLocation, hierarchyIdx, parentCoordsOnHierarchy);
		}
	}

	/**
	 * Creates a parent location from a given location child and the coordinates on all parent hierarchies.
	 *
	 * @param childLocation Child location of the parents hierarchies we want to compute. 
	 * @param parentHierarchiesIdx Parents hierarchies indices we want to consider in the {@link ILocation}.
	 * @return the parent ILocation or null if the childLocation has no parent on the hierarchy.
	 */
	public static ILocation parentLocation(ILocation childLocation, int[] parentHierarchiesIdx) {
		final int parentHierarchiesCount = parentHierarchiesIdx.length;
		Object[][] parentCoordinates = new Object[parentHierarchiesCount][];

		// This is all or nothing: the result is null as soon as one hierarchy has no parent.
		for (int i = 0; i < parentHierarchiesCount; i++) {
			parentCoordinates[i] = parentCoordinatesOnHierarchy(childLocation, parentHierarchiesIdx[i]);
			if (parentCoordinates[i] == null) {
				return null;
			}
		}

		return new ModifiedLocation(childLocation, parentHierarchiesIdx, parentCoordinates);
	}

	/**
	 * Creates the the coordinates on the parent hierarchy by copying them from the given childLocation.
	 *
	 * @param childLocation Child location on the parent hierarchy we want to compute.
	 * @param hierarchyIdx Parent hierarchy indices we want to consider in the {@link ILocation}.
	 * @return the parent hierarchy coordinates to be used for ModifiedLocation creation or null if the childLocation has no parent on the hierarchy.
	 */
	public static Object[] parentCoordinatesOnHierarchy(ILocation childLocation, int hierarchyIdx) {
		int hierarchyCount = childLocation.getHierarchyCount();
		int levelDepth = childLocation.getLevelDepth(hierarchyIdx);

		// A path of one level has no parent, and neither does an empty one.
		if (hierarchyIdx < 0 || hierarchyIdx >= hierarchyCount || levelDepth <= 1) {
			return null;
		}

		Object[] parentCoordsOnHierarchy = new Object[levelDepth - 1];
		for (int l = 0; l < levelDepth - 1; l++) {
			parentCoordsOnHierarchy[l] = childLocation.getCoordinate(hierarchyIdx, l);
		}

		return parentCoordsOnHierarchy;
	}
	
	/**
	 * Tests if the given location belongs to the given scope.
	 * <br><br>
	 * Because a ILocation can be a range location, the scope can be composed of {@link String}, {@link Integer}, {@link Double}, {@link Long}, {@link Collection} and/or {@code null}.<br>
	 * Everything but {@code null} values allow only one possibility of element for a scope and also for the location (a location can represent multiple leaves if it contains {@code null} values,
	 * otherwise it is a point location). So basically a scope can contain several values and the location can also contain several values. In this case, with a scope location L and other
	 * location L1, we return {@code true} iff each coordinate of L1 are in the scope of L.
	 * <br>
	 * It is important to note that in the case where the scope is only composed of single discriminator, it always return {@code false} for a location which do not have an equivalent path.<br>
	 * For instance, if the scope is "a/b" and the location is "a/b/c", it will return {@code false}.
	 * @param scope The scope we test the location against.
	 * @param locationToTest The location we test against the scope.
	 * @return true if location belongs to the scope 
	 *         false otherwise
	 */
	public static boolean belongsToScope(ILocation scope, ILocation locationToTest) {
		if (scope == null) {
			throw new UnsupportedOperationException("The parent location cannot be null");
		}
		if (locationToTest == null) {
			throw new UnsupportedOperationException("The location to test cannot be null");
		}
		int hierarchyCount = scope.getHierarchyCount();
		if (hierarchyCount != locationToTest.getHierarchyCount())
			return false;

		// Depths must match exactly, so a deeper location never belongs to a shallower scope.
		for (int d = 0; d < hierarchyCount; d++) {
			if (scope.getLevelDepth(d) != locationToTest.getLevelDepth(d))
				return false;
		}
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth = scope.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object scopeCoordinate = scope.getCoordinate(d, l);
				Object coordinateToTest = locationToTest.getCoordinate(d, l);
				if (!doesCoordinateBelongToScope(scopeCoordinate, coordinateToTest)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/** Allows to store the result of the LocationUtil#convertLocations */
	public static final class ConvertLocationsResult {
		
		public static final Set<ILocation> EMPTY_SET = Collections.<ILocation>emptySet();
		public static final Map<ILocation, List<IUnresolvedPath>> EMPTY_MAP = Collections.<ILocation, List<IUnresolvedPath>>emptyMap();
		/**
		 * Both fields start on shared immutable empties, which are compared by identity and
		 * replaced at the first add. The getters may therefore return immutable empty collections.
		 */
		private Set<ILocation> convertedLocations = EMPTY_SET;
		private Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = EMPTY_MAP;
		
		protected void addConvertedLocation(ILocation location) {
			if(convertedLocations == EMPTY_SET) {
				convertedLocations = new LocationSet();
			}
			convertedLocations.add(location);
		}
		
		protected void addUnresolvedPath(ILocation strLocation, int hierarchyOrdinal, String[] path) {
			if(unresolvedLocations == EMPTY_MAP) {
				unresolvedLocations = new HashMap<>();
			}
			List<IUnresolvedPath> unresolvedPaths = unresolvedLocations.computeIfAbsent(strLocation, k -> new ArrayList<>());
			unresolvedPaths.add(new UnresolvedPath(hierarchyOrdinal, path));
		}
		
		public Set<ILocation> getConvertedLocations() {
			return convertedLocations;
		}
		
		public Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations() {
			return unresolvedLocations;
		}
	}
	
	/**
	 * Convert a location that contains path as string into a location with path containing typed element.
	 * @param hierarchies The list of hierarchies used to get the location (order and number must find the right hierarchies)
	 * @param stringLocation The location with path to convert
	 * @return The converted location or null if the location contain unknown path (path resulting in no member)
	 */
	public static ILocation convertLocation(List<? extends IHierarchy> hierarchies, ILocation stringLocation) {
		return convertLocation(hierarchies, stringLocation, null);
	}

	/**
	 * Convert a location that contains path as string into a location with path containing typed elements.
	 * @param hierarchies The list of hierarchies used to get the location (order and number must find the right hierarchies)
	 * @param stringLocation The location with path to convert
	 * @param accumulateResults The object to fill with the different computed locations and unresolved paths (null means we do not want to store result). 
	 * @return The converted location or null if an unknown path has been encountered
	 */
	private static ILocation convertLocation(List<? extends IHierarchy> hierarchies, ILocation stringLocation, ConvertLocationsResult accumulateResults) {
		int hierarchyCount = stringLocation.getHierarchyCount();
		Object[][] arrayLocation = new Object[hierarchyCount][];
		boolean hasUnresolvedPath = false;
		for (int hierarchyIndex=0; hierarchyIndex<hierarchyCount; hierarchyIndex++) {
			int levelDepth = stringLocation.getLevelDepth(hierarchyIndex);
			
			// The path starts as a String[] so that an all-string path can be resolved by member
			// names through retrieveMembers(String[]). Null wildcards do not end the string form.
			Object[] path = new String[levelDepth]; 
			boolean isStringPath = true;
			int firstNonStringLevel = -1;
			for(int currentLevel = 0; currentLevel < levelDepth; currentLevel++) {
				Object currentDiscriminator = convertDiscriminator(stringLocation, hierarchyIndex, currentLevel);
				
				// At the first non-string discriminator, whether a typed value or a bracketed list
				// turned into a List, the path switches to Object[]. The string prefix is copied
				// over, and lookup then proceeds level by level from that point.
				if(isStringPath && currentDiscriminator != null && !(currentDiscriminator instanceof String)) {
					isStringPath = false;
					firstNonStringLevel = currentLevel;
					Object[] objectPath = new Object[levelDepth];
					System.arraycopy(path, 0, objectPath, 0, currentLevel);
					path = objectPath;
				} 
				path[currentLevel] = currentDiscriminator;
			}
			
			IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(hierarchyIndex + 1);
			List<? extends IAxisMember> axisMembers;
			if(isStringPath) {
				axisMembers = hierarchy.retrieveMembers((String[]) path);
			} else {
				List<? extends IAxisMember> parentMembers;
				// If the first level is already non-string, there is no parent to resolve.
				// Otherwise the string prefix is resolved by names to give the starting members.
				if(firstNonStringLevel == 0) {
					parentMembers = Collections.emptyList();
				} else {
					String[] parentPath = new String[firstNonStringLevel];
					System.arraycopy(path, 0, parentPath, 0, firstNonStringLevel);
					parentMembers = hierarchy.retrieveMembers(parentPath);
				}
				axisMembers = retrieveMembers(hierarchy, path, firstNonStringLevel, parentMembers);
			}
			if (axisMembers.isEmpty()) {
				// With an accumulator, conversion goes on over the remaining hierarchies so that
				// every unresolved path of the location is registered. Without one, the first
				// unresolved path ends the conversion.
				if(accumulateResults != null) {
					hasUnresolvedPath = true;
					registerUnresolvedPath(accumulateResults, stringLocation, hierarchy, path);
				} else {
					return null;
				}
			}
			// Once any path is unresolved, no coordinates are stored for later hierarchies, since
			// the location will not be built.
			if(!hasUnresolvedPath) {
				arrayLocation[hierarchyIndex] = convertToLocationArray(axisMembers, path);
			}
		}
		if(hasUnresolvedPath) {
			return null;
		} else {
			Location location = new Location(arrayLocation);
			if(accumulateResults != null) {
				accumulateResults.addConvertedLocation(location);
			}
			return location;
		}
	}
	
	/**
	 * Each location is converted independently. Successes and unresolved paths are gathered in one
	 * result, and failures do not stop the loop.
	 */
	public static ConvertLocationsResult convertLocations(List<? extends IHierarchy> hierarchies, Collection<ILocation> stringLocations) {
		ConvertLocationsResult result = new ConvertLocationsResult();
		for(ILocation stringLocation : stringLocations) {
			convertLocation(hierarchies, stringLocation, result);
		}
		return result;
	}
	
	private static Object convertDiscriminator(ILocation stringLocation, int hierarchyIndex, int levelIndex) {
		Object discriminatorEventuallyAsString = stringLocation.getCoordinate(hierarchyIndex, levelIndex);
		if(discriminatorEventuallyAsString == null) {
			return null;
		} else if(!(discriminatorEventuallyAsString instanceof String)) {
			return (discriminatorEventuallyAsString);
		} else {
			String strValue = (String) discriminatorEventuallyAsString;
			// The wildcard token becomes null. A value written as [x, y] becomes the list of its
			// elements split on a comma followed by one space: "[a, b]" gives ["a", "b"]. The
			// elements stay strings.
			if(strValue.equals(ILocation.WILDCARD)) {
				return null;
			} else if(!strValue.isEmpty() && strValue.charAt(0) == '[' && strValue.charAt(strValue.length() - 1) == ']'){
				strValue = strValue.substring(1, strValue.length() - 1);
				String[] disc = strValue.split(", ");
				return Arrays.asList(disc);
			} else {
				return strValue;
			}
		}
	}
	
	/**
	 * For a non full-string discriminator path, returns all the IAxisMember existing on the level below the given parentMembers that match the discriminator path.
	 * @param hierarchy The hierarchy.
	 * @param path The object representing the path we want to match on hierarchy.
	 * @param startIndex The index indicating from where to consider the path elements as not string and after which we read the parentMembers.
	 * @param parentMembers A collection of parentMembers.
	 * @return the IAxisMember existing under the given parentMembers that match the given discriminator path.
	 * Note:
	 * We do not have to worry about "null" object representation, it will always be represented as null
	 * on object case or as a {@link Collection} object case.
	 */
	private static List<IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] path, int startIndex, List<? extends IAxisMember> parentMembers) {
		// Past the first level, an empty set of parent members means no match at all. Each call
		// goes one level deeper until the end of the path, keeping only the children of the
		// previous matches.
		if(parentMembers.isEmpty() && startIndex != 0) {
			return Collections.<IAxisMember>emptyList();
		}
		List<IAxisMember> currentMembers = new ArrayList<IAxisMember>();
		final Object discriminator = path[startIndex];
		if(startIndex == 0) {
			assert parentMembers.isEmpty();
			fillListWithFirstLevelMembers(currentMembers, hierarchy, discriminator);
		} else {
			for(IAxisMember axisMember : parentMembers) {
				addChildren(currentMembers, hierarchy, axisMember, discriminator);
			}
		}
		if(path.length == startIndex + 1) {
			return currentMembers;
		} else {
			return retrieveMembers(hierarchy, path, startIndex + 1, currentMembers);
		}
	}

	/**
	 * Adds to the list {@code listToFill} the first level members of the hierarchy matching the given discriminator.
	 * If discriminator is a collection, the members matching each of its elements are added.
	 * String discriminators are looked up as member names, other discriminators as member discriminators.
	 */
	private static void fillListWithFirstLevelMembers(List<IAxisMember> listToFill, IAxisHierarchy hierarchy, Object discriminator) {
		if(discriminator instanceof Collection<?>) {
			for(Object disc : ((Collection<?>) discriminator)) {
				final Collection<? extends IAxisMember> firstLevelMembers = retrieveFirstLevelMembers(hierarchy, disc);
				listToFill.addAll(firstLevelMembers);
			}
		} else {
			final Collection<? extends IAxisMember> firstLevelMembers = retrieveFirstLevelMembers(hierarchy, discriminator);
			listToFill.addAll(firstLevelMembers);
		}
	}

	private static Collection<? extends IAxisMember> retrieveFirstLevelMembers(IAxisHierarchy hierarchy, Object disc) {
		final Collection<? extends IAxisMember> firstLevelMembers;
		if(disc instanceof String) {
			firstLevelMembers = hierarchy.retrieveMembers(new String[]{(String) disc});
		} else {
			firstLevelMembers = hierarchy.retrieveMembers(new Object[]{disc});
		}
		return firstLevelMembers;
	}

	/**
	 * Simply add children to the list {@code listToFill} for the given discriminator and parentMember and hierarchy.
	 * If discriminator = null we get every children
	 * If discriminator is a collection, each child whose discriminator or name equals one of its elements is added.
	 * If discriminator is a string, the child is retrieved by name, otherwise by its real discriminator.
	 */
	private static void addChildren(List<IAxisMember> listToFill, IAxisHierarchy hierarchy, IAxisMember parentMember, Object discriminator) {
		if(discriminator == null) {
			listToFill.addAll(hierarchy.getChildren(parentMember));
		} else if(discriminator instanceof Collection<?>) {
			List<? extends IAxisMember> children = hierarchy.getChildren(parentMember);
			// Each discriminator of the collection is removed once matched, so it yields at most
			// one child per parent. A child matches either by its discriminator or by its name.
			LinkedList<?> notFoundDiscriminators = new LinkedList<>((Collection<?>) discriminator);
			for(IAxisMember childMember : children) {
				for(Iterator<?> discIter = notFoundDiscriminators.iterator(); discIter.hasNext();) {
					Object disc = discIter.next();
					if(childMember.getDiscriminator().equals(disc)
							|| childMember.getName().equals(disc)) {
						listToFill.add(childMember);
						discIter.remove();
					}
					// Once every discriminator has been found, the remaining children need not be
					// compared.
					if(notFoundDiscriminators.isEmpty()) {
						break;
					}
				}
			}
		} else if(discriminator instanceof String){
			IAxisMember child = hierarchy.retrieveChild(parentMember, (String) discriminator);
			if(child != null) {
				listToFill.add(child);
			}
		} else {
			IAxisMember child = hierarchy.getChild(parentMember, discriminator);
			if(child != null) {
				listToFill.add(child);
			}
		}
	}

	private static void registerUnresolvedPath(ConvertLocationsResult accumulateResults, ILocation stringLocation, IAxisHierarchy hierarchy, Object[] path) {
		String[] strPath = new String[path.length];
		for(int j = 0; j < path.length; j++) {
			// String.valueOf renders a null wildcard as "null" and a collection through its
			// toString.
			strPath[j] = String.valueOf(path[j]); 
		}
		accumulateResults.addUnresolvedPath(stringLocation, hierarchy.getOrdinal(), strPath);
	}

	private static Object[] convertToLocationArray(List<? extends IAxisMember> axisMembers, Object[] initialPath) {
		// The result has the length of the first matched member's path. Wildcard positions stay
		// null, and point positions take the first member's value. Collection positions get the
		// set of values that all matched members hold at that level.
		final Object[] memberPath = axisMembers.get(0).getObjectPath();
		List<Object[]> allPaths = null;
		Object[] result = new Object[memberPath.length];
		for(int j = 0; j < memberPath.length; j++) {
			if(initialPath[j] == null) {
				result[j] = null;
			} else {
				if(initialPath[j] instanceof Collection) {
					Set<Object> discriminators = new HashSet<>(axisMembers.size());
					// The paths of all members are read once, at the first collection level, and
					// are reused for any later ones.
					if(allPaths == null) {
						allPaths = new ArrayList<>(axisMembers.size());
						for(IAxisMember axisMember : axisMembers) {
							final Object[] axisMemberObjectPath = axisMember.getObjectPath();
							allPaths.add(axisMemberObjectPath);
							discriminators.add(axisMemberObjectPath[j]);
						}
					} else {
						for(final Object[] newMemberPath : allPaths) {
							discriminators.add(newMemberPath[j]);
						}
					}
					result[j] = discriminators;
				} else {
					result[j] = memberPath[j];
				}
			}
		}
		return result;
	}
	
	/**
	 * Fills the holes of the input location with default members. For each non-measure hierarchy whose ordinal is
	 * not in {@code nonDefaultMembersOrdinals} and whose path is made of a single {@code null} coordinate, that
	 * coordinate is replaced by the discriminator of the default member of the hierarchy.
	 * 
	 * @param hierarchies The complete list of hierarchies of the cube, ordered coherently with the input location internal ordering.
	 * @param stringLocation The Location that we want to fill.
	 * @param nonDefaultMembersOrdinals A set of hierarchy ordinals on which no default coordinates should be applied.
	 * 
	 * @return The result location, or null if the input location is null or a hierarchy to fill has no default member.
	 */
	public static ILocation fillDefaultMembers(
			List<? extends IHierarchy> hierarchies, ILocation stringLocation, Set<Integer> nonDefaultMembersOrdinals) {
		if(stringLocation == null) {
			return null;
		}
		// The input's coordinates are copied, so the input is left unchanged.
		final Object[][] arrayLocation = stringLocation.arrayCopy();
		for(IHierarchy hierarchy : hierarchies) {
			// nonDefaultMembersOrdinals holds 1-based ordinals. The location row is ordinal - 1.
			if(!HierarchiesUtil.isMeasureHierarchy(hierarchy) && !nonDefaultMembersOrdinals.contains(hierarchy.getOrdinal())) {
				Object[] levelCoordinates = arrayLocation[hierarchy.getOrdinal() - 1];
				// Only a path that is exactly one wildcard gets filled.
				if(levelCoordinates.length == 1) {
					final Object coordinate = levelCoordinates[0];
					if(coordinate == null) {
						IAxisMember m = ((IAxisHierarchy) hierarchy).getDefaultMember();
						if (null != m) {
							assert m.getDepth() == 0 : m;
							// We assume that no ambiguity exists
							levelCoordinates[0] = m.getDiscriminator();
						}
						else {
							// If a hierarchy to fill has no default member, the whole result is
							// null.
							return null;
						}
					}
				}
			}
		}
		return new Location(arrayLocation);
	}
	
	/**
	 * Expands the range locations of the given collection into point locations.
	 * Locations that are not range locations are kept as is.
	 * @param hierarchies The list of {@link IHierarchy} to use to expand the locations.
	 * @param locations The locations we want to expand.
	 * @return The set of expanded location.
	 */
	public static final Set<ILocation> expandAll(List<? extends IHierarchy> hierarchies, Collection<ILocation> locations) {
		Set<ILocation> expandedLocations = new LocationSet();
		for(ILocation inputLocation : locations) {
			if(inputLocation.isRange()) {
				// A null flag array expands every range coordinate. The LocationSet drops
				// duplicate expansions.
				final Set<ILocation> locs = expand(hierarchies, inputLocation, null);
				if(locs != null) {
					expandedLocations.addAll(locs);
				}
			} else {
				expandedLocations.add(inputLocation);
			}
		}
		return expandedLocations;
	}
	
	/**
	 * Expands the range coordinates of the given locations into collections of their actual values.<br>
	 * @param hierarchies The list of {@link IHierarchy} to use to expand the locations.
	 * @param locations The locations we want to expand.
	 * @return The set of expanded location.
	 */
	public static final Set<ILocation> expandAllToRange(List<? extends IHierarchy> hierarchies, Collection<ILocation> locations) {
		Set<ILocation> expandedLocations = new LocationSet();
		for(ILocation inputLocation : locations) {
			if(inputLocation.isRange()) {
				// Locations whose discovery fails come back null and are dropped.
				final ILocation expLoc = expandToRange(hierarchies, inputLocation, null);
				if(expLoc != null) {
					expandedLocations.add(expLoc);
				}
			} else {
				expandedLocations.add(inputLocation);
			}
		}
		return expandedLocations;
	}

	/**
	 * Computes whether the given location is valid according to the given mapping in term of hierarchies, level depths
	 * and known coordinates. <br>
	 * Note that it does not test the location details completely, such as the wildcards that may not exist logically in your cube.
	 * The objective is to quickly verify the validity of the location in its structure.
	 *
	 * @param location The location to test.
	 * @param mapping The mapping used to get the number of the hierarchies and levels.
	 * @return true if the location is valid according to the given mapping, false if one of its coordinates is unknown to the mapping dictionaries.
	 * @throws IllegalArgumentException The given location do not have the same number of hierarchies as
	 *  the given mapping, or expresses too many levels on a hierarchy
	 */
	public static boolean isValid(ILocation location, IHierarchicalMapping mapping) throws IllegalArgumentException {
		final int hierCount = location.getHierarchyCount();
		// The mapping counts one hierarchy more than the location.
		if(hierCount != mapping.getHierarchyCount() - 1) {
			throw new IllegalArgumentException("This location has " + hierCount + " hierarchies instead of " 
					+ (mapping.getHierarchyCount() - 1) + ": "+location);
		}
		for(int h = 0; h < hierCount; h++) {
			final int depth = location.getLevelDepth(h);
			if(depth > mapping.getLevels(h + 1).size()) {
				throw new IllegalArgumentException("This location expressed " + depth + " levels for hierarchy " + mapping.getHierarchy(h + 1) + " instead of "
						+ mapping.getLevels(h + 1).size() + ": "+location);
			}
			// Virtual hierarchies only get the depth check.
			if(!mapping.getHierarchy(h + 1).isVirtual()) {
				for(int l = mapping.hierarchyHasAll(h + 1) ? 1 : 0; l < depth; ++l) {
					final Object coord = location.getCoordinate(h, l);
					if(coord != null) {
						final IDictionary<Object> dic = mapping.getDictionaries()[mapping.getCoordinate(h+1, l)];
						// A collection is valid if at least one of its elements is known.
						if(coord instanceof Collection<?>) {
							boolean hasValid = false;
							final Collection<?> coords = (Collection<?>) coord;
							for(Object c : coords) {
								if(dic.getPosition(c) >= 0) {
									hasValid = true;
									break;
								}
							}
							if(!hasValid) {
								return false;
							}
						} else {
							if (dic.getPosition(coord) < 0) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Indicates whether a {@link Object Hierarchy path expression} contains range expression.
	 * @param hierarchyPath The hierarchyPath expression to check.
	 * @return TRUE if {@link Object hierarchyPath} contains range coordinate, false otherwise.
	 */
	public static boolean isRange(Object[] hierarchyPath) {
		// A null path counts as no range.
		if (null != hierarchyPath) {
			for (Object discriminator : hierarchyPath) {
				if (discriminator == null || discriminator instanceof Collection<?>) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the location's path on the given hierarchy is a range location, false otherwise.
	 *
	 * @param location A location.
	 * @param hierarchyInfo Hierarchy info of the hierarchy we want to consider in the {@link ILocation}
	 * @return true if the location's path on the given hierarchy is a range location, false otherwise
	 */
	public static boolean isRange(ILocation location, IHierarchyInfo hierarchyInfo) {
		return isRange(location, hierarchyInfo.getOrdinal() - 1);
	}

	/**
	 * Returns true if the location's path on the given hierarchy is a range location, false otherwise.
	 * @param location A location.
	 * @param hierarchyIndex Index of the hierarchy we want to consider in the {@link ILocation}
	 * @return true if the location's path on the given hierarchy is a range location, false otherwise
	 */
	public static boolean isRange(ILocation location, int hierarchyIndex) {
		for (int i=0; i<location.getLevelDepth(hierarchyIndex); i++) {
			Object discriminator = location.getCoordinate(hierarchyIndex, i);
			if (discriminator == null
				|| discriminator instanceof Collection<?>) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the location's paths on the given hierarchies are range locations, false otherwise.
	 *
	 * @param location Location.
	 * @param hierarchiesInfos Hierarchies infos we want to consider in the {@link ILocation}.
	 * @return true if at least one of the location's paths on the given hierarchies is a range location, false otherwise
	 */
	public static boolean isRange(ILocation location, IHierarchyInfo[] hierarchiesInfos) {
		int[] hierarchiesIndex = new int[hierarchiesInfos.length];
		for (int i = 0; i < hierarchiesInfos.length; i++) {
			hierarchiesIndex[i] = hierarchiesInfos[i].getOrdinal() - 1;
		}
		return isRange(location, hierarchiesIndex);
	}

	/**
	 * Returns true if the location's paths on the given hierarchies are range locations, false otherwise.
	 *
	 * @param location Location.
	 * @param hierarchiesIndex Indices of the hierarchies we want to consider in the {@link ILocation}.
	 * @return true if at least one of the location's paths on the given hierarchies is a range location, false otherwise
	 */
	public static boolean isRange(ILocation location, int[] hierarchiesIndex) {

		for (int hierarchyIndex : hierarchiesIndex) {
			if (isRange(location, hierarchyIndex)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * NEVER two paths that are from two equal locations {@link ILocation} at the same hierarchy will be the same instance !
	 * Copy the path of {@link ILocation} on a given hierarchy as an {@link Object} array.
	 * @param location The location.
	 * @param hierarchyInfo Hierarchy we want to copy the path from in the {@link ILocation}.
	 * @return The path in the {@link ILocation} as an {@link Object} array.
	 */
	public static Object[] copyPath(ILocation location, IHierarchyInfo hierarchyInfo) {
		return copyPath(location, hierarchyInfo.getOrdinal() - 1);
	}

	/**
	 * NEVER two paths that are from two equal locations {@link ILocation} at the same hierarchy will be the same instance !
	 * Copy the path of {@link ILocation} on a given hierarchy as an {@link Object} array.
	 * @param location The location
	 * @param hierarchyIndex Index of the hierarchy we want to copy the path from in the {@link ILocation}.
	 * @return The path in the {@link ILocation} as an {@link Object} array.
	 */
	public static Object[] copyPath(ILocation location, int hierarchyIndex) {

		int levelDepth = location.getLevelDepth(hierarchyIndex);
		if(levelDepth < 0) {
			return null;
		}

		// A new array is made on every call, so callers may modify it freely.
		Object path[] = new Object[levelDepth];
		copyPath(location, hierarchyIndex, path);
		return path;
	}

	/**
	 * Copy the path of {@link ILocation} on a given hierarchy into a given empty array destination destination.
	 * @param location The location
	 * @param hierarchyIndex Index of the hierarchy we want to copy the path from in the {@link ILocation}.
	 * @param path A destination empty object array to copy the path into.
	 */
	public static void copyPath(ILocation location, int hierarchyIndex, Object[] path) {
		int levelDepth = location.getLevelDepth(hierarchyIndex);
		// The destination must hold at least the path's depth.
		for(int i = 0; i < levelDepth; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
	}
	
	/**
	 * Copy the path of {@link ILocation} on a given hierarchy as an {@link Object} array with the given number of coordinates.
	 * @param location The location
	 * @param hierarchyIndex Index of the hierarchy we want to copy the path from in the {@link ILocation}.
	 * @param nbCoordinates desired number of coordinates to copy 
	 * @return The path in the {@link ILocation} as an {@link Object} array.
	 * @throws IxdaRoRuntimeException if nbCoordinates is greater than number of coordinates in hierarchyIndex
	 */
	public static Object[] copyPath(ILocation location, int hierarchyIndex,int nbCoordinates)throws IxdaRoRuntimeException {
		
		if(nbCoordinates < 0) {
			return null;
		}
		
		// Requesting fewer coordinates than the depth gives a prefix of the path.
		if(nbCoordinates > location.getLevelDepth(hierarchyIndex)) {
			throw new IxdaRoRuntimeException("Using copyPath method with a number of coordinates ("
					+nbCoordinates+")  greater than the number of coordinates in the hierarchy index "+hierarchyIndex);
		}

		Object path[] = new Object[nbCoordinates];
		for(int i = 0; i < nbCoordinates; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
		return path;
	}
	
	/**
	 * Expands specified levels in the input location imagining what the location should look like when querying a dynamic aggregates provider.
	 * {@link ILocation} coordinates that contains ranges at specified levels are replaced by their {@link Collection<Object>} values.
	 * This method most likely uses ActivePivot as a Discovery framework of a range location.
	 *
	 * @param hierarchies the ActivePivot hierarchies required to discover range locations
	 * @param location the range location we want to expand
	 * @param levelsToExpand a bit vector indicating which ILocation levels need to be expanded.
	 * <br> If the array is null, we basically expand everything.
	 * <br> If no ranges is found, the initial input location is returned.
	 * @return the expanded location, or null if the discovery of members failed
	 */
	public static ILocation expandToRange(List<? extends IHierarchy> hierarchies, ILocation location, boolean[][] levelsToExpand){
		if(location == null) {
			return null;
		}
		final int hierCount = location.getHierarchyCount();
		if(hierarchies == null || hierarchies.size() - 1 != hierCount) {
			throw new IxdaRoRuntimeException("The hierarchies parameters must be of same size than the range location.");
		}
		if (levelsToExpand != null && levelsToExpand.length < hierCount) {
			throw new IxdaRoRuntimeException("The expand array must be at least of length {0} to be properly processed.", hierCount);
		}
		if(!location.isRange()) {
			return location;
		}
		final  ILocationPattern locationPattern;
		if (levelsToExpand != null) {
			final boolean[][] pattern = new boolean[levelsToExpand.length][];
			for (int i = 0; i < hierCount; i++) {
				int levelDepth = location.getLevelDepth(i);
				if (levelDepth > 0) {
					boolean[] expandTheseLevels = levelsToExpand[i];
					// Rows are sized to the smaller of the requested flags and the path depth.
					// Hierarchies with an empty path keep a null row. Only selected levels that
					// hold a null or a collection are marked.
					pattern[i] = (expandTheseLevels == null ? new boolean[levelDepth] : new boolean[Math.min(expandTheseLevels.length, levelDepth)]);
					for (int j = 0; j < levelDepth; j++) {
						if (expandTheseLevels != null) {
							if (expandTheseLevels.length < j) {
								break;
							}
							if (!(expandTheseLevels.length > j && expandTheseLevels[j])) {
								continue;
							}
						}
						final Object coord = location.getCoordinate(i, j);
						if (coord == null || coord instanceof Collection<?>) {
							pattern[i][j] = true;
						}
					}
				}
			}
			locationPattern = location.createPattern(pattern);
		} else {
			locationPattern = location.createRangeCoordPattern();
		}
		
		final int numPatterns = locationPattern.getPatternCount();
		if (numPatterns == 0) {
			return location;
		}
		
		// holds coordinates for each pattern
		List<Set<Object>> coordinatesHolder = new ArrayList<>();
		for (int i=0; i<numPatterns; i++) {
			coordinatesHolder.add(new HashSet<>());
		}
		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = groupPatternIdxPerHierarchyIdx(locationPattern);
		if (patternIdxPerHierIdx.isEmpty()) {
			return location;
		}
		// Allow checking interruption once every now and then
		int interruptCheckCount = 0;
		for (final IHierarchy hierarchy : hierarchies) {
			final int hierarchyIndex = hierarchy != null ? hierarchy.getOrdinal() - 1 : -1;
			final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);
			if(null != patternIdxList) {
				final Object[] path = createPath(patternIdxList, locationPattern, hierarchyIndex);
				assert hierarchy != null;
				List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);
				// A failed discovery gives null here, whereas expand gives an empty set in the
				// same case.
				if(axisMembers == null || axisMembers.isEmpty()) {
					// The discovery did fail
					return null;
				}
				for(final IAxisMember member : axisMembers) {
					// The test (++count & 127) == 127 holds at counts 127, 255, 383 and so on, so
					// interruption is checked once every 128 members.
					if ((++interruptCheckCount & 0b1111111) == 0b1111111) {
						/**
						 * We can expect this to be a heavy operation if the query is too heavy and the retrieveMember computation is not interruptible
						 * or looking up the existing members space is so tremendous that it takes a long time to check.
						 */
						InterruptionUtil.checkInterruption();
					}
					IAxisMember current = member;
					for(int j = patternIdxList.size() - 1; j >= 0; j--) {
						final int patternIdx = patternIdxList.getQuick(j);
						final int patternLevel = locationPattern.getLevel(patternIdx);
						while(current.getDepth() > patternLevel) {
							current = current.getParent();
						}
						// Each pattern coordinate collects the distinct discriminators seen at its
						// level. The sets are independent per level, so the result expresses one
						// set per level, not the member combinations that produced them.
						coordinatesHolder.get(patternIdx).add(current.getDiscriminator());
					}
				}
			}
		}
		// toArray yields one set per pattern index, in pattern order, which is the argument order
		// generate expects.
		return locationPattern.generate(coordinatesHolder.toArray());
	}
	
	/**
	 * Expands the input location imagining what the location should look like when querying a dynamic aggregates provider.
	 * {@link ILocation} coordinates that contains ranges are replaced by their {@link Collection<Object>} values.
	 * This expanded location is therefore equal to the joining point location that should be specified in an
	 * aggregates query. This method most likely uses ActivePivot as a Discovery framework of the location.
	 *
	 * @throws IxdaRoRuntimeException if the size of <code>hierarchies</code> does not match the location,
	 *                       or if <code>levelsToExpand</code> is too short.
	 *
	 * @param hierarchies the ActivePivot hierarchies required to discover range locations.
	 * @param location the range location we want to expand
	 * @param levelsToExpand a bit vector indicating which ILocation levels need to be expanded.
	 * <br> If the array is null, we basically expand everything.
	 * @return If the given location is not a range location, it is returned as a single value set.
	 * Otherwise, the list of ILocation that replace the range locations of the given location by their expanded values.
	 */
	public static Set<ILocation> expand(List<? extends IHierarchy> hierarchies, ILocation location, boolean[][] levelsToExpand) {
		if(location == null) {
			return null;
		}

		final int hierCount = location.getHierarchyCount();
		// The hierarchies list has one entry more than the location has hierarchies. Location
		// hierarchy index h is served by the hierarchy of ordinal h + 1.
		if(hierarchies == null || hierarchies.size() - 1 != hierCount) {
			throw new IxdaRoRuntimeException("The hierarchies parameters must be of same size than the range location.");
		}
		if (levelsToExpand != null && levelsToExpand.length < hierCount) {
			throw new IxdaRoRuntimeException("The expand array must be at least of length {0} to be properly processed.", hierCount);
		}

		// A point location comes back as an immutable singleton set.
		if(!location.isRange()) {
			return Collections.<ILocation> singleton(location);
		}
		
		Set<ILocation> expandedLocations = new LocationSet();
		
		final boolean[][] pattern;
		if (levelsToExpand != null) {
			// Rows are sized to the smaller of the requested flags and the path depth. Hierarchies
			// with an empty path keep a null row. Only selected levels that hold a null or a
			// collection become pattern coordinates.
			pattern = new boolean[levelsToExpand.length][];
			for (int i = 0; i < hierCount; i++) {
				int levelDepth = location.getLevelDepth(i);
				if (levelDepth > 0) {
					boolean[] expandTheseLevels = levelsToExpand[i];
					pattern[i] = (expandTheseLevels == null ? new boolean[levelDepth] : new boolean[Math.min(expandTheseLevels.length, levelDepth)]);
					for (int j = 0; j < levelDepth; j++) {
						if (expandTheseLevels != null) {
							if (expandTheseLevels.length < j) {
								break;
							}
							if (!(expandTheseLevels.length > j && expandTheseLevels[j])) {
								continue;
							}
						}
						final Object coord = location.getCoordinate(i, j);
						if (coord == null || coord instanceof Collection<?>) {
							pattern[i][j] = true;
						}
					}
				}
			}
		}else {
			pattern = null;
		}
		final  ILocationPattern locationPattern = pattern != null ? location.createPattern(pattern) : location.createRangeCoordPattern();
	

		// With no pattern coordinate selected, the location itself is the only expansion.
		if(locationPattern.getPatternCount() == 0) {
			return Collections.<ILocation> singleton(location);
		}
		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = groupPatternIdxPerHierarchyIdx(locationPattern);
		
		long interruptCheckCount = 0;
		ArrayList<Object[]> coordinates = new ArrayList<>();
		int missingPatterns = locationPattern.getPatternCount();
		if(patternIdxPerHierIdx.isEmpty()) {
			return expandedLocations;
		}
		
		for(final IHierarchy hierarchy : hierarchies) {
			final int hierarchyIndex = hierarchy != null ? hierarchy.getOrdinal() - 1 : -1;
			final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);
			if(null != patternIdxList) {
				missingPatterns -= patternIdxList.size();
				// lastPass becomes true once every pattern coordinate has been served. The
				// combinations are then turned into locations directly instead of being stored,
				// and the loop over hierarchies stops after this one.
				final boolean lastPass = missingPatterns <= 0;
				final Object[] path = createPath(patternIdxList, locationPattern, hierarchyIndex);
				assert hierarchy != null;
				List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);
				
				if(axisMembers == null || axisMembers.isEmpty()) {
					//No members have matched at this hierarchy, so the result is necessarily empty.
					return Collections.emptySet();
				}
				
				boolean first = true;
				
				//We will only fill the coordinates that are of use. Useless at the top level though !
				final int coordinatesChunkLimit = coordinates.size();
				
				for(final IAxisMember axisMember : axisMembers) {
					// The counter is incremented after the test, so interruption is checked on the
					// very first member and then every hundredth one.
					if ((interruptCheckCount++ % 100) == 0) {
						// Avoid verifying this at every single loop for performance issues
						InterruptionUtil.checkInterruption();
					}
					Object[] wildCardSolvingDiscriminators = new Object[patternIdxList.size()];
					IAxisMember current = axisMember;
					// This walks from the deepest pattern level of the hierarchy up to the
					// shallowest. current only ever moves to its parent, so the pattern indices of
					// a hierarchy must come in increasing level order.
					for(int j = patternIdxList.size() - 1; j >= 0; j--) {
						// from bottom to top from path list
						final int patternIdx = patternIdxList.getQuick(j);
						final int patternLevel = locationPattern.getLevel(patternIdx);
						while(current.getDepth() > patternLevel) {
							current = current.getParent();
						}
						wildCardSolvingDiscriminators[j] = current.getDiscriminator();
					}
					
					// The coordinates list builds the cross product one hierarchy at a time. Each
					// entry is one partial combination, indexed by pattern index. On the first
					// hierarchy that has patterns the list is empty, so each member starts a
					// combination of its own.
					if(coordinatesChunkLimit == 0) {
						final Object[] init = new Object[locationPattern.getPatternCount()];
						for (int j = 0; j < patternIdxList.size(); j++) {
							init[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
						}
						if(lastPass) {
							expandedLocations.add(locationPattern.generate(init));
						} else {
							coordinates.add(init);
						}
					} else if(first) {
						for(final Object[] init : coordinates) {
							for (int j = 0; j < patternIdxList.size(); j++) {
								init[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
							}
							if(lastPass) {
								expandedLocations.add(locationPattern.generate(init));
							}
						}
					} else {
						for(int i = 0; i < coordinatesChunkLimit; i++) {
							final Object[] cloned = coordinates.get(i).clone();
							for (int j = 0; j < patternIdxList.size(); j++) {
							cloned[patternIdxList.getQuick(j)] = wildCardSolvingDiscriminators[j];
							}
							if(lastPass) {
								expandedLocations.add(locationPattern.generate(cloned));
							} else {
								coordinates.add(cloned);
							}
						}
					}
					first = false;
				}
				if(lastPass) {
					break;
				}
			}
		}
		return expandedLocations;
	}

	/**
	 * @param givenLoc An {@link ILocation}
	 * @return true if the location has at least one wildcard in it, else return false
	 */
	public static boolean hasWildcard(ILocation givenLoc) {
		// Only null coordinates count here. A location whose ranges are all collections has no
		// wildcard.
		if (!givenLoc.isRange()) {
			return false;
		}
		for (int i = 0; i < givenLoc.getHierarchyCount(); i++) {
			for (int j = 0; j < givenLoc.getLevelDepth(i); j++) {
				if (givenLoc.getCoordinate(i, j) == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a location has a null path (the hierarchy path is detected as empty for at least one hierarchy of the given location)
	 *
	 * @param location The location to check.
	 * @return true if the location is considered as having a null path, false otherwise.
	 */
	public static boolean hasNullPath(ILocation location) {
		final int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; h++) {
			// An empty path on any hierarchy is enough.
			if (location.getLevelDepth(h) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tells whether a given member is a range coordinate (i.e. <code>null</code> or a collection).
	 * @param member the member to check
	 * @return whether the given member is a range coordinate
	 */
	public static boolean isRangeMember(Object member) {
		return member == null || member instanceof Collection;
	}

	/**
	 * Possibilities for the results of {@link #hasAnalysisLevelCoordinates(ILocation, IHierarchicalMapping)}.
	 *
	 */
	public enum HasAnalysisLevelCoordinatesResult {
		/** No analysis level coordinate was found. */
		NO,
		/** Analysis level coordinate were found only at the top level of their hierarchy. */
		TOP_LEVEL,
		/** Analysis level coordinate were found at least one level below the top level of their hierarchy. */
		DEEP
	}

	/**
	 * Determines whether the given {@link ILocation coordinates} has some analysis level coordinates and how deep they are if they {@link IHierarchyInfo}
	 *
	 * @param location The coordinates to analyze
	 * @param mapping The mapping used to determine what are non analysis levels
	 * @return Whether the given {@link ILocation coordinates} has some analysis level coordinates and how deep they are if they {@link IHierarchyInfo}
	 */
	public static HasAnalysisLevelCoordinatesResult hasAnalysisLevelCoordinates(ILocation location, IHierarchicalMapping mapping) {
		HasAnalysisLevelCoordinatesResult result = HasAnalysisLevelCoordinatesResult.NO;
		// Mapping coordinates from getStandardCoordinateCount() on are analysis levels, and they
		// are scanned backwards.
		for(int c = mapping.getCoordinateCount() - 1; c >= mapping.getStandardCoordinateCount(); --c) {
			final int h = mapping.getHierarchyIndex(c) - 1;
			final int l = mapping.getLevelIndex(c);

			// A depth greater than l means the location expresses this level.
			if(location.getLevelDepth(h) > l) {
				// The location has a coordinate on the currently looked at analysis level
				if(l != 0) {
					// The coordinate is not at the top level of the hierarchy
					return HasAnalysisLevelCoordinatesResult.DEEP;
				}

				// We found an analysis coordinate at the top level of a hierarchy
				// Still continue until we make sure we do not find another analysis coordinate deeper in another hierarchy
				result = HasAnalysisLevelCoordinatesResult.TOP_LEVEL;
			}
		}
		return result;
	}
	
	/**
	 * Returns the list of non standard hierarchies present in a location. 
	 * For each such hierarchy, the possible values are {@link HasAnalysisLevelCoordinatesResult#DEEP}, 
	 * if there are both standard and non standard coordinates on a one hierarchy,
	 * and {@link HasAnalysisLevelCoordinatesResult#TOP_LEVEL} otherwise.
	 * 
	 * @param location
	 * 					a location
	 * @param mapping
	 * 					the location mapping
	 * @return
	 * 					for each hierarchy id in the cube, the kind of location expression in the non standard hierarchies
	 */
	public static TIntObjectMap<HasAnalysisLevelCoordinatesResult> collectExpressedAnalysisHierarchies(ILocation location, IHierarchicalMapping mapping) {
		return collectExpressedAnalysisHierarchies(location, null, mapping);
	}

	/**
	 * Returns the list of non standard hierarchies present in a location and the hierarchies restricted by a subPerimeter.
	 * For each such hierarchy, the possible values are {@link HasAnalysisLevelCoordinatesResult#DEEP},
	 * if there are both standard and non standard coordinates on a one hierarchy,
	 * and {@link HasAnalysisLevelCoordinatesResult#TOP_LEVEL} otherwise.
	 *
	 * @param location
	 * 					the location to examine
	 * @param subCube
	 * 					restrictions on subcube if cube operation
	 * @param mapping
	 * 					the location mapping
	 * @return for each hierarchy index in the cube, the kind of location expression in the non standard hierarchies
	 */
	public static TIntObjectMap<HasAnalysisLevelCoordinatesResult> collectExpressedAnalysisHierarchies(ILocation location, ISubCubeProperties subCube, IHierarchicalMapping mapping) {
		final TIntObjectMap<HasAnalysisLevelCoordinatesResult> definedHierarchies = new TIntObjectHashMap<>();
		for(int c = mapping.getCoordinateCount() - 1; c >= mapping.getStandardCoordinateCount(); --c) {
			final int h = mapping.getHierarchyIndex(c); // by construction this is positive
			final int l = mapping.getLevelIndex(c);

			// locationDepth is the index of the deepest expressed level, or -1 for an empty path.
			// The subcube's restricted depth, which is -1 without a subcube, can reach further.
			final int locationDepth = location.getLevelDepth(h - 1) - 1;
			final int subcubeDepth;
			if (subCube != null) {
				IHierarchyInfo hierarchy = mapping.getHierarchy(h);
				subcubeDepth = subCube.isHierarchyRestricted(hierarchy.getDimensionInfo().getName(), hierarchy.getName());
			}
			else
				subcubeDepth = -1;

			final int maxDepth = Math.max(locationDepth, subcubeDepth);
			if(maxDepth >= l) {
				// The location has a coordinate on the currently looked at analysis level
				final HasAnalysisLevelCoordinatesResult value = l == 0
						? HasAnalysisLevelCoordinatesResult.TOP_LEVEL
						: HasAnalysisLevelCoordinatesResult.DEEP;
				// The map is keyed by hierarchy ordinal, not by 0-based index.
				final HasAnalysisLevelCoordinatesResult previous = definedHierarchies.put(h, value);
				// This relies on the declaration order NO, TOP_LEVEL, DEEP: a stored DEEP is put
				// back if a TOP_LEVEL comes later.
				if(previous != null && previous.compareTo(value) > 0) {
					// Make sure to keep the deep value even if we encounter a shallow after
					definedHierarchies.put(h, previous);
				}
			} // else the location doesn't has any coordinate on the currently looked at analysis level
		}
		return definedHierarchies;
	}

	/**
	 * Replaces the range coordinates of the requested levels by the discriminators of the members they match:
	 * a single discriminator if one member matches, a set of discriminators otherwise (empty if none matches).
	 * @param hierarchies The list of {@link IHierarchy} to find the matching paths.
	 * @param location A range location we want to resolve.
	 * @param levelsToResolve a bit vector indicating which ILocation levels need to be resolved.
	 *        <br> If the array is null, we basically try to resolve everything we see.
	 * @return The resolved location, or null if the parameters are inconsistent with the location
	 */
	public static ILocation resolveRanges(List<? extends IHierarchy> hierarchies, ILocation location, boolean[][] levelsToResolve) {
		if(location == null) {
			return null;
		}
		
		final int hierCount = location.getHierarchyCount();
		if(hierarchies == null || hierarchies.size() - 1 != hierCount) {
			// Inconsistent parameters are logged and give null here, where expand and
			// expandToRange throw instead.
			logger.log(Level.SEVERE, "The hierarchies parameters must be of same size than the range location.");
			return null;
		}
		if (levelsToResolve != null && levelsToResolve.length < hierCount) {
			logger.log(Level.SEVERE, "The expand array must be at least of length {0} to be properly processed.", 
					Integer.valueOf(hierCount));
			return null;		
		}
		
		if(!location.isRange()) {
			return location;
		}

		Object[][] copyArrayLocation = null;
		for (int i = 0; i < hierCount; ++i) {
			int lDepth = location.getLevelDepth(i);
			if (lDepth >= 0) {
				final IHierarchy hierarchy = hierarchies.get(i + 1);
				boolean[]/*could be null*/ expandsTheseLevels = levelsToResolve == null ? null : levelsToResolve[i];
				for (int j = 0; j < lDepth; ++j) {
					// A null value on a given level expresses the interval of all the members of that level
					if (expandsTheseLevels != null) {
						if (expandsTheseLevels.length < j) {
							break;
						}
						if (!(expandsTheseLevels.length > j && expandsTheseLevels[j])) {
							continue;
						}
					}
					// The copy is made as soon as one level is selected, even a point one. On a
					// range location a new Location is therefore returned whenever any level is
					// selected.
					if(copyArrayLocation == null) {
						copyArrayLocation = location.arrayCopy();
					}
					// A null hierarchy entry leaves the coordinate as it was in the copy.
					if(hierarchy != null) {
						// Levels are resolved left to right on the copy, and resolveRange reads
						// its path prefix from that same copy. A level is therefore looked up
						// under the already resolved coordinates of the levels above it.
						copyArrayLocation[i][j] = resolveRange(copyArrayLocation, hierarchy, i, j);
					}
				}
			}
		}
		
		if(copyArrayLocation != null) {
			return new Location(copyArrayLocation);
		}
		else {
			return location;
		}
	}

	/** Resolved one range of the given arrayLocation. */
	protected static Object resolveRange(Object[][] arrayLocation, IHierarchy hierarchy, int i, int j) {
		// Retrieve the members at a remote level
		Object[] path = new Object[j+1];
		// The prefix includes level j itself, so the lookup returns the members at level j that
		// match the path. For example, path [a, null, x] with j = 1 is looked up as [a, null].
		System.arraycopy(arrayLocation[i], 0, path, 0, j+1);
		List<? extends IAxisMember> retrievedMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);
		
		// No match gives an empty set, not null. One match gives its plain discriminator, and
		// several give a set.
		if(retrievedMembers.isEmpty()) {
			return Collections.emptySet();
		}
		else if(retrievedMembers.size() == 1) {
			return retrievedMembers.get(0).getDiscriminator();
		}
		else {
			Collection<Object> range = new HashSet<>();
			for(IAxisMember retrievedMember : retrievedMembers) {
				range.add(retrievedMember.getDiscriminator());
			}
			return range;
		}    	
	}

	/**
	 * Gets the depth of {@code hierInfo} in {@code location}.
	 * @param location the location that may hold the hierarchy at some depth
	 * @param hierInfo the hierarchy whose depth is needed
	 * @return the depth of {@code hierInfo} in {@code location}
	 */
	public static int getDepth(ILocation location, IHierarchyInfo hierInfo) {
		return location.getLevelDepth(hierInfo.getOrdinal() - 1);
	}

	/**
	 * Tells whether {@code location} is below or at the specified level of its hierarchy.
	 * @param location the location to check for the level depth
	 * @param lvlInfo the info identifying the level we check if it is below or at in {@code location}
	 * @return whether {@code location} is below or at the level
	 */
	public static boolean isAtOrBelowLevel(ILocation location, ILevelInfo lvlInfo) {
		// Level ordinal 2 needs a depth of at least 3.
		return getDepth(location, lvlInfo.getHierarchyInfo()) > lvlInfo.getOrdinal();
	}

	/**
	 * Tells whether {@code location} is above the specified level of its hierarchy.
	 * @param location the location to check for the level depth
	 * @param lvlInfo the info identifying the level we check if it is above in {@code location}
	 * @return whether {@code location} is above the level
	 */
	public static boolean isAboveLevel(ILocation location, ILevelInfo lvlInfo) {
		// This is the exact complement of isAtOrBelowLevel: level ordinal 2 is above when the
		// depth is 2 or less.
		return getDepth(location, lvlInfo.getHierarchyInfo()) <= lvlInfo.getOrdinal();
	}

	/**
	 * Tells whether {@code location} is exactly at the specified level of its hierarchy.
	 * @param location the location to check for the level depth
	 * @param lvlInfo the info identifying the level we check if it is exactly at level in {@code location}
	 * @return whether {@code location} is exactly at the level
	 */
	public static boolean isAtLevel(ILocation location, ILevelInfo lvlInfo) {
		// Level ordinal 2 needs a depth of exactly 3.
		return getDepth(location, lvlInfo.getHierarchyInfo()) == lvlInfo.getOrdinal() + 1;
	}

	/**
	 * Gets the coordinate (of {@code location}) associated with the info of the given level.
	 * @param location the location whose coordinate we want
	 * @param lvlInfo the info for the particular level we want the coordinate of in {@code location}
	 * @return the coordinate of {@code location} for the given level
	 * @throws IxdaRoRuntimeException if the location is not deep enough to hold the level
	 */
	public static Object getCoordinate(ILocation location, ILevelInfo lvlInfo) throws IxdaRoRuntimeException {
		// The path must reach the level. A shallower path throws rather than giving null.
		if(isAtOrBelowLevel(location, lvlInfo)) {
			return location.getCoordinate(lvlInfo.getHierarchyInfo().getOrdinal() - 1, lvlInfo.getOrdinal());
		} else {
			throw new IxdaRoRuntimeException("Cannot get coordinate of location at level " + lvlInfo.getOrdinal() + " of hierarchy "
					+ (lvlInfo.getHierarchyInfo().getOrdinal() - 1) + " because the depth for this hierarchy is " + getDepth(location, lvlInfo.getHierarchyInfo()));
		}
	}

	/**
	 * At the contrary of the {@link SubLocation} constructor this method does not test the validity of the path (Done for performance purpose).
	 * @param loc The loc to create the SubLocation from.
	 * @param hierInfo The infos for the hierarchy to change.
	 * @param path The new path to use for the hierarchy in the modified location.
	 * @return the ModifiedLocation.
	 */
	public static ILocation createModifiedLocation(ILocation loc, IHierarchyInfo hierInfo, Object[] path) {
		return new ModifiedLocation(loc, hierInfo.getOrdinal() - 1, path);
	}

	/**
	 * At the contrary of the  constructor this method does not test the validity of the path (Done for performance purpose).
	 * @param loc The loc to create the ModifiedLocation from.
	 * @param modifiedHierarchiesInfo The infos for the hierarchies to change.
	 * @param modifiedCoordinates The new coordinates to use for the hierarchies in the modified location.
	 * @return the ModifiedLocation.
	 */
	public static ILocation createModifiedLocation(ILocation loc, List<IHierarchyInfo> modifiedHierarchiesInfo, Object[][] modifiedCoordinates) {
		if (modifiedHierarchiesInfo == null) {
			throw new NullPointerException("modifiedHierarchiesInfo cannot be null.");
		}
		final int size = modifiedHierarchiesInfo.size();

		final int[] modifiedHierarchiesIdx = new int[size];

		int i = 0;
		for (IHierarchyInfo hierInfo : modifiedHierarchiesInfo) {
			modifiedHierarchiesIdx[i++] = hierInfo.getOrdinal() - 1;
		}
		return new ModifiedLocation(loc, modifiedHierarchiesIdx, modifiedCoordinates);
	}

	/**
	 * Extends the given location so that it reaches the given levels.
	 * For this :
	 * <ul>
	 *     <li>check the hierarchy and level ordinals from infos.</li>
	 *     <li>take the deepest level among those on duplicate hierarchies.</li>
	 *     <li>apply it via {@link #createRangelocation(ILocation, Map)}.</li>
	 * </ul>
	 *
	 * @param hierarchies the ordered list of the cube's {@link IHierarchy}s
	 * @param hierInfos the list of hierarchies to extend (one per level to reach)
	 * @param levelInfos the levels to reach (one per hierarchy to extend), an element can be null to use the current deepest level of the hierarchy
	 * @param originalLocation the location to extend
	 * @return if no hierarchy path needed to be extended, {@code originalLocation}; otherwise an extended copy
	 */
	public static ILocation createRangeLocation(List<? extends IHierarchy> hierarchies, List<IHierarchyInfo> hierInfos, List<ILevelInfo> levelInfos, ILocation originalLocation) {
		if (hierInfos.size() != levelInfos.size()) {
			throw new IllegalArgumentException("Hierarchy and level infos must be aligned.");
		}

		final int num = levelInfos.size();

		final Map<Integer, Integer> hierToDeepestLevelOrdinal = new HashMap<>();
		for (int i = 0; i < num; i++) {
			final IHierarchyInfo hierInfo = hierInfos.get(i);
			if (hierInfo == null) {
				throw new IllegalArgumentException("Illegal hierarchy to expand on: null");
			}

			final int hierarchyOrdinal = hierInfo.getOrdinal();
			// Ordinals run from 1 to the location's hierarchy count.
			if (hierarchyOrdinal <= 0 || hierarchyOrdinal > originalLocation.getHierarchyCount()) {
				throw new IllegalArgumentException("Illegal hierarchy ordinal: " + hierarchyOrdinal + " for location " + originalLocation);
			}

			// null level info defaults to the last level.
			final int levelOrdinal = levelInfos.get(i) != null ? levelInfos.get(i).getOrdinal() : originalLocation.getLevelDepth(hierarchyOrdinal - 1) - 1;
			// The hierarchies list is indexed by ordinal.
			if (levelOrdinal > hierarchies.get(hierarchyOrdinal).getLevels().size()) {
				throw new IllegalArgumentException("Illegal level ordinal " + levelOrdinal + " for location " + originalLocation);
			}
			// take the deepest level ordinal for duplicate hierarchies
			hierToDeepestLevelOrdinal.compute(hierarchyOrdinal,
					(k, v) -> v != null && v >= levelOrdinal ? v : levelOrdinal);
		}

		return createRangelocation(originalLocation, hierToDeepestLevelOrdinal);
	}

	/**
	 * Version of {@link #createRangeLocation(List, List, List, ILocation)} with
	 * a more straightforward approach.
	 */
	public static ILocation createRangeLocation(List<? extends ILevelInfo> levelInfos, ILocation originalLocation) {
		final Map<Integer, Integer> hierToDeepestLevelOrdinal = new HashMap<>();

		for (ILevelInfo levelInfo : levelInfos) {
			if (levelInfo == null) {
				throw new IllegalArgumentException("Illegal level info: null");
			}
			if (levelInfo.getHierarchyInfo() == null) {
				throw new IllegalArgumentException("Illegal hierarchy info: null");
			}
			final int hierOrdinal = levelInfo.getHierarchyInfo().getOrdinal();
			final int levelOrdinal = levelInfo.getOrdinal();
			// Duplicate hierarchies keep their deepest level ordinal.
			hierToDeepestLevelOrdinal.compute(hierOrdinal, (k, v) -> v != null && v >= levelOrdinal ? v : levelOrdinal);
		}

		return createRangelocation(originalLocation, hierToDeepestLevelOrdinal);
	}

	/**
	 * Extends the paths of {@code originalLocation} so that they reach the requested levels,
	 * with no reference to the cube's hierarchies. Added coordinates are wildcards.
	 * @param originalLocation the location to extend
	 * @param hierToLevelDepth for each hierarchy ordinal, the ordinal of the deepest level to reach
	 * @return {@code originalLocation} if no path needed to be extended, an extended copy otherwise
	 */
	public static ILocation createRangelocation(ILocation originalLocation, Map<Integer, Integer> hierToLevelDepth) {
		Object[][] arrayLocation = null;

		for (Map.Entry<Integer, Integer> ordinals : hierToLevelDepth.entrySet()) {
			final int hierarchyOrdinal = ordinals.getKey();
			final int deepestLevelOrdinal = ordinals.getValue();
			final int partialLocationLength = originalLocation.getLevelDepth(hierarchyOrdinal - 1);
			// Values are level ordinals, so a path of depth d reaches ordinals up to d - 1. It is
			// extended only when the ordinal is d or more, and never shortened. Example: depth 2
			// with ordinal 3 gives a path of 4, with levels 2 and 3 null.
			if (deepestLevelOrdinal < partialLocationLength) {
				// The path is already deep enough on this hierarchy
				continue;
			}
			if (arrayLocation == null) {
				arrayLocation = originalLocation.arrayCopy();
			}
			// make sure the array reached the particular depth
			arrayLocation[hierarchyOrdinal - 1] = (arrayLocation[hierarchyOrdinal - 1] == null
					? new Object[deepestLevelOrdinal + 1]
					: Arrays.copyOf(arrayLocation[hierarchyOrdinal - 1], deepestLevelOrdinal + 1));
		}

		return arrayLocation == null ? originalLocation : new Location(arrayLocation);
	}

	/**
	 * Group locationPattern indices per hierarchy index. Each entry contains the list of
	 * location pattern indices associated to the hierarchy index.
	 * @param locationPattern A location pattern to group.
	 * @return A map that contains entries <hierarchyIndex, LocationPatternIndex[]>
	 */
	protected static TIntObjectHashMap<TIntArrayList> groupPatternIdxPerHierarchyIdx(ILocationPattern locationPattern){
		final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = new TIntObjectHashMap<>();
		// Keys are 0-based hierarchy indexes. Each list holds pattern indexes in increasing order.
		for(int i = 0; i < locationPattern.getPatternCount(); i++) {
			int d = locationPattern.getHierarchy(i);
			TIntArrayList patternIdxList = patternIdxPerHierIdx.get(d);
			if (patternIdxList == null) {
				patternIdxList = new TIntArrayList();
				patternIdxPerHierIdx.put(d, patternIdxList);
			}
			patternIdxList.add(i);
		}
		return patternIdxPerHierIdx;
	}

	protected static Object[] createPath(TIntArrayList patternIdxList, ILocationPattern locationPattern, int hierarchyIndex) {
		// The last list entry is taken as the deepest pattern level of the hierarchy. Entries
		// follow pattern index order.
		final int lastPatternIdx = patternIdxList.getQuick(patternIdxList.size() - 1);
		final int lastPatternLevel = locationPattern.getLevel(lastPatternIdx);
		// We search for the last coordinate, stopping on non ranged or pattern level
		int indexOfLastNonRangeOrPatternLevel = locationPattern.getReference().getLevelDepth(hierarchyIndex) - 1;
		// Trailing range coordinates below the deepest pattern level are dropped, but the path is
		// kept down to the deepest point coordinate so that retrieval stays restricted by it.
		// Example: reference path [a, null, b, null, null] with deepest pattern level 1 gives [a,
		// null, b]. Path [a, null, null] with pattern level 1 gives [a, null].
		while(indexOfLastNonRangeOrPatternLevel > lastPatternLevel) {
			Object discriminator = locationPattern.getReference().getCoordinate(hierarchyIndex, indexOfLastNonRangeOrPatternLevel);
			if(discriminator == null || discriminator instanceof Collection<?>) {
				indexOfLastNonRangeOrPatternLevel--;
			} else break;
		}
		// we initiate the path up to the non ranged level
		final Object[] path = new Object[indexOfLastNonRangeOrPatternLevel + 1];
		for(int i = 0; i <= indexOfLastNonRangeOrPatternLevel; i++) {
			path[i] = locationPattern.getReference().getCoordinate(hierarchyIndex, i);
		}
		return path;
	}

	/**
	 * Returns a {@link String} representation of a location.
	 * @param location The location.
	 * @param mapping Hierarchical mapping instance.
	 * @return The location {@link String} representation.
	 */
	public static String printLocation(ILocation location, IHierarchicalMapping mapping) {
		return printLocation(new StringBuilder(), location, mapping).toString(); 
	}

	/**
	 * Appends a {@link String} representation of a location to a {@link StringBuilder}.
	 * @param sb The {@link StringBuilder} to use as location {@link String} representation destination.
	 * @param location The location.
	 * @param mapping Hierarchical mapping instance.
	 * @return sb with the representation of the location appended to the StringBuilder.
	 */
	public static StringBuilder printLocation(StringBuilder sb, ILocation location, IHierarchicalMapping mapping) {
		// startLen shows whether anything was appended, even when sb already held text.
		final int startLen = sb.length();
		final int numHierarchies = location.getHierarchyCount();
		for(int h = 0; h < numHierarchies; ++h) {
			final int depth = location.getLevelDepth(h);
			if (depth == 0) {
				continue;
			}
			int startLevel = 0;
			final IHierarchyInfo hierInfo = mapping.getHierarchy(h + 1);
			// The All level is not printed, and a hierarchy expressed only at All is skipped.
			if(mapping.hierarchyHasAll(h + 1)) {
				startLevel = 1;
			}
			if(startLevel < depth) {
				// Each hierarchy prints as name@dimension:levels=values, with backslash separators
				// and "[*]" for a wildcard. Example: H@D:L1\L2=x\[*].
				sb.append(hierInfo.getName()).append('@').append(hierInfo.getDimensionInfo().getName()).append(':');
				for(int l = startLevel; l < depth; ++l) {
					final ILevelInfo lvl = mapping.getLevelInfo(mapping.getCoordinate(h+1, l));
					sb.append(lvl.getName());
					if(l != depth - 1) {
						sb.append('\\');
					}
				}
				sb.append('=');
				for(int l = startLevel; l < depth; ++l) {
					Object coord = location.getCoordinate(h, l);
					sb.append(coord == null ? "[*]" : coord.toString());
					if(l != depth - 1) {
						sb.append('\\');
					}
				}
				sb.append(',');
			}
		}
		final int length = sb.length();
		// The trailing comma is removed. If no hierarchy was printed, the text is GRAND TOTAL.
		if(length > startLen) {
			//remove last comma
			sb.setLength(length - 1);
		} else {
			sb.append("GRAND TOTAL");
		}
		return sb;
	}

	/**
	 * Takes two locations as inputs and returns whether the first location is a prefix of the second.
	 * Both locations must have the same number of hierarchies, and on each hierarchy the path of the
	 * first location must be a prefix of the path of the second location.
	 *
	 * @param parentLocation a location
	 * @param childLocation another location
	 * @return whether {@code childLocation} is a child of {@code parentLocation}.
	 */
	public static boolean isSubLocation(ILocation parentLocation, ILocation childLocation) {
		final int hierarchyCount = parentLocation.getHierarchyCount();
		if (hierarchyCount != childLocation.getHierarchyCount())
			return false;

		for (int hierarchyIndex = 0; hierarchyIndex < hierarchyCount; hierarchyIndex++) {
			//check if every hierarchy of location1 is in location2
			int levelDepth1 = parentLocation.getLevelDepth(hierarchyIndex);
			if (childLocation.getLevelDepth(hierarchyIndex) < levelDepth1)
				return false;

			for (int levelIndex = 0; levelIndex < levelDepth1; levelIndex++) {
				// A null coordinate matches null, so equal locations are sublocations of each
				// other.
				if (!Objects.equals(parentLocation.getCoordinate(hierarchyIndex, levelIndex), childLocation.getCoordinate(hierarchyIndex, levelIndex))) {
					return false;
				}
			}
		}
		return true;
	}	

	/**
	 * Custom expander that uses the wildcards located in the locationPattern given in the constructor
	 * in order to build a list of wildcard removed {@link ILocation}s along the call of the {@link #next()} method.
	 */
	public static class Expander implements Iterator<ILocation> {

		/** This is switched to true when all possible locations have been created in the list. */
		protected boolean finishedLocGeneration = false;

		/** Holds the next {@link ILocation} to be returned by the next call of {@link #next()}. */
		protected ILocation generatedLocation = null;

		/** True if an additional {@link ILocation} a filled in the iterator. */
		protected boolean generatedLocationExists = false;

		/** {@link ILocationPattern} used for {@link ILocation} creation. */
		protected ILocationPattern locationPattern = null;

		/** A list of list of {@link Object} paths that represent discriminator paths on hierarchies. */
		protected List<List<Object[]>> coordinatesPerHier = null;

		/** Each element of the array indicates the current iteration on each hierarchy. */
		protected int[] currPos = null;

		/** Each element of the array indicates the iteration number limit for each hierarchy. */
		protected int[] maxPos = null;

		/** Hold to Size of the concatenation of all possible paths on all hierarchies. */
		protected int combinedCoordinatesSize = 0;
		
		/**
		 * Builds an iterator over a location combinations on hierarchies.<br>
		 * All wildcard levels are replaced by a path on the givenHierarchies.<br>
		 * Each location is generated by the given locationPattern.
		 * @param givenHierarchies The {@link IHierarchy} to use to generate the locations.
		 * @param givenLocationPattern A location pattern with some wildcard where we want to expand.
		 */
		public Expander(List<? extends IHierarchy> givenHierarchies, ILocationPattern givenLocationPattern) {

			// Initializing control flags
			this.finishedLocGeneration = false;
			this.generatedLocation = null;
			this.generatedLocationExists = false;

			// Saving locationPattern
			this.locationPattern = givenLocationPattern;
			
			// If no pattern was found there is no expansion to do
			if(givenLocationPattern.getPatternCount() == 0) {
				// With no pattern coordinate, the reference location is yielded once.
				this.generatedLocation = givenLocationPattern.getReference();
				this.generatedLocationExists = true;
				this.finishedLocGeneration = true;
				return;
			}

			final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = groupPatternIdxPerHierarchyIdx(givenLocationPattern);

			long interruptCheckCount = 0;
			this.coordinatesPerHier = new ArrayList<>();
			// This ends with currPos still null. The finished flag stops hasNext before currPos is
			// read.
			if(patternIdxPerHierIdx.isEmpty()) {
				this.finishedLocGeneration = true;
				return;
			}

			int missingPatterns = locationPattern.getPatternCount();
			for(final IHierarchy hierarchy : givenHierarchies) {
				List<Object[]> coordinates = new ArrayList<>();

				final int hierarchyIndex = hierarchy != null ? hierarchy.getOrdinal() - 1 : -1;

				final TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);
				if(null == patternIdxList) {
					// If no patterns are on this hierarchy we go to the next
					continue;
				}

				missingPatterns -= patternIdxList.size();

				final boolean lastPass = missingPatterns <= 0;

				final Object[] path = createPath(patternIdxList, this.locationPattern, hierarchyIndex);
				assert hierarchy != null;
				//Discover the hierarchy to find the concrete member paths.
				List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);
				if(axisMembers == null || axisMembers.isEmpty()) {
					//No members have matched at this hierarchy, so the result is necessarily empty.
					this.finishedLocGeneration = true;
					return;
				}

				for(final IAxisMember axisMember : axisMembers) {
					if ((interruptCheckCount++ % 100) == 0) {
						// Avoid verifying this at every single loop for performance issues
						InterruptionUtil.checkInterruption();
					}
					Object[] wildCardSolvingDiscriminators = new Object[patternIdxList.size()];
					IAxisMember current = axisMember;
					for(int j = patternIdxList.size() - 1; j >= 0; j--) {
						// from bottom to top from path list
						final int patternIdx = patternIdxList.getQuick(j);
						final int patternLevel = locationPattern.getLevel(patternIdx);
						while(current.getDepth() > patternLevel) {
							current = current.getParent();
						}
						wildCardSolvingDiscriminators[j] = current.getDiscriminator();
					}
					coordinates.add(wildCardSolvingDiscriminators);
				}
				// Only hierarchies with patterns get a list, in hierarchies order. hasNext
				// concatenates their discriminators in that same order.
				this.coordinatesPerHier.add(coordinates);

				if(lastPass) {
					break;
				}
			}

			// The last position starts at -1, so the first hasNext() steps it to 0 and yields the
			// first combination.
			this.currPos = new int[this.coordinatesPerHier.size()];
			this.maxPos = new int[this.coordinatesPerHier.size()];

			// Init current positions
			this.currPos[this.currPos.length - 1] = -1;

			// Get each coordinates subsets lengths
			for(int i = 0; i < this.maxPos.length; i++) {
				this.maxPos[i] = this.coordinatesPerHier.get(i).size() - 1;
			}

			// Get coordinates in each set total length
			for(List<Object[]> objects : this.coordinatesPerHier) {
				// get(0) is always present, since a hierarchy with no member ended the constructor
				// earlier.
				this.combinedCoordinatesSize = this.combinedCoordinatesSize + objects.get(0).length;
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {

			// A location prepared by an earlier hasNext() and not yet taken is still pending.
			if(generatedLocationExists) {
				return true;
			}

			if(finishedLocGeneration) {
				return false;
			}

			// This is an odometer over hierarchies. The rightmost position that can advance is
			// incremented, and those to its right reset to 0. Example: maxPos [1, 2] gives (0,0),
			// (0,1), (0,2), (1,0), (1,1), (1,2).
			for(int i = currPos.length - 1; i >= 0; i--) {

				if(currPos[i] < maxPos[i]) {
					currPos[i]++;
					for(int j = currPos.length - 1; j > i; j--) {
						currPos[j] = 0;
					}

					// Combine all permutations possible
					// Each step adds a composed location to the next elements
					Object[] combinedCoordinates = new Object[combinedCoordinatesSize];

					int combinedCoordinatesPos = 0;
					for(int j = 0; j < currPos.length; j++) {
						Object[] arrayToAdd = coordinatesPerHier.get(j).get(currPos[j]);
						System.arraycopy(arrayToAdd, 0, combinedCoordinates, combinedCoordinatesPos, arrayToAdd.length);
						combinedCoordinatesPos += arrayToAdd.length;
					}

					generatedLocation = this.locationPattern.generate(combinedCoordinates);
					generatedLocationExists = true;
					return true;
				}
			}

			finishedLocGeneration = true;

			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public ILocation next() {
			// next() only hands over what hasNext() prepared, so callers must call hasNext()
			// before each next().
			generatedLocationExists = false;
			return generatedLocation;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}


	}

	/**
	 * Custom iterator that is used to expand a given range location to several new point {@link ILocation} along
	 * the iterator.
	 * <p>
	 * Calls on iterator methods involve internal computation.
	 */
	public static class RangeLocationExpander implements Iterator<ILocation> {

		/** This is switched to true when all possible locations have been created in the list. */
		protected boolean finishedLocGeneration;

		/** Holds the next {@link ILocation} to be returned by the next call of {@link #next()}. */
		protected ILocation generatedLocation;

		/** True if an additional {@link ILocation} a filled in the iterator. */
		protected boolean generatedLocationExists;

		/**
		 * Range {@link ILocationPattern} used for {@link ILocation} creation.
		 */
		protected final ILocationPattern locationPattern;

		/** List of all possible coordinate for each range position */
		protected final List<Object>[] coordinatesPerPosition;

		/** Current position in the iterator */
		protected int[] currPos;

		/**
		 * Each element of the array indicates the iteration number limit for each range position.
		 */
		protected final int[] maxPos;

		/**
		 * Builds an iterator over all possible combinations of a given range location
		 * possible members<br>
		 * Each location is created by the location pattern of the given location.
		 * @param locationToExpand A range location to expand in point locations
		 */
		@SuppressWarnings("unchecked")
		public RangeLocationExpander(ILocation locationToExpand) {
			// check this is a range location
			if (!locationToExpand.isRange()) {
				// return the expanded location without iterating
				generatedLocation = locationToExpand;
				// A point location is yielded once as it is.
				generatedLocationExists = true;
				finishedLocGeneration = true;
				locationPattern = null;
				coordinatesPerPosition = null;
				maxPos = null;
				return;
			}

			// check for wildcards (not allowed in SubLocation)
			if(hasWildcard(locationToExpand)) {
				// Wildcards are refused because a null coordinate has no values to enumerate
				// without hierarchies.
				throw new IxdaRoRuntimeException("Invalid input location {0}. Wildcards are not allowed", locationToExpand.toString());
			}

			// Creating location pattern of coordinates on range
			if (locationToExpand instanceof SubLocation) {
				// A SubLocation already carries its pattern, so it is reused.
				final SubLocation rangeLocation = (SubLocation) locationToExpand;
				locationPattern = rangeLocation.getLocationPattern();
			} else {
				locationPattern = new LocationPattern(locationToExpand);
			}

			// Storing list of possible coordinates (range values) for each position (coordinate of the pattern)
			final Object[] rangeCoordinates = locationPattern.extractValues(locationToExpand);
			coordinatesPerPosition = new List[rangeCoordinates.length];
			for(int i = 0; i < rangeCoordinates.length; i++) {
				final Object rangeCoord = rangeCoordinates[i];
				if(!(rangeCoord instanceof Collection<?>)) {
					// should never happen. input location cannot contain point coordinates at this time
					throw new IxdaRoRuntimeException("Invalid class for range coordinate {0}. Actual class {1} is not a Collection", rangeCoord, rangeCoord.getClass());
				}
				final Collection<Object> rangeValues = (Collection<Object>) rangeCoord;
				// An empty range means there is no combination. currPos stays null, and the
				// finished flag stops hasNext first.
				if(rangeValues.isEmpty()) {
					// the input location has an empty range: there is no location to generate
					generatedLocationExists = false;
					finishedLocGeneration = true;
					maxPos = null;
					return;
				}
				// The values are copied to a list for access by position.
				coordinatesPerPosition[i] = new ArrayList<>(rangeValues);
			}

			// Get each coordinates subsets lengths
			this.maxPos = new int[this.coordinatesPerPosition.length];
			for(int i = 0; i < this.maxPos.length; i++) {
				this.maxPos[i] = this.coordinatesPerPosition[i].size() - 1;
			}
			// The last position starts at -1, so the first hasNext() steps it to 0.
			this.currPos = new int[this.coordinatesPerPosition.length];

			// Init current positions
			this.currPos[this.currPos.length - 1] = -1;
			this.finishedLocGeneration = false;
			this.generatedLocationExists = false;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {

			if(generatedLocationExists) {
				return true;
			}
			if(finishedLocGeneration) {
				return false;
			}

			// This is an odometer over range positions. The rightmost position that can advance is
			// incremented, and those to its right reset to 0.
			for(int i = currPos.length - 1; i >= 0; i--) {

				if(currPos[i] < maxPos[i]) {
					currPos[i]++;
					for(int j = currPos.length - 1; j > i; j--) {
						currPos[j] = 0;
					}

					// Combine all permutations possible
					// Each step adds a composed location to the next elements
					Object[] combinedCoordinates = new Object[currPos.length];
					for(int j = 0; j < currPos.length; j++) {
						combinedCoordinates[j] = coordinatesPerPosition[j].get(currPos[j]);
					}

					// create new location from the current discriminants list
					generatedLocation = this.locationPattern.generate(combinedCoordinates);
					generatedLocationExists = true;
					return true;
				}
			}
			finishedLocGeneration = true;
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public ILocation next() {
			// next() only hands over what hasNext() prepared, so callers must call hasNext()
			// before each next().
			generatedLocationExists = false;
			return generatedLocation;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
