package com.syvirel.biz.pivot.cube.provider.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A class which handles the mapping between the hierarchy and level indexes, the coordinates
 * and the corresponding {@link IFieldFromSelection} in the fact selection if it exists.
 * Additionally, it manages the dictionaries associated with each of the coordinates.
 */
public class HierarchicalMapping implements IHierarchicalMapping {
	/** Serial version UID. */
	private static final long serialVersionUID = 51100L;

	/** List of hierarchies. */
	protected final List<? extends IHierarchyInfo> hierarchies;

	/** List of aggregated measures. */
	protected final List<? extends IAggregatedMeasure<?, ?>> aggregatedMeasureMembers;

	/** List of all the levels for each hierarchy (measure hierarchy excluded). */
	protected final List<ILevelInfo>[] levels;

	/** Number of hierarchies. */
	protected final int hierarchyCount;

	/**
	 * An array with the following structure:
	 * <ul>
	 * <li><code>coordinateMap[2*i]</code> = hierarchy index for coordinate <code>i</code>,</li>
	 * <li><code>coordinateMap[2*i + 1]</code> = level index for coordinate <code>i</code>,</li>
	 * </ul>
	 */
	protected final int[] coordinateMap;
	/**
	 * An array with the following structure:
	 * <ul>
	 * <li><code>levelsMap[hierarchy][level] = coordinate</code></li>
	 * </ul>
	 */
	protected final int[][] levelsMap;

	/** Number of standard levels. */
	protected final int numStdLevels;
	/** Number of levels including standard and analysis ones. */
	protected final int levelCount;

	/** Specifies for each hierarchy if it has an ALL level. */
	protected final boolean[] hasAll;

	/** List of {@link IFieldFromSelection}, one for each of the standard levels. */
	protected final List<IFieldFromSelection> fieldsFromSelection;

	/** List of the dictionaries, one for each of the levels. */
	protected final IDictionary<Object>[] dictionaries;

