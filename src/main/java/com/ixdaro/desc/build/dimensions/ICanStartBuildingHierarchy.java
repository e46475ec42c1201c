package com.ixdaro.desc.build.dimensions;

import java.util.Arrays;
import java.util.List;

/**
 * A hierarchy can be started as a regular hierarchy, as an analysis hierarchy, or as an analysis
 * hierarchy in a named dimension.
 */
public interface ICanStartBuildingHierarchy {

  /**
   * Marks the builder to start the creation of the following hierarchy.
   *
   * @param name name of the next hierarchy
   * @return the current builder
   */
  IHierarchyBuilder withHierarchy(String name);

  /**
   * Creates an analysis hierarchy.
   *
   * @param hierarchyName the name of the hierarchy
   * @return the current builder
   */
  IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName);

  /**
   * Creates an analysis hierarchy.
   *
   * @param dimensionName the name of the dimension, which the hierarchy would be inserted
   * @param hierarchyName the name of the hierarchy
   * @return the current builder
   */
  IAnalysisHierarchyBuilder withAnalysisHierarchy(final String dimensionName, final String hierarchyName);

  /**
   * Marks the builder to start the creation of the following hierarchy, given its name.
   * This hierarchy is built with a level, which has the same name.
   *
   * @param name name of the next hierarchy and level
   * @return the current builder
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelHierarchy(final String name) {
    // The hierarchy and its only level share the name. For example, "Currency" gives hierarchy
    // Currency with level Currency.
    return withHierarchy(name).withLevelOfSameName();
  }

  /**
   * Marks the builder to start the creation of several following hierarchy, given their name.
   * These hierarchies have a level, which has the same name as the hierarchy.
   *
   * @param names names of the following hierarchies and levels
   * @return the current builder
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelHierarchies(final String... names) {
    return withSingleLevelHierarchies(Arrays.asList(names));
  }

  /**
   * Marks the builder to start the creation of several following hierarchy, given their name.
   * These hierarchies have a level, which has the same name as the hierarchy.
   *
   * @param names names of the following hierarchies and levels
   * @return the current builder
   * @throws IllegalArgumentException if the list passed in arguments contain less than one name
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelHierarchies(final List<String> names) {
    // An empty list is rejected before get(0), since the chain needs a first hierarchy.
    if (names.isEmpty()) {
      throw new IllegalArgumentException(
          "Hierachy names list should contain at least one hierarchy name.");
    }
    final String first = names.get(0);
    // subList is a view of the input list, so the list must not change while the loop runs.
    final List<String> next = names.subList(1, names.size());
    // Later hierarchies chain from the previous level builder in list order. Duplicate names are
    // passed on without any check here.
    ICanStartBuildingLevel.ICanBuildLevelBuilder resultBuilder = withSingleLevelHierarchy(first);
    for (final String level : next) {
      resultBuilder = resultBuilder.withSingleLevelHierarchy(level);
    }
    return resultBuilder;
  }
}
