package com.ixdaro.pivot.private_.source.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.util.impl.StreamUtil;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides utility methods to work on the hierarchy/levels of a cube.
 */
final class HierarchyScaffolding {

  /**
   * The hierarchies of the cube, mapped to their levels.
   */
  private final Map<HierarchyIdentifier, List<LevelIdentifier>> hierarchies;
  /**
   * The first level of each hierarchy which can be part of an aggregate provider but does not have its
   * {@link IHierarchyDescription#isAllMembersEnabled() all member enabled}.
   */
  private final List<LevelIdentifier> mandatoryLevels;

  /**
   * Parameter constructor.
   *
   * @param description The {@link IActivePivotDescription description} of the cube for which the scaffolding is created.
   * It is assumed to be just enough filled to compute the content of this class (levels and hierarchies), not more.
   */
  public HierarchyScaffolding(final IActivePivotDescription description) {
    // This stream is lazy and is consumed once, when the map is built below. A hierarchy is kept
    // only if it is linked to the base store and has at least one eligible level.
    final var hierarchies =
        description.getAxisDimensions().getValues().stream()
            .flatMap(
                dimension ->
                    dimension.getHierarchies().stream()
                        .filter(HierarchyScaffolding::canBePartOfAggregateProvider)
                        .map(
                            hierarchy ->
                                Map.entry(
                                    new HierarchyIdentifier(dimension.getName(), hierarchy.getName()),
                                    getLevelsWhichCanBePartOfAggregateProvider(hierarchy))));
    this.hierarchies =
        hierarchies
            .map(
                entry ->
                    Map.entry(
                        entry.getKey(), extractLevels(entry.getKey(), entry.getValue())))
            .collect(StreamUtil.entriesToUnmodifiableMap());

    // The hierarchy filter is applied again here, so every identifier is a key of
    // this.hierarchies. get(0) cannot fail because kept hierarchies never have empty level lists.
    // For example, a hierarchy [Year, Month] without an All member contributes Year.
    this.mandatoryLevels =
        description
            .getAxisDimensions()
            .getValues()
            .stream()
            .flatMap(
                dimension ->
                    dimension
                        .getHierarchies()
                        .stream()
                        .filter(HierarchyScaffolding::canBePartOfAggregateProvider)
                        .filter(hierarchy -> !hierarchy.isAllMembersEnabled())
                        .map(hierarchy -> new HierarchyIdentifier(dimension.getName(), hierarchy.getName())))
            .map(hierarchy -> this.hierarchies.get(hierarchy).get(0))
            .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Checks if the given hierarchy can be part of an aggregate provider.
   *
   * @param hierarchy The {@link HierarchyIdentifier} to check.
   *
   * @return <code>true</code> if the given hierarchy exists and it can be part of an aggregate provider,
   * <code>false</code> otherwise.
   */
  public boolean canBePartOfAggregateProvider(final HierarchyIdentifier hierarchy) {
    return this.hierarchies.containsKey(hierarchy);
  }

  /**
   * Checks if the given hierarchy can be part of an aggregate provider.
   *
   * @param hierarchy The {@link IHierarchyDescription hierarchy} to check.
   *
   * @return <code>true</code> if the given hierarchy is linked to the base store and has at least one level which can
   * be part of an aggregate provider, <code>false</code> otherwise.
   */
  private static boolean canBePartOfAggregateProvider(final IHierarchyDescription hierarchy) {
    // The isEmpty check is what guarantees that every stored level list is non-empty, which
    // getMandatoryLevels and the slicing methods rely on.
    return ActivePivotSchemaBuilder.isLinkedToBaseStore(hierarchy)
        && !getLevelsWhichCanBePartOfAggregateProvider(hierarchy).isEmpty();
  }

  /**
   * Returns the list of levels from the given hierarchy that can be part of an aggregate provider.
   *
   * @param hierarchy The {@link IHierarchyDescription hierarchy} to get the levels from.
   *
   * @return The list of levels that can be part of an aggregate provider.
   */
  private static List<IAxisLevelDescription> getLevelsWhichCanBePartOfAggregateProvider(
      final IHierarchyDescription hierarchy) {
    // For an analysis hierarchy, levels A(field), B(no field), C(field) yield only [A]: C is
    // dropped even though it has a field.
    if (hierarchy.isAnalysisHierarchyDescription()) {
      // For an analysis hierarchy, it is all levels before the first one without a selection field.
      return hierarchy.getLevels()
          .stream()
          .takeWhile(level -> level.getSelectionField() != null)
          .collect(Collectors.toUnmodifiableList());
    }
    return hierarchy.getLevels();
  }

  /**
   * Gets a hierarchy's level.
   *
   * @param hierarchy The hierarchy to get the levels from.
   *
   * @return The level associated with this hierarchy, it is assumed that the levels are ordered by
   * depth in the hierarchy and never empty.
   */
  public List<LevelIdentifier> getLevels(final HierarchyIdentifier hierarchy) {
    // The assert runs only with -ea. Without it, an unknown hierarchy returns null.
    final List<LevelIdentifier> levels = this.hierarchies.get(hierarchy);
    assert null != levels : hierarchy;
    return levels;
  }

  /**
   * Collects this scaffolding's levels.
   *
   * @return The levels.
   */
  public Set<LevelIdentifier> getLevels() {
    // The result is a Set, so depth order and hierarchy grouping are lost.
    return this.hierarchies.values()
        .stream()
        .flatMap(List::stream)
        .collect(Collectors.toSet());
  }

  /**
   * @return The {@link HierarchyIdentifier identifiers} of the hierarchies referenced by this scaffolding.
   */
  public List<HierarchyIdentifier> getHierarchies() {
    // The result is an unmodifiable copy in map iteration order, not depth or declaration order.
    return List.copyOf(this.hierarchies.keySet());
  }

  /* ***********************************
   *
   * Various ordered selection utilities
   *
   * ***********************************/

  /**
   * Finds all levels from the given one up to the root of the hierarchy it belongs to.
   *
   * @param level The {@link LevelIdentifier level} to start from.
   *
   * @return Collection of the levels from the given one up to the root of the hierarchy it belongs to.
   */
  public Collection<LevelIdentifier> findSelfAndLevelsAbove(final LevelIdentifier level) {
    // For levels [Year, Month, Day], Month gives [Year, Month]. A level not in the list gives
    // indexOf -1, so the result is empty.
    final List<LevelIdentifier> levels = getLevels(level.getHierarchy());
    final int selfPosition = levels.indexOf(level);
    return levels.subList(0, selfPosition + 1); // subList works as a slice
  }

  /**
   * Finds all levels from the given one down to the leaf of the hierarchy it belongs to.
   *
   * @param level The {@link LevelIdentifier level} to start from.
   *
   * @return Collection of the levels from the given one down to the leaf of the hierarchy it belongs to.
   */
  public Collection<LevelIdentifier> findSelfAndLevelsBelow(final LevelIdentifier level) {
    // For levels [Year, Month, Day], Month gives [Month, Day]. A level not in the list gives -1,
    // and subList then throws IndexOutOfBoundsException.
    final List<LevelIdentifier> levels = getLevels(level.getHierarchy());
    final int selfPosition = levels.indexOf(level);
    // upper bound is exclusive, so levels.size() keeps the leaf
    return levels.subList(selfPosition, levels.size()); // subList works as a slice
  }

  /**
   * Extracts the {@link LevelIdentifier}s from the levels.
   *
   * @param hierarchyId The hierarchy the levels belong to.
   * @param levelDescriptions The level descriptions.
   * @return The identifiers of the given levels.
   */
  private static List<LevelIdentifier> extractLevels(
      HierarchyIdentifier hierarchyId, List<? extends IAxisLevelDescription> levelDescriptions) {
    return levelDescriptions.stream()
        .map(level -> new LevelIdentifier(hierarchyId, level.getLevelName()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The result is unmodifiable, with at most one level per hierarchy, in dimension then hierarchy
   * order.
   */
  public List<LevelIdentifier> getMandatoryLevels() {
    return mandatoryLevels;
  }
}
