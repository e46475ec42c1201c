package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.cube.provider.impl.IsPointGrantedCompiledFilter;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PointLocation;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the procedure on the points contributed during the transaction to refine the expansion of a {@link
 * ILocation location}.
 *
 */
public class JustInTimeExpandLocationProcedure {
  /**
   * The mapping's hierarchy indices are one higher than the location's, hence the -1 here and the
   * h + 1 in expandLocation.
   */
  private static final Logger logger = Logger.getLogger(JustInTimeExpandLocationProcedure.class.getName());

  protected final IHierarchicalMapping mapping;
  /** The hierarchies, standard + potential extra ones used for filtering. */
  protected final List<? extends IHierarchy> hierarchies;
  protected final ILocation originalLocation;
  protected final boolean locationIsRange;
  protected final ILocationPattern locationPattern;
  protected final List<? extends ILevelInfo> analysisLevelsToExpand;
  // Fields initialized to manage the different kinds of location: flat, set or range.
  protected boolean locationIsFlat;
  protected final int[] flatPattern;
  protected final int[][] nonFlatPattern;
  protected final int[] expressedCoordinates;
  protected final int[] rangeCoords;

  /** The list of all the contributed point that will be provided as output of the JiT expansion. */
  protected final IntegerArrayDictionary projectionIndex;
  protected final IsPointGrantedCompiledFilter compiledFilter;
  protected final int maxSize;

  /**
   * Constructor.
   *
   * @param originalLocation The location to expand.
   * @param cleanseLocation originalLocation cleansed.
   * @param analysisLevelsToExpand The levels requested for expansion. Null to expand all levels.
   * @param hierarchies Hierarchies/levels.
   * @param compiledFilter Filter to remove some points from the projection.
   * @param mapping the mapping.
   * @param maxSize The maximum expected size of the result. See {@link #complete()}.
   */
  public JustInTimeExpandLocationProcedure(
      ILocation originalLocation,
      ILocation cleanseLocation,
      List<? extends ILevelInfo> analysisLevelsToExpand,
      List<? extends IHierarchy> hierarchies,
      IsPointGrantedCompiledFilter compiledFilter,
      IHierarchicalMapping mapping,
      int maxSize) {
    this.originalLocation = originalLocation;
    this.analysisLevelsToExpand = analysisLevelsToExpand;
    this.hierarchies = hierarchies;
    this.compiledFilter = compiledFilter;
    this.mapping = mapping;
    this.maxSize = maxSize;

    // Both flags come from the cleansed location, which is also the one used to build the
    // patterns.
    this.locationIsRange = cleanseLocation.isRange();
    this.locationPattern = cleanseLocation.createRangeCoordPattern();
    this.locationIsFlat = true;

    // Create the patterns for 1) expressed coordinates in the location,
    // 2) potential range definitions in the location (may be more than flat).
    final int length = mapping.getStandardCoordinateCount();
    // expressedCoords holds coordinate indices, while discRangeCoord holds positions within
    // expressedCoords. addToProjectionIndex relies on that second indexing.
    int expressedCoordsCount = 0;
    int[] expressedCoords = new int[length];
    int discRangeCoordCount = 0;
    int[] discRangeCoord = new int[length];
    for (int i = 0; i < length; i++) {
      final int h = mapping.getHierarchyIndex(i) - 1;
      final int l = mapping.getLevelIndex(i);
      // A level counts as expressed only when its index is below the location's depth for that
      // hierarchy.
      if (l < cleanseLocation.getLevelDepth(h)) {
        // Level is expressed in the location.
        expressedCoords[expressedCoordsCount] = i;
        final Object coord = cleanseLocation.getCoordinate(h, l);
        // A null (wildcard) coordinate is a range coordinate but keeps the location flat. Only a
        // Collection forces the per-coordinate member sets.
        if (coord == null) {
          // range coordinate
          discRangeCoord[discRangeCoordCount++] = expressedCoordsCount;
        } else if (coord instanceof Collection) {
          // range/union
          discRangeCoord[discRangeCoordCount++] = expressedCoordsCount;
          locationIsFlat = false;
        }
        expressedCoordsCount++;
      }
    }
    // Example: expressed coordinates 0, 2 and 5, with only coordinate 2 a wildcard, give
    // expressedCoordinates [0, 2, 5] and rangeCoords [1].
    this.expressedCoordinates = Arrays.copyOf(expressedCoords, expressedCoordsCount);
    this.rangeCoords = Arrays.copyOf(discRangeCoord, discRangeCoordCount);

    // Depending on the filter type
    // -> Flat
    if (locationIsFlat) {
      // flatPattern is indexed by coordinate index, and -1 there accepts any member (see
      // isMatching).
      this.flatPattern = mapping.locationToPoint(cleanseLocation);
      this.nonFlatPattern = null;
    } else {
      // -> Union
      this.flatPattern = null;
      this.nonFlatPattern = mapping.locationToPoints(cleanseLocation);
    }

    this.projectionIndex = new IntegerArrayDictionary();
  }

