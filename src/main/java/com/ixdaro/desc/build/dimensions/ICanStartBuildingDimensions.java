package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Entry point for dimensions. The single-level helpers below all chain through withDimension.
 */
public interface ICanStartBuildingDimensions {

  /**
   * Marks the builder to start the creation of the following dimension.
   *
   * @param name name of the next dimension
   * @return the current builder
   */
  IDimensionBuilder withDimension(String name);

  /**
   * Specifies a way to add several dimensions at once.
   *
   * @param adder the method to be used to add several dimensions at once.
   * @return the cube builder
   */
  ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(
      DimensionsAdder adder);

  /**
   * Marks the builder to start the creation of the following dimension, given its name.
   * This dimension is built with a hierarchy and a level named the same as the dimension.
   *
   * @param name name of the next dimension, hierarchy and level
   * @return the current builder
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelDimension(final String name) {
    // The dimension, its hierarchy and its level all get the given name. For example, "Desk" gives
    // dimension Desk, hierarchy Desk, level Desk.
    return withDimension(name).withHierarchyOfSameName().withLevelOfSameName();
  }

  /**
   * Marks the builder to start the creation of several following dimension, given their name.
   * These dimensions have a hierarchy and a level named the same as the dimension.
   *
   * @param names names of the following dimensions, hierarchies and levels
   * @return the current builder
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelDimensions(final String... names) {
    // A null array fails in Arrays.asList with NullPointerException. Zero names reaches the
    // empty-list check below.
    return withSingleLevelDimensions(Arrays.asList(names));
  }

  /**
   * Marks the builder to start the creation of several following dimension, given their name.
   * These dimensions have a hierarchy and a level named the same as the dimension.
   *
   * @param names names of the following dimensions, hierarchies and levels.
   * @return the current builder
   * @throws IllegalArgumentException if the list passed in arguments contain less than one name
   */
  default ICanStartBuildingLevel.ICanBuildLevelBuilder withSingleLevelDimensions(final List<String> names) {
    // An empty list has no first dimension to start the chain, so it is rejected before get(0).
    if (names.isEmpty()) {
      throw new IllegalArgumentException(
          "Dimensions names list should contain at least one dimension name.");
    }
    final String first = names.get(0);
    // subList is a view of the input list, so the list must not change while the loop runs.
    final List<String> next = names.subList(1, names.size());
    // The first dimension starts from this builder. Each later one chains from the level builder
    // returned before, so names are used in list order.
    ICanStartBuildingLevel.ICanBuildLevelBuilder resultBuilder = withSingleLevelDimension(first);
    for (final String level : next) {
      resultBuilder = resultBuilder.withSingleLevelDimension(level);
    }
    return resultBuilder;
  }

  /**
   * Lets callers group dimension definitions in one function that receives this builder and
   * returns the cube builder.
   */
  interface DimensionsAdder
      extends Function<
          ICanStartBuildingDimensions, ICanBuildCubeDescription<IActivePivotInstanceDescription>> {}
}
