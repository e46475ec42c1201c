package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesLocationResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiHierarchyIterator;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfoNaturalOrderComparator;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Utility class iterating over all the locations obtained by expanding
 * the given levels of a scope location.
 * <p>
 * It is possible to provide a {@link ILocationExpansionProcedure} to be used after the level expansion
 * to produce additional expanded locations from the expanded ones.
 */
public class LocationExpandingIterator {

	/** The mapping used by this iterator */
	protected final IHierarchicalMapping mapping;

	/** The {@link IPointLocationBuilder} for expansion locations */
	protected final PointLocationBuilder locationBuilder;

	/** The expansion data of each hierarchy to expand */
	protected final List<? extends HierarchyExpansionData> hierarchiesExpansionData;

	/** The multi-hierarchy iterator on all hierarchies to expand */
	protected final MultiHierarchyIterator multiHierarchyIterator;

	/** The levels expanded in the {@link #expansionProcedureIt} */
	protected final TIntArrayList expandedProcedureLevels;

	/** The iterator of additional expanded locations */
	protected final ILocationExpansionProcedure.IExpansionIterator expansionProcedureIt;

	/** Store the result associated to the expanded location, in case there is one */
	protected IAggregatesLocationResult expansionCurrentResult;

	/**
	 * Constructor.
	 *
	 * @param scope the location providing the range coordinates to expand
	 * @param mapping the mapping
	 * @param expandLevels all the levels to expand
	 * @param hierarchies the hierarchies
	 */
	public LocationExpandingIterator(
			ILocation scope,
			IHierarchicalMapping mapping,
			List<? extends ILevelInfo> expandLevels,
			List<? extends IHierarchy> hierarchies) {
		// Passing no procedure means only the levels themselves are expanded.
		this(scope, mapping, expandLevels, hierarchies, null);
	}

	/**
	 * Constructor.
	 *
	 * @param scope the location providing the range coordinates to expand
	 * @param mapping the mapping
	 * @param expandLevels all the levels to expand
	 * @param hierarchies the hierarchies
	 * @param expansionProcedure the expansion procedure to apply after the levels locations have been expanded
	 */
	public LocationExpandingIterator(
			ILocation scope,
			IHierarchicalMapping mapping,
			List<? extends ILevelInfo> expandLevels,
			List<? extends IHierarchy> hierarchies,
			ILocationExpansionProcedure expansionProcedure) {
		// Initialize the builder and get the scope location it uses
		this.mapping = mapping;
		// From here on, only the builder's scope location is used as the scope, never the raw
		// argument.
		this.locationBuilder = new PointLocationBuilder(mapping, scope);
		final ILocation cleansedScope = this.locationBuilder.scopeLocation;

		// Deal with the levels to expand: sort them, and process the expansion procedure if any
		expandLevels = new ArrayList<>(expandLevels);
		// The list was copied just above, so the caller's list is neither sorted nor shortened by
		// the procedure validation. The grouping in extractPathsToExpand and the walks in
		// HierarchyExpansionData rely on this order keeping each hierarchy's levels together by
		// increasing ordinal.
		expandLevels.sort(LevelInfoNaturalOrderComparator.INSTANCE);
		if (expansionProcedure != null) {
			// Remove the levels expanded by this procedure from the levels to expand,
			// then create its associated iterator
			this.expandedProcedureLevels = validateExpansionProcedure(this.locationBuilder, expandLevels, expansionProcedure);
			this.expansionProcedureIt = expansionProcedure.createIterator(cleansedScope);
		} else {
			this.expandedProcedureLevels = null;
			this.expansionProcedureIt = null;
		}

		// Separate all the levels to expand by hierarchy in order to have the ability to advance each one by one.
		// And, since some levels can only provide one location, choose which ones to expand depending on the scope.
		this.hierarchiesExpansionData =
				extractPathsToExpand(cleansedScope, mapping, this.locationBuilder, hierarchies, expandLevels);

		// Finally create the iterator on all expanded hierarchies
		this.multiHierarchyIterator = createMultiHierarchyIterator(this.hierarchiesExpansionData);
	}