  /**
   * Processes the given point index to extract the contributed partial points that match the
   * location pattern.
   *
   * @param pointIndex Points written by contributions.
   */
  public boolean process(IPointList pointIndex) {
    if (flatPattern == null && nonFlatPattern == null) {
      // if every measures from this query are base, we might not have a pattern
      // in that case we don't expand the location
      return true;
    }

    // transferCoordinates fills coordinates in the order of expressedCoordinates, so
    // coordinates[i] belongs to coordinate expressedCoordinates[i].
    final int[] filters = this.expressedCoordinates;
    final int[] coordinates = new int[filters.length];
    // The buffer spans every standard coordinate because the compiled filter tests the full point.
    // It is reused across points to avoid allocating per point.
    final int[] buffer = new int[this.mapping.getStandardCoordinateCount()];

    for (int pos = 0; pos < pointIndex.size(); ++pos) {
      pointIndex.transferCoordinates(pos, filters, coordinates);

      if (isMatching(coordinates, pointIndex, pos, buffer)) {
        addToProjectionIndex(coordinates);
        // A non-range location has a single result point, so the first match is enough. Returning
        // false tells the caller to stop feeding this list.
        if (!this.locationIsRange) {
          // Early exit: single point result is enough no iteration required.
          return false;
        }
        // The stop happens once maxSize + 1 distinct points are held. Example: with maxSize 2, the
        // third distinct point stops the scan, and complete() then returns null in its simple
        // path.
        if (maxSize >= 0 && projectionIndex.size() > maxSize) {
          // NOTE: if maxSize < 0, no limit in size.
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks whether the partial point read from the point index matches the location.
   *
   * @param coordinates Partial point to test.
   * @param pointIndex For general location, the complete point to test against the filters.
   * @param pointPos Position of the point to test in {@code pointIndex}.
   * @param buffer For general location, faster read of the point into a given buffer.
   * @return True if the partial point matches the location.
   */
  protected boolean isMatching(
      final int[] coordinates,
      final IPointList pointIndex,
      final int pointPos,
      final int[] buffer) {
    final int[] expressedCoords = this.expressedCoordinates;
    final int expressedCoordsLen = expressedCoords.length;

    if (this.locationIsFlat) {
      final int[] pattern = this.flatPattern;
      for (int i = 0; i < expressedCoordsLen; ++i) {
        // The pattern is indexed by coordinate index, not by position, and -1 matches any member.
        final int patternCoord = pattern[expressedCoords[i]];
        if (patternCoord != -1 && patternCoord != coordinates[i]) {
          return false;
        }
      }
    } else {
      final int[][] nonFlatPattern = this.nonFlatPattern;
      for (int i = 0; i < expressedCoordsLen; ++i) {
        final int expectedCoord = coordinates[i];
        final int[] coords = nonFlatPattern[expressedCoords[i]];
        // A one-element array is an exact member or a -1 wildcard. A longer one is an explicit
        // member set, where -1 gets no special meaning.
        if (coords.length == 1) {
          // Not a set or range
          final int patternCoord = coords[0];
          if (patternCoord != -1 && patternCoord != coordinates[i]) {
            return false;
          }
        } else {
          boolean matchSet = false;
          for (int j = 0; j < coords.length; ++j) {
            if (coords[j] == expectedCoord) {
              matchSet = true;
              break;
            }
          }
          if (!matchSet) {
            return false;
          }
        }
      }
    }
    // Compiled filter test
    if (this.compiledFilter != null && !this.compiledFilter.isAlwaysTrue()) {
      // The full point is read only after the cheaper pattern test has passed.
      pointIndex.transferCoordinates(pointPos, buffer);
      return this.compiledFilter.test(buffer);
    }
    return true;
  }

  /**
   * Keeps only the range coordinates of the matched point, in rangeCoords order. The dictionary
   * maps an equal partial point to the same entry, so duplicates collapse.
   */
  protected void addToProjectionIndex(final int[] coordinates) {
    // Add point to projection index
    final int length = this.rangeCoords.length;
    final int[] partialPattern = new int[length];
    for (int i = 0; i < length; ++i) {
      partialPattern[i] = coordinates[this.rangeCoords[i]];
    }
    this.projectionIndex.map(partialPattern);
  }

  /**
   * Completes the execution of the procedure and returns the result, i.e. the list of all expanded
   * locations (resp. full member locations). All locations will be identical to {@link
   * #originalLocation}, except the expanded coordinates which will replace the coordinates of the
   * location at the corresponding coordinate index.
   *
   * @return Null if the number of locations found is above {@link #maxSize}, the (possibly empty)
   *     result otherwise.
   */
  public List<ILocation> complete() {
    final int distinctPointCount = projectionIndex.size();
    final IHierarchicalMapping mapping = this.mapping;

    if (this.analysisLevelsToExpand == null) {
      // Too many distinct points means the expansion is rejected as a whole (null) rather than
      // truncated.
      if (this.maxSize >= 0 && distinctPointCount > this.maxSize) {
        return null;
      }

      // Simple case: easy to directly generate the locations because no expansion is required.
      List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
      for (int p = 0; p < distinctPointCount; ++p) {
        final int[] partialPoint = projectionIndex.read(p);
        // The partial point supplies values only for the range coordinates. locationPattern
        // provides the rest.
        final ILocation location = new PointLocation(mapping, locationPattern, partialPoint);
        expandedLocations.add(location);
      }

      return expandedLocations;
    } else {
      // Expression constraint => use a LocationExpandingIterator to correctly set coordinates.
      final LocationExpandingIterator iterator =
          new LocationExpandingIterator(
              originalLocation, mapping, analysisLevelsToExpand, hierarchies);

      List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
      for (int p = 0; p < distinctPointCount; ++p) {
        final int[] partialPoint = projectionIndex.read(p);
        final ILocation location = new PointLocation(mapping, locationPattern, partialPoint);
        // The callback asks to stop once the list exceeds maxSize locations. An incomplete
        // iteration turns the whole result into null.
        boolean completed =
            iterator.forEach(
                location,
                locationReader -> {
                  expandedLocations.add(locationReader.asImmutable());

                  return maxSize < 0 || expandedLocations.size() <= maxSize;
                });
        if (!completed) {
          return null;
        }
      }
      return expandedLocations;
    }
  }

  /**
   * Performs the expansion of a bunch of locations with the Just In Time procedure.
   *
   * @param mapping Target mapping.
   * @param expansionContext Contains data gathered on the unexpanded query that is required for its
   *     expansion.
   * @param hierarchies Mapping hierarchies, may include extra hierarchies that are only used for
   *     filtering.
   * @param locations Unevaluated locations to expand.
   * @param impactedContributionsPointsPerCollector List of point indexes, one per transaction
   *     collector.
   * @param impactedRemovalsPointsPerCollector Same as {@code
   *     impactedContributionsPointsPerCollector}, but for removals.
   * @param maxSize The maximum number of expanded locations that can be returned.
   * @param printTimings Whether to print the timings of this resolution.
   * @return the set of all expanded locations, an empty set if the compiled filter rejects every
   *     point, or null if the expansion of one of the input locations failed. See {@link
   *     #complete()}.
   */
  public static Set<ILocation> expandLocations(
      IHierarchicalMapping mapping,
      JustInTimeTransaction.JustInTimeAggregateCollectorExpansionContext expansionContext,
      List<? extends IHierarchy> hierarchies,
      Collection<? extends ILocation> locations,
      List<IPointList> impactedContributionsPointsPerCollector,
      List<IPointList> impactedRemovalsPointsPerCollector,
      int maxSize,
      boolean printTimings) {
    long start = System.nanoTime();
    // Unlike the procedure, this path requires a non-null compiled filter.
    final IsPointGrantedCompiledFilter compiledFilter = expansionContext.compiledFilter;
    // When no point can pass the filter, the result is empty without scanning any point list.
    if (compiledFilter.isAlwaysFalse()) {
      return Collections.emptySet();
    }
    // The results of every location accumulate in one set, so locations produced twice are kept
    // once.
    Set<ILocation> results = new LocationSet();
    for (ILocation location : locations) {
      var expandedLocations =
          expandLocation(
              mapping,
              hierarchies,
              location,
              compiledFilter,
              impactedContributionsPointsPerCollector,
              impactedRemovalsPointsPerCollector,
              maxSize,
              printTimings,
              results);

      // One failed location discards everything already gathered, and the log reports "infinite".
      if (!expandedLocations) {
        results = null;
        break;
      }
    }
    if (printTimings && logger.isLoggable(Level.INFO)) {
      var elapsed = System.nanoTime() - start;
      logger.info(
          JustInTimeExpandLocationProcedure.class.getSimpleName()
              + " expanded "
              + locations.size()
              + " locations into "
              + (results == null ? "infinite" : results.size())
              + " locations, in "
              + TimeUnit.NANOSECONDS.toMillis(elapsed)
              + "ms.");
    }
    return results;
  }

  /**
   * Expands a single independent location.
   *
   * @param mapping Target mapping.
   * @param hierarchies Mapping hierarchies, may include extra hierarchies that are only used for
   *     filtering.
   * @param location Unevaluated location to expand.
   * @param compiledFilter Filter to remove some points from the expansion.
   * @param impactedContributionsPointsPerCollector List of point indexes, one per transaction
   *     collector.
   * @param impactedRemovalsPointsPerCollector Same as {@code
   *     impactedContributionsPointsPerCollector} for removals.
   * @param maxSize Maximum size of the results. If the expanded location would be too big,
   *     there is no expansion done.
   * @param printTimings Whether to print the timings of this resolution.
   * @param results Where to add all new locations in case of success.
   * @return True if the expansion was successful.
   */
  public static boolean expandLocation(
      IHierarchicalMapping mapping,
      List<? extends IHierarchy> hierarchies,
      ILocation location,
      IsPointGrantedCompiledFilter compiledFilter,
      List<IPointList> impactedContributionsPointsPerCollector,
      List<IPointList> impactedRemovalsPointsPerCollector,
      int maxSize,
      boolean printTimings,
      Set<ILocation> results) {
    long start = System.nanoTime();
    // No expansion required if all levels are precised in the location (i.e. single point)
    final ILocation cleanseLocation = LocationUtil.cleanseLocation(location, mapping, true);
    List<ILevelInfo> levelsToExpand = null;
    final int numHierarchies = location.getHierarchyCount();
    for (int h = 0; h < numHierarchies; ++h) {
      List<? extends ILevel> levels = hierarchies.get(h + 1).getLevels();
      for (int l = cleanseLocation.getLevelDepth(h); l < location.getLevelDepth(h); ++l) {
        // Only a wildcard on the first level of a hierarchy is handled. Otherwise the expansion
        // fails.
        if (l > 0) {
          // Multilevel expansion, cannot use Just in time
          return false;
        }
        // levelsToExpand stays null when no level needs expansion, which selects the simple path
        // in complete().
        if (levelsToExpand == null) {
          levelsToExpand = new ArrayList<>();
        }
        levelsToExpand.add(levels.get(l).getLevelInfo());
      }
    }
    final JustInTimeExpandLocationProcedure procedure =
        new JustInTimeExpandLocationProcedure(
            location,
            cleanseLocation,
            levelsToExpand,
            hierarchies,
            compiledFilter,
            mapping,
            maxSize);
    // Loop on all collectors to expand the location.
    if (impactedContributionsPointsPerCollector != null) {
      for (IPointList impactedPoints : impactedContributionsPointsPerCollector) {
        if (!procedure.process(impactedPoints)) {
          // A stop only ends this loop, so the removal lists below are still processed.
          break;
        }
      }
    }
    if (impactedRemovalsPointsPerCollector != null) {
      for (IPointList impactedPoints : impactedRemovalsPointsPerCollector) {
        if (!procedure.process(impactedPoints)) {
          break;
        }
      }
    }
    // Collect the expanded locations
    var expansionResult = procedure.complete();
    var contributedResult = false;
    if (expansionResult != null) {
      // Results are added before the size check, so a false return can follow a partial addition.
      results.addAll(expansionResult);
      // NOTE: if maxSize < 0, no limit in size.
      contributedResult = maxSize < 0 || expansionResult.size() <= maxSize;
    }
    if (printTimings && logger.isLoggable(Level.INFO)) {
      var elapsed = System.nanoTime() - start;
      logger.info(
          JustInTimeExpandLocationProcedure.class.getSimpleName()
              + " expanded "
              + location
              + " into "
              + results.size()
              + " locations, in "
              + TimeUnit.NANOSECONDS.toMillis(elapsed)
              + "ms.");
    }
    return contributedResult;
  }
}