	@SuppressWarnings("unchecked")
	public HierarchicalMapping(
			List<? extends IHierarchy> hierarchies,
			Map<String, IFieldFromSelection> factFieldMapping,
			IDomainDictionaryProvider pivotDictionaryProvider) {

		// The measure hierarchy must be at index 0. It is excluded from levels, hasAll and
		// levelsMap, so those arrays are indexed by hierarchy ordinal - 1.
		if (null == hierarchies || hierarchies.isEmpty()) {
			throw new IllegalArgumentException("Cannot build a "
					+ this.getClass().getSimpleName() + " without any hierarchy.");
		} else if (!HierarchiesUtil.isMeasureHierarchy(hierarchies.get(0))) {
			throw new IllegalArgumentException("Cannot build a "
					+ this.getClass().getSimpleName() + " without passing the "
					+ IMeasureHierarchy.class.getSimpleName()
					+ " as the first hierarchy of the list. Got: " + hierarchies);
		}

		// Store the number of hierarchies
		this.hierarchyCount = hierarchies.size();

		// Store if the hierarchy has an all level
		this.hasAll = new boolean[hierarchyCount - 1]; // measure hierarchy excluded
		this.levels = new List[hierarchyCount - 1]; // measure hierarchy excluded
		Arrays.fill(this.hasAll, false); // it is false by default for each hierarchy

		// Count number of levels (ALL level excluded) and store them all
		int levelCount = 0; // number of levels except the ALL ones
		// First pass: count non-ALL levels so the coordinate arrays can be sized before any
		// coordinate is assigned.
		for (int h = 1; h < hierarchyCount; h++) {
			final IHierarchy hierarchy = hierarchies.get(h);
			List<? extends ILevel> levels = hierarchy.getLevels();

			// Store the LevelInfo
			List<ILevelInfo> infos = new ArrayList<>(levels.size());
			this.levels[h - 1] = infos;

			for (ILevel level : levels) {
				infos.add(level.getLevelInfo());
				// Count all levels but ALL ones, and store if it has an ALL level
				if (ILevelInfo.ClassificationType.ALL != level.getLevelInfo().getClassificationType())
					++levelCount;
				else
					this.hasAll[h - 1] = true;
			}
		}

		// Initialize coordinate containers
		final IFieldFromSelection[] fieldsFromSelection = new IFieldFromSelection[levelCount];
		dictionaries = new IDictionary[levelCount];
		coordinateMap = new int[levelCount * 2];
		this.levelCount = levelCount;
		levelsMap = new int[hierarchyCount - 1][]; // measure hierarchy not included

		// Populate them
		int stdLvlIdx = 0;// incremented for standard levels
		// Analysis levels take coordinates from the end downwards while standard levels take them
		// from 0 upwards, so all standard coordinates come first. For example, H1 = [ALL, A, B]
		// and H2 = [X analysis] give A=0, B=1, X=2, coordinateMap [1,1, 1,2, 2,0] and levelsMap
		// [[-1,0,1],[2]]. isAnalysisLevel and the standard-only conversions rely on this layout.
		int anlLvlIdx = levelCount;// decremented for analysis levels
		for (int h = 1; h < hierarchyCount; h++) {
			final IHierarchy hierarchy = hierarchies.get(h);
			final List<? extends ILevel> levels = hierarchy.getLevels();

			// Initialize level member, fill in the coordinate map
			levelsMap[h - 1] = new int[levels.size()];
			// ALL levels keep -1 because they never receive a coordinate.
			Arrays.fill(levelsMap[h - 1], -1);

			// Associate each coordinate with its dictionary
			final int numLevels = levels.size();
			for (int l = 0; l < numLevels; l++) {
				final ILevel level = levels.get(l);

				final ILevelInfo.ClassificationType cType = level.getLevelInfo()
						.getClassificationType();

				final int coord;
				boolean analysisHier = false;
				switch (cType) {
				case ALL:
					continue;
				case NO_CLASSIFICATION:
				case FACTLESS_ON_ISOLATED_STORE:
					anlLvlIdx--;
					coord = anlLvlIdx;
					analysisHier = true;
					setLevelDictionary(level, coord, pivotDictionaryProvider);
					break;
				case STANDARD:
					coord = stdLvlIdx++;
					setLevelDictionary(level, coord, pivotDictionaryProvider);
					break;
				default:
					throw new IllegalStateException("Unknown level type: "
							+ cType);
				}

				// If no analysis hierarchy add it to list
				final ILevelInfo levelInfo = level.getLevelInfo();
				// Only standard levels can carry a fact selection field. A standard level whose
				// selection field has no entry in factFieldMapping keeps null.
				if (!analysisHier && levelInfo.getSelectionField() != null
						&& factFieldMapping.get(levelInfo.getSelectionField()) != null) {
					fieldsFromSelection[coord] = factFieldMapping.get(levelInfo
							.getSelectionField());
				}

				// Fill in tables
				coordinateMap[2 * coord] = h;
				coordinateMap[2 * coord + 1] = l;
				levelsMap[h - 1][l] = coord;
			}
		}

		// Each non-ALL level took exactly one slot from one of the two counters, so they meet
		// where the standard block ends and the analysis block begins.
		assert stdLvlIdx == anlLvlIdx;
		this.numStdLevels = stdLvlIdx;
		// Analysis coordinates sit after numStdLevels, so the limit keeps exactly one entry per
		// standard level.
		this.fieldsFromSelection = Stream.of(fieldsFromSelection)
				.limit(numStdLevels)
				.collect(Collectors.toCollection(ArrayList::new));

		// Initialize Hierarchy Info
		this.hierarchies = Collections.unmodifiableList(
				HierarchiesUtil.getHierarchyInfo(hierarchies));

		// Initialize aggregated measures
		final IMeasureHierarchy mh = (IMeasureHierarchy) hierarchies.get(0);
		this.aggregatedMeasureMembers = new ArrayList<>(
				MeasuresUtil.getAggregatedMeasures(mh.retrieveMembers()));
	}