	/**
	 * Create the iterator on all expanded hierarchies.
	 *
	 * @param expansionData the expansion data of each hierarchy
	 * @return the global iterator, or null if there is no hierarchy to expand
	 */
	protected MultiHierarchyIterator createMultiHierarchyIterator(List<? extends HierarchyExpansionData> expansionData) {
		// Callers test for the null result before using the multi-hierarchy iterator.
		final int numHierarchies = expansionData.size();
		final List<IAxisHierarchy> hierarchies = new ArrayList<>(numHierarchies);
		final List<Object[]> paths = new ArrayList<>(numHierarchies);
		for (final HierarchyExpansionData data : expansionData) {
			hierarchies.add(data.hierarchy);
			// These are the same array objects that setPath later rewrites for each base location.
			paths.add(data.path);
		}
		if (!hierarchies.isEmpty()) {
			return new MultiHierarchyIterator(hierarchies, paths);
		}
		return null;
	}

	/**
	 * Creates a {@link HierarchyExpansionData} for each hierarchy and finds the levels to expand.
	 * This choice depends on the coordinate in the target location:
	 * levels with null or Collection coordinates and not of type ALL will be expanded
	 *
	 * @param cleansedScope the scope
	 * @param mapping the mapping
	 * @param locationBuilder the builder to use for range coordinates
	 * @param hierarchies the hierarchies
	 * @param expandLevels the levels to expand
	 *
	 * @return the expansion data for each hierarchy
	 */
	protected List<HierarchyExpansionData> extractPathsToExpand(
			final ILocation cleansedScope,
			final IHierarchicalMapping mapping,
			final IPointLocationBuilder locationBuilder,
			final List<? extends IHierarchy> hierarchies,
			final List<? extends ILevelInfo> expandLevels) {

		// Collect hierarchy by hierarchy the levels to expand
		final List<HierarchyExpansionData> expansionData = new ArrayList<>();

		// -1 matches no hierarchy ordinal, so the first level always opens a new group.
		int hier = -1;
		HierarchyExpansionData hierData = null;

		for (final ILevelInfo levelInfo : expandLevels) {
			final int h =  this.mapping.getHierarchyOrdinal(levelInfo.getHierarchyInfo());
			// A new group starts whenever the ordinal changes. With unsorted input, one hierarchy
			// could get two groups.
			if (h != hier) {
				if (hierData != null) {
					hierData.complete(locationBuilder);
					expansionData.add(hierData);
				}
				hier = h;
				hierData = new HierarchyExpansionData(
						this.mapping,
						(IAxisHierarchy) hierarchies.get(h),
						LocationUtil.copyPath(cleansedScope, h - 1));
			}
			// The group is kept even when no level passes this test. The hierarchy is then still
			// iterated over its path but writes nothing to the builder.
			if (shouldBeExpanded(cleansedScope, h, levelInfo)) {
				hierData.expandLevels.add(levelInfo.getOrdinal());
			}
		}
		// Flush the last group, which the loop only closes when the hierarchy changes.
		if (hierData != null) {
			hierData.complete(locationBuilder);
			expansionData.add(hierData);
		}
		return expansionData;
	}

	/**
	 * Tells whether a level must be expanded for the given scope.
	 *
	 * @param scope the scope
	 * @param hierarchyIdx the ordinal of the hierarchy of the level
	 * @param expandLevel the level
	 * @return true if the scope coordinate on the level is null or a Collection and the level is not of type ALL
	 */
	protected boolean shouldBeExpanded(final ILocation scope, final int hierarchyIdx, final ILevelInfo expandLevel) {
		// Levels of type ALL are never expanded.
		if (expandLevel.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			// We cannot expand the levelInfo of type ALL
			return false;
		}
		// A fixed coordinate yields a single location, so only wildcard or collection coordinates
		// need expanding. Location hierarchy indices are the ordinal minus one.
		final Object coord = scope.getCoordinate(hierarchyIdx - 1, expandLevel.getOrdinal());
		return coord == null || coord instanceof Collection<?>;
	}

	/**
	 * Utility class storing the expansion data for a hierarchy:
	 * - the hierarchy and its path used during the iteration
	 * - the levels whose path coordinates come from the base location
	 * - the levels to expand
	 */
	static class HierarchyExpansionData {
		/** The hierarchy */
		final IAxisHierarchy hierarchy;
		/** The ordinal of the hierarchy */
		final int hierarchyOrdinal;
		/** The path to use to advance the parent nodes of the iterator */
		final Object[] path;


