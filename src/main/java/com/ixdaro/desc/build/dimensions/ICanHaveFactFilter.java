package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.fwk.filtering.ICondition;

/**
 * Both overloads return the cube description builder rather than a dimension or level builder.
 */
public interface ICanHaveFactFilter {

  /**
   * Adds a filter to the facts.
   *
   * <p>This allows to filter directly in the condition some of the facts.
   *
   * @param condition a Quartet FS condition object to create the condition
   * @return the cube factory builder
   */
  ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition);

  /**
   * Applies the given filter.
   *
   * @param filter the filter to be parsed
   * @return the cube factory builder
   */
  default ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
      IFilterDescription filter) {
    // Only the description's condition is used. A null filter throws NullPointerException here.
    return withFilter(filter.getCondition());
  }
}
