package com.ixdaro.desc.build.dimensions;

/**
 * A fresh hierarchy builder. It can take options, be marked factless, start levels, or switch to a
 * store as its level source.
 */
public interface IHierarchyBuilder
    extends ICommonHierarchyBuilder<IHierarchyBuilder>,
        ICanBeFactless,
        ICanStartBuildingLevel {

  /**
   * Creates a new level with the same name as the hierarchy.
   *
   * @return the level builder for the new level
   */
  ICanBuildLevelBuilder withLevelOfSameName();
}