		/** The levels whose path coordinate is taken from the base location */
		final TIntArrayList providedLevels = new TIntArrayList();
		/** The levels that need to be expanded */
		final TIntArrayList expandLevels = new TIntArrayList();
		/** The index in location builder of the expanded coordinates */
		final TIntArrayList expandLevelsInBuilder = new TIntArrayList();

		public HierarchyExpansionData(final IHierarchicalMapping mapping, final IAxisHierarchy hierarchy, final Object[] path) {
			this.hierarchy = hierarchy;
			this.hierarchyOrdinal = mapping.getHierarchyOrdinal(hierarchy.getHierarchyInfo());
			this.path = path;
		}

		/**
		 * Called at the end of the path extraction to compute {@link #providedLevels}
		 * and {@link #expandLevelsInBuilder}.
		 */
		public void complete(final IPointLocationBuilder locationBuilder) {
			// Collect the levels whose coordinates are null or collections,
			// iterating on the expandLevels to also collect their index in locationBuilder
			int expandLvlIdx;
			int expandLvl;
			// Integer.MAX_VALUE never equals a level index, so with nothing to expand every level
			// goes to the provided branch.
			if (!expandLevels.isEmpty()) {
				expandLvlIdx = 0;
				expandLvl = expandLevels.getQuick(expandLvlIdx);
			} else {
				expandLvlIdx = -1;
				expandLvl = Integer.MAX_VALUE;
			}

			final int numLevels = this.path.length;
			// This is a merge walk that expects expandLevels in ascending order. An out-of-order
			// entry is never matched, and later expanded levels are then treated as provided.
			for (int lvl = 0; lvl < numLevels; ++lvl) {

				if (lvl != expandLvl) {
					final Object coord = this.path[lvl];
					// Only wildcard or collection coordinates are re-read from each base location
					// in setPath. Fixed scope values stay in the path.
					if (coord == null || coord instanceof Collection<?>) {
						providedLevels.add(lvl);
					}
				} else {
					// Every expanded level must have a range coordinate in the builder. The assert
					// only checks this when assertions are enabled.
					final int builderCoord = locationBuilder.getRangeCoordIndex(this.hierarchyOrdinal - 1, lvl);
					assert builderCoord >= 0;
					expandLevelsInBuilder.add(builderCoord);

					++expandLvlIdx;
					if (expandLvlIdx < expandLevels.size()) {
						expandLvl = expandLevels.getQuick(expandLvlIdx);
					} else {
						expandLvl = Integer.MAX_VALUE;
					}
				}
			}
		}

		/**
		 * Update the provided values in the target path
		 * using the input provided location.
		 *
		 * @param location the location providing the coordinates
		 */
		public void setPath(final ILocation location) {
			// Only provided levels are overwritten. Fixed scope coordinates and expanded levels
			// keep their values.
			final int len = providedLevels.size();
			for (int i = 0; i < len; i++) {
				final int lvl = providedLevels.getQuick(i);
				this.path[lvl] = location.getCoordinate(this.hierarchyOrdinal - 1, lvl);
			}
		}

		/**
		 * Update the expanded levels coordinates in the builder
		 * using the iterated member.
		 *
		 * @param locationBuilder the builder to update
		 * @param member the iterated member
		 */
		public void setValuesInBuilder(final IPointLocationBuilder locationBuilder, IAxisMember member) {
			assert member.getHierarchyInfo().equals(this.hierarchy.getHierarchyInfo());
			// A hierarchy with no expanded level contributes no coordinate.
			if (expandLevels.isEmpty()) {
				return;
			}
			// Walk from the member up through its parents, matching the deepest expanded level
			// first. For example, with expandLevels [1, 3] and a member at depth 3, the member
			// writes builder index 1, depth 2 is skipped, and the ancestor at depth 1 writes index
			// 0 before the loop breaks.
			int expandLvlIdx = expandLevels.size() - 1;
			int expandLvl = expandLevels.getQuick(expandLvlIdx);
			do {
				// Walk up from the member, updating the deepest expanded levels first
				if (member.getDepth() == expandLvl) {
					locationBuilder.setCoordinate(expandLevelsInBuilder.getQuick(expandLvlIdx), member.getDiscriminator());
					// Decrement the level index and get new parents
					--expandLvlIdx;
					if (expandLvlIdx < 0) {
						break;
					}
					expandLvl = expandLevels.getQuick(expandLvlIdx);
				}
			} while ((member = member.getParent()) != null);
		}

	}