	/**
	 * Used by restrictMapping.
	 */
	protected HierarchicalMapping(
			List<? extends IHierarchyInfo> hierarchies,
			List<ILevelInfo>[] levels,
			boolean[] hasAll,
			int[] coordinateMap,
			int[][] levelsMap,
			List<IFieldFromSelection> fieldsFromSelection,
			IDictionary<Object>[] dictionaries,
			int numStdLevels,
			int levelCount,
			List<? extends IAggregatedMeasure<?, ?>> aggregatedMeasureMembers) {
		// The arrays and lists are kept as given, so the caller must not modify them afterwards.
		this.hierarchies = hierarchies;
		this.levels = levels;
		this.hierarchyCount = hierarchies.size();
		this.hasAll = hasAll;
		this.coordinateMap = coordinateMap;
		this.levelsMap = levelsMap;
		this.fieldsFromSelection = fieldsFromSelection;
		this.dictionaries = dictionaries;
		this.numStdLevels = numStdLevels;
		this.levelCount = levelCount;
		this.aggregatedMeasureMembers = aggregatedMeasureMembers;
	}

	private void setLevelDictionary(
			final ILevel level,
			final int coord,
			IDomainDictionaryProvider pivotDictionaryProvider) {
		final ILevelInfo levelInfo = level.getLevelInfo();
		// The dictionary must already exist in the provider. A missing one fails construction
		// instead of being created here.
		dictionaries[coord] = (IDictionary) pivotDictionaryProvider.getDictionary(
				LevelDomainDictionaryKey.of(levelInfo.getIdentifier()))
				.orElseThrow(() -> new IllegalStateException(
					"Dictionary should have been created at pivot creation."));
	}

	public static IHierarchicalMapping fromSession(
			List<? extends IMultiVersionHierarchy> hierarchies,
			IActivePivotSchemaSelectionSession session,
			IDomainDictionaryProvider pivotDicoProvider) {
		// A null session gives an empty field mapping, so no level gets a selection field.
		// Collectors.toMap throws IllegalStateException on duplicate aliases.
		return new HierarchicalMapping(
				hierarchies,
				session == null ? Map.of() : session.getCubeSelection().getFields()
						.stream()
						.collect(Collectors.toMap(
								AliasedField::getAlias,
								selectionField -> session.findFieldByAlias(
										selectionField.getAlias()))),
				pivotDicoProvider);
	}

	@Override
	public List<? extends IHierarchyInfo> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public List<? extends IAggregatedMeasure<?, ?>> getAggregatedMeasureMembers() {
		return this.aggregatedMeasureMembers;
	}

	@Override
	public IHierarchyInfo getHierarchy(int hierarchyOrdinal) {
		return this.hierarchies.get(hierarchyOrdinal);
	}

	@Override
	public List<? extends ILevelInfo> getLevels(int hierarchyOrdinal) {
		// Ordinal 0 is the measure hierarchy, which has no entry here.
		return this.levels[hierarchyOrdinal - 1]; // Measures excluded
	}

	@Override
	public int getCoordinateCount() {
		return this.levelCount;
	}

	@Override
	public int getStandardCoordinateCount() {
		return this.numStdLevels;
	}

	@Override
	public int getHierarchyCount() {
		return this.hierarchies.size();
	}

	@Override
	public List<IFieldFromSelection> getFactSelectionFields() {
		return this.fieldsFromSelection;
	}

	@Override
	public IDictionary<Object>[] getDictionaries() {
		return this.dictionaries;
	}

	@Override
	public int getHierarchyOrdinal(IHierarchyInfo hierarchy) {
		return hierarchy.getOrdinal();
	}

	@Override
	public boolean isAnalysisLevel(int coordinate) {
		// By the layout, coordinates at or beyond numStdLevels are analysis levels.
		if (coordinate >= levelCount)
			throw new IllegalArgumentException(
					"Queried level doesn't exist: " + coordinate);
		return coordinate >= numStdLevels;
	}