	/**
	 * Returns the builder indices of the procedure's levels. A level without a range coordinate is
	 * skipped here but must still be among the levels to expand. A level listed twice by the
	 * procedure fails its second removal and throws.
	 */
	protected TIntArrayList validateExpansionProcedure(
			final IPointLocationBuilder locationBuilder,
			final List<? extends ILevelInfo> expandLevels,
			final ILocationExpansionProcedure expansionProcedure) {
		// Extract from the levels to expand the ones defined by the expansion procedure.
		final List<ILevelInfo> procedureLevels = expansionProcedure.getExpansionLevels();
		final TIntArrayList expandedProcedureLevels = new TIntArrayList();
		for (final ILevelInfo level : procedureLevels) {
			// Collect the associated index in the location builder
			final int hierIndex = level.getHierarchyInfo().getOrdinal() - 1;
			final int levelIndex = level.getOrdinal();
			final int index = locationBuilder.getRangeCoordIndex(hierIndex, levelIndex);
			if (index >= 0) {
				expandedProcedureLevels.add(index);
			}
			// Remove it from the more "general" list of levels to expand
			if (!expandLevels.remove(level)) {
				// Validate that all levels defined by the procedure are defined in expandLevels
				throw new IllegalArgumentException("The expansion procedure defines a level that is not set to be expanded: " +
						level  + " The levels to expand are " + expandLevels +
						" for target scope " + locationBuilder.getScope());
			}
		}
		return expandedProcedureLevels;
	}

	/**
	 * Process a {@link Predicate} on all the expanded locations.
	 * The iteration stops processing the input {@link Predicate}
	 * if the latter returns false.
	 *
	 * @param baseLocation the location to expand
	 * @param consumer consumer of all the expanded location readers
	 * @return False if the consumer returned false and thus interrupted the iteration
	 */
	public boolean forEach(
			final ILocation baseLocation,
			final Predicate<IPointLocationReader> consumer) {
		return forEach(baseLocation, null, consumer);
	}

	/**
	 * Process a {@link Predicate} on all the expanded locations and their aggregates.
	 * The iteration stops processing the input {@link Predicate}
	 * if the latter returns false.
	 *
	 * @param baseLocation the location to expand
	 * @param baseAggregates the aggregates at base location
	 * @param consumer consumer of all the expanded location readers
	 * @return False if the consumer returned false and thus interrupted the iteration
	 */
	public boolean forEach(
			final ILocation baseLocation,
			final IAggregatesLocationResult baseAggregates,
			final Predicate<IPointLocationReader> consumer) {
		// The consumer gets a reader built from the shared builder at each step, without resetting
		// it.
		return forEachWithBuilder(baseLocation, baseAggregates, builder -> consumer.test(builder.buildWithoutReset()));
	}

	/**
	 * Process a {@link Predicate} on the location builder for all the expanded locations.
	 * The same builder is passed for every location, so it should not be retained by the consumer,
	 * use {@link IPointLocationBuilder#buildWithoutReset()} for that.
	 * The iteration stops processing the input {@link Predicate}
	 * if the latter returns false.
	 *
	 * @param baseLocation the location to expand
	 * @param baseAggregates the aggregates at base location
	 * @param consumer consumer of the builder for all the expanded locations
	 * @return False if the consumer returned false and thus interrupted the iteration
	 */
	public boolean forEachWithBuilder(
			final ILocation baseLocation,
			final IAggregatesLocationResult baseAggregates,
			final Predicate<IPointLocationBuilder> consumer) {
		// When there is no location at all, the consumer is never called and true is returned,
		// because only the consumer can interrupt the iteration.
		if (this.initializeExpansion(baseLocation, baseAggregates)) {
			do {
				if (!consumer.test(this.locationBuilder)) {
					return false;
				}
			} while (this.computeNextLocation());
		}
		return true;
	}