	@Override
	public int getHierarchyIndex(int coordinate) {
		return coordinateMap[2 * coordinate];
	}

	@Override
	public int getLevelIndex(int coordinate) {
		return coordinateMap[2 * coordinate + 1];
	}

	@Override
	public ILevelInfo getLevelInfo(int coordinate) {
		// A left shift by 1 is the same as 2 * coordinate in the pair layout of coordinateMap.
		final int h = coordinateMap[coordinate << 1];
		final int l = coordinateMap[(coordinate << 1) + 1];
		return levels[h - 1].get(l);
	}

	@Override
	public int getCoordinate(int hierarchyOrdinal, int levelOrdinal) {
		if (hierarchyOrdinal > levelsMap.length) {
			throw new IllegalArgumentException(
					"Invalid hierarchy index " + hierarchyOrdinal);
		}
		final int[] levelByOrdinal = levelsMap[hierarchyOrdinal - 1];
		if (levelOrdinal >= levelByOrdinal.length) {
			throw new IllegalArgumentException(
					"Invalid level index " + levelOrdinal + " for hierarchy " + hierarchyOrdinal);
		}
		int coord = levelByOrdinal[levelOrdinal];
		// -1 marks an ALL level, or a level with no coordinate in a restricted mapping.
		if (coord == -1) {
			if (levelOrdinal == 0 && hierarchyHasAll(hierarchyOrdinal)) {
				throw new IllegalArgumentException(
						"Asking for ALL level of hierarchy " + hierarchyOrdinal + " but ALL levels are not mapped");
			} else {
				throw new IllegalArgumentException(
						"Level index " + levelOrdinal + " for hierarchy " + hierarchyOrdinal + " does not have a mapping coordinate");
			}
		}
		return coord;
	}

	@Override
	public boolean hierarchyHasAll(int hierarchyOrdinal) {
		// The measure hierarchy never has ALL. The short-circuit also avoids reading hasAll[-1].
		return hierarchyOrdinal != 0 && hasAll[hierarchyOrdinal - 1];
	}

	@Override
	public ILocation pointToLocation(int[] point) {
		// Here location structure has the form [hierarchy][level]
		final Object[][] arrayLocation = new Object[hierarchyCount - 1][];

		// Populate it
		for (int i = point.length - 1; i >= 0; i--) {
			final int hierarchy = coordinateMap[2 * i];
			// hierarchyIdx: used to access the Object[][] array.
			// Measure hierarchy is not part of the location.
			final int locationHierarchyIdx = hierarchy - 1;
			final int level = coordinateMap[2 * i + 1];
			final int keyIndex = point[i];

			// -1 is the ALL_MEMBER marker produced by locationToPoint.
			if (keyIndex != -1) {
				if (arrayLocation[locationHierarchyIdx] == null) {
					arrayLocation[locationHierarchyIdx] = new Object[level + 1];

					// If first coordinate and hierarchy has all, add it
					if (this.hasAll[locationHierarchyIdx])
						arrayLocation[locationHierarchyIdx][0] = "AllMember";
				} else if (arrayLocation[locationHierarchyIdx].length <= level) {
					arrayLocation[locationHierarchyIdx] = Arrays.copyOf(arrayLocation[locationHierarchyIdx], level + 1);
				}

				final Object key = this.dictionaries[i].read(keyIndex);
				arrayLocation[locationHierarchyIdx][level] = key;
			} else {
				// Check only ALL
				// first coordinate is necessarily ALL if hierarchy has
				if (this.hasAll[locationHierarchyIdx] && level == 1) {
					arrayLocation[locationHierarchyIdx] = new Object[] { "AllMember" };
				}
			}
		}

		return new Location(arrayLocation);
	}

	/**
	 * Converts a {@link ILocation} into a point that matches the bucketing structure defined by
	 * this object, i.e. levels adjusted to {@link #coordinateMap}.
	 * 
	 * @param location
	 *            location The location to convert.
	 * @param mapUnkownCoordinates
	 *            If true, add coordinates that were unknown to this
	 *            {@link HierarchicalMapping}; else return null.
	 * @param numCoords
	 *            The number of coordinates to evaluate, e.g. all of them or only
	 *            the standard ones.
	 * @return coordinates, -1 where the location is the ALL member at (hierarchy, level),
	 *         or null if a coordinate is unknown and not mapped
	 */
	protected int[] locationToPoint(
			final ILocation location,
			boolean mapUnkownCoordinates,
			int numCoords) {

		// Transform Location to arrays of coordinates in dictionaries
		final int[] pattern = new int[numCoords]; // coordinates
		for (int c = 0; c < numCoords; c++) {
			final int h = coordinateMap[c << 1], l = coordinateMap[(c << 1) + 1];

			// When location has ALL as first level
			// the level depth at [hierarchy][level = 0] is 0.
			// Moreover, the getCoordinate call would throw an exception.
			final Object coord = l < location.getLevelDepth(h - 1)
					? location.getCoordinate(h - 1, l)
					: null;

			// If coord is null, this can mean two
			// things:
			// - It is an ALL member (case where h < test fails)
			// - The coordinate was not added while constructing this
			// Because of this ambiguity we always skip unknown hierarchies
			if (coord != null && !(coord instanceof Collection)) {
				int indexedValue = dictionaries[c].getPosition(coord);

				// If coordinate was unknown and mapUnkownCoordinates is on,
				// map it. If not, we return null.
				if (indexedValue < 0) {
					// Mapping adds the value to the dictionary, which only works if the dictionary
					// is writable. The public overloads always pass false, so they never modify
					// dictionaries.
					if (mapUnkownCoordinates)
						indexedValue = ((IWritableDictionary<Object>) dictionaries[c])
								.map(coord);
					else
						// We can't find the corresponding point
						return null;
				}
				pattern[c] = indexedValue;
			} else {
				pattern[c] = -1; // ALL_MEMBER coordinate
			}
		}
		return pattern;
	}

	@Override
	public int[] locationToPoint(final ILocation location) {
		return this.locationToPoint(location, false, getCoordinateCount());
	}

	@Override
	public int[] locationToStandardPoint(final ILocation location) {
		return this.locationToPoint(location, false, getStandardCoordinateCount());
	}

	/**
	 * Converts a {@link ILocation} into a matrix of coordinates that matches the
	 * given bucketing structure (levels adjusted to {@link #coordinateMap}).
	 *
	 * @param location
	 *            The location to convert.
	 * @param numCoords
	 *            The number of coordinates to evaluate, e.g. all of them or only
	 *            the standard ones.
	 *
	 * @return Coordinates in the form [coordinate][keyIndex], or null
	 *         when a corresponding key is missing.
	 */
	protected int[][] locationToPoints(
			final ILocation location,
			int numCoords) {

		// Transform Location to arrays of coordinates in dictionaries
		// [coordinate][keyIndex]
		final int[][] pattern = new int[numCoords][];
		for (int mappingIndex = 0; mappingIndex < numCoords; mappingIndex++) {
			// Extract coordinates for one level
			final int[] dictionarizedValues = this.extractDictionarizedCoordinates(location, mappingIndex);
			// A null array means that an unknown coordinate was reached.
			if (dictionarizedValues == null) {
				return null;
			}

			pattern[mappingIndex] = dictionarizedValues;
		}
		return pattern;
	}

	@Override
	public int[][] locationToPoints(final ILocation location) {
		return this.locationToPoints(location, this.getCoordinateCount());
	}

	@Override
	public int[][] locationToStandardPoints(final ILocation location) {
		return this.locationToPoints(location, getStandardCoordinateCount());
	}