	/**
	 * Returns false when the base location expands to nothing. Otherwise the builder holds the
	 * first location.
	 */
	protected boolean initializeExpansion(
			final ILocation baseLocation,
			final IAggregatesLocationResult baseAggregates) {
		// If some level expansions are needed
		if (this.multiHierarchyIterator != null && !this.resetHierarchiesIterator(baseLocation)) {
			// there are no expansions
			return false;
		}

		// This must come before the first iterator step, so the expanded coordinates it writes are
		// not overwritten by base coordinates. Without a multi-hierarchy iterator, this base copy
		// is the only level-expanded location.
		this.locationBuilder.setCoordinatesFrom(baseLocation);

		// These aggregates are handed to the procedure for every level location of this base
		// location.
		this.expansionCurrentResult = baseAggregates;

		// Compute the initial location based on the level expansions
		if (this.multiHierarchyIterator != null && !this.computeNextIteratorsLocation()) {
			// there are no expansions
			return false;
		}

		// Now compute the initial expanded location by a procedure if any.
		return this.expansionProcedureIt == null || this.resetOnFirstProcedureLocation();
	}


	/**
	 * Initialize the iterator based on the input location.
	 *
	 * @param baseLocation the location to expand
	 * @return false if the iterator has no location to iterate on
	 */
	protected boolean resetHierarchiesIterator(final ILocation baseLocation) {
		// The paths are rewritten in place before reset, so the iteration follows this base
		// location's provided coordinates.
		for (final HierarchyExpansionData data : this.hierarchiesExpansionData) {
			data.setPath(baseLocation);
		}
		this.multiHierarchyIterator.reset();
		return this.multiHierarchyIterator.hasNext();
	}

	/**
	 * Moves the iterator of procedure to its first location,
	 * and immediately set the next location on the builder.
	 * If no expanded location is found, try to move the iterators
	 * of the base hierarchies and start again.
	 * The range coordinates of the levels expanded by the procedure
	 * are reset before each attempt.
	 *
	 * @return false if no expanded location is found
	 */
	protected boolean resetOnFirstProcedureLocation() {
		// When the procedure yields nothing for a level location, that location is skipped and the
		// next one is tried.
		do {
			// This ensures the reader handed to the procedure carries no value left from a
			// previous procedure location.
			this.resetRangeCoordsOnProcedureLevels();

			this.expansionProcedureIt.reset(this.locationBuilder.getReader(), this.expansionCurrentResult);
			if (this.expansionProcedureIt.hasNext()) {
				this.expansionProcedureIt.setNext(this.locationBuilder);
				return true;
			}
		} while (this.computeNextIteratorsLocation());

		return false;
	}

	/**
	 * expandedProcedureLevels is null without a procedure. Callers only get here when
	 * expansionProcedureIt is set, and the two are always set together.
	 */
	protected void resetRangeCoordsOnProcedureLevels() {
		final int len = this.expandedProcedureLevels.size();
		for (int i = 0; i < len; ++i) {
			locationBuilder.setDictionarizedCoordinate(this.expandedProcedureLevels.get(i), -1);
		}
	}

	/**
	 * Compute the next location:
	 * - First iterate on the procedure iterator if it is set
	 * - Then advance the level-based iterator.
	 *
	 * @return false if no location can be computed
	 */
	protected boolean computeNextLocation() {
		// If we have an additional iterator, move it first
		if (this.expansionProcedureIt != null && this.expansionProcedureIt.hasNext()) {
			// The procedure is advanced first, so its locations form the innermost loop under each
			// level location.
			this.resetRangeCoordsOnProcedureLevels();
			this.expansionProcedureIt.setNext(this.locationBuilder);
			return true;
		}

		// Then move the hierarchy-based iterator
		if (this.computeNextIteratorsLocation()) {
			// Reset the additional iterator if any
			return this.expansionProcedureIt == null || this.resetOnFirstProcedureLocation();
		}

		return false;
	}


	/**
	 * Compute the next location based only on the level-based iterator.
	 *
	 * @return false if no location can be computed
	 */
	protected boolean computeNextIteratorsLocation() {
		// values[i] belongs to hierarchiesExpansionData.get(i), because the iterator was built
		// from that list in that order.
		if (this.multiHierarchyIterator != null && this.multiHierarchyIterator.hasNext()) {
			final IAxisMember[] values = this.multiHierarchyIterator.next();

			final int len = values.length;
			for (int i = 0; i < len; i++) {
				this.hierarchiesExpansionData.get(i).setValuesInBuilder(this.locationBuilder, values[i]);
			}

			return true;
		}
		return false;
	}
}