	@Override
	public int[] extractDictionarizedCoordinates(
			ILocation location,
			int mappingIndex) {
		final int hierarchy = coordinateMap[2 * mappingIndex];
		final int level = coordinateMap[2 * mappingIndex + 1];

		// When location has ALL as first level
		// the level depth at [hierarchy][level = 0] is 0.
		// Moreover, the getCoordinate call would throw an exception.
		Object key = null;
		if (level < location.getLevelDepth(hierarchy - 1)) {
			key = location.getCoordinate(hierarchy - 1, level);
		}

		// Absent or beyond the location's depth is read as the ALL member.
		if (key == null)
			// If coord is null, this can mean two
			// things:
			// - It is an ALL member (case where h < test fails)
			// - The coordinate was not added while constructing this
			// Because of this ambiguity we always skip unknown hierarchies
			return new int[] { -1 }; // ALL_MEMBER coordinate

		// Unknown keys are dropped and the array is trimmed. For example, three keys with one
		// unknown give an array of length 2. An empty collection or one with no known key returns
		// null.
		if (key instanceof Collection) {
			final int keyCount = ((Collection<?>) key).size();
			int[] result = new int[keyCount];
			int keyIndex = 0;

			for (Object actualKey : (Collection<?>) key) {
				int indexedValue = dictionaries[mappingIndex].getPosition(actualKey);

				// Unknown keys are skipped
				if (indexedValue >= 0) {
					result[keyIndex++] = indexedValue;
				}
			}

			// No known value in the multi-valued object.
			if (keyIndex == 0) {
				return null;
			}

			return Arrays.copyOf(result, keyIndex);
		} else {
			final int indexedValue = dictionaries[mappingIndex].getPosition(key);
			// A single unknown key makes the whole location unmatchable.
			if (indexedValue < 0) {
				return null;
			}

			return new int[] { indexedValue };
		}
	}

	@Override
	public IHierarchicalMapping restrictMapping(Map<String, Map<String, Integer>> restriction) {
		final int restrictedHierarchyCount = HierarchiesUtil.countHierarchies(restriction);
		final List<IHierarchyInfo> restrictedHierarchies = new ArrayList<>(restrictedHierarchyCount + 1);
		@SuppressWarnings("unchecked")
		final List<ILevelInfo>[] restrictedLevels = new List[restrictedHierarchyCount];
		// The measure hierarchy is always kept
		restrictedHierarchies.add(hierarchies.get(0));
		int restrictedCoordinateCount = 0;
		final Map<String, Integer> keptHierPerDimension = new HashMap<>();
		final TObjectIntMap<IHierarchyInfo> restrictionHierarchyToOrdinal = new TObjectIntHashMap<>(0);
		final boolean[] restrHierHasAllMember = new boolean[restrictedHierarchyCount];
		final int[][] restrictedLevelsMap = new int[restrictedHierarchyCount][];
		final int[] restrictedCoordinateCounts = new int[restrictedHierarchyCount];
		// Index of each hierarchy in the restricted mapping, -1 if not kept
		final int[] parentToChild = new int[hierarchyCount - 1];
		Arrays.fill(parentToChild, -1);
		int parentHierIndex = 1;
		for (int restrHierIndex = 1; restrHierIndex < hierarchyCount; restrHierIndex++) {
			final IHierarchyInfo parentHierarchy = hierarchies.get(restrHierIndex);
			final String hierarchyName = parentHierarchy.getName();
			final String dimensionName = parentHierarchy.getDimensionInfo().getName();
			final Map<String, Integer> hierRestrMapping = restriction.get(dimensionName);
			if (hierRestrMapping != null && hierRestrMapping.containsKey(hierarchyName)) {
				keptHierPerDimension.merge(dimensionName, 1, Integer::sum);
				// A null depth keeps all the levels of the hierarchy
				final Integer maxDepth = hierRestrMapping.get(hierarchyName);
				// A null depth keeps every level, so the deepest index is size - 1.
				final int restrDepth = maxDepth != null ? maxDepth.intValue() : levels[restrHierIndex - 1].size() - 1;
				restrictedLevels[parentHierIndex - 1] = levels[restrHierIndex - 1].subList(0, restrDepth + 1);
				restrHierHasAllMember[parentHierIndex - 1] = hasAll[restrHierIndex - 1];
				restrictedLevelsMap[parentHierIndex - 1] = new int[restrDepth + 1];
				Arrays.fill(restrictedLevelsMap[parentHierIndex - 1], -1);
				// Depth d keeps levels 0..d. When level 0 is ALL it gets no coordinate. For
				// example, [ALL, A, B] with depth 1 yields 1 coordinate, while [A, B] with depth 1
				// yields 2.
				restrictedCoordinateCounts[parentHierIndex - 1] = restrHierHasAllMember[parentHierIndex - 1]
						? restrDepth
						: restrDepth + 1;
				restrictedCoordinateCount += restrictedCoordinateCounts[parentHierIndex - 1];
				restrictedHierarchies.add(parentHierarchy);
				parentToChild[restrHierIndex - 1] = parentHierIndex - 1;
				// This is the 1-based ordinal within the restricted mapping, where the measure
				// hierarchy is 0.
				restrictionHierarchyToOrdinal.put(parentHierarchy, parentHierIndex);
				parentHierIndex++;
			}
		}

		// Check that every requested dimension and hierarchy exists
		restriction.forEach((dimName, hierMapping) -> {
			final Integer keptHierarchies = keptHierPerDimension.get(dimName);
			if (keptHierarchies == null) {
				throw new IllegalArgumentException(
						"Hierarchy restriction contains unknown dimension " + dimName);
			}
			if (keptHierarchies.intValue() != hierMapping.size()) {
				throw new IllegalArgumentException(
						"Hierarchy restriction contains unknown hierarchies within dimension "
								+ dimName + " : " + hierMapping.toString());
			}
		});

		@SuppressWarnings("unchecked")
		final IDictionary<Object>[] restrDictionaries = new IDictionary[restrictedCoordinateCount];
		final IFieldFromSelection[] restFieldsFromSelection = new IFieldFromSelection[restrictedCoordinateCount];
		final int[] restCoordinateMap = new int[restrictedCoordinateCount << 1];
		int coord = 0;
		int restrNumStdLevels = 0;
		// Original coordinates are walked in ascending order, so kept standard coordinates still
		// come before kept analysis ones and isAnalysisLevel stays valid for the restricted
		// mapping. Dictionaries are shared with this mapping, not copied.
		for (int c = 0; c < getCoordinateCount(); c++) {
			final int H = coordinateMap[c << 1];
			// parentToChild holds -1 for dropped hierarchies, so 1 + -1 = 0 marks a hierarchy that
			// is not kept.
			parentHierIndex = 1 + parentToChild[H - 1];
			if (parentHierIndex != 0) {
				final int l = coordinateMap[(c << 1) + 1];
				final int numberRestrLevels = restrictedLevelsMap[parentHierIndex - 1].length;
				// Levels deeper than the requested depth are dropped. Their entries never exist in
				// restrictedLevelsMap.
				if (l < numberRestrLevels) {
					restFieldsFromSelection[coord] = c < numStdLevels ? fieldsFromSelection.get(c) : null;
					restrDictionaries[coord] = dictionaries[c];
					restCoordinateMap[coord << 1] = parentHierIndex;
					restCoordinateMap[(coord << 1) + 1] = l;
					restrictedLevelsMap[parentHierIndex - 1][l] = coord;
					if (c < numStdLevels) {
						restrNumStdLevels++;
					}
					coord++;
				}
			}
		}

		return new RestrictedHierarchicalMapping(
				restrictedHierarchies,
				restrictedLevels,
				restrHierHasAllMember,
				restCoordinateMap,
				restrictedLevelsMap,
				Stream.of(restFieldsFromSelection)
						.limit(restrNumStdLevels)
						.collect(Collectors.toCollection(ArrayList::new)),
				restrDictionaries,
				restrNumStdLevels,
				restrictedCoordinateCount,
				aggregatedMeasureMembers,
				restrictionHierarchyToOrdinal);
	}
}
