package com.ixdaro.desc.build.dimensions;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

/**
 * Generic so each level builder keeps its own type after setting the level type.
 */
public interface ICanHaveLevelType<BuilderT> {

  /**
   * Sets the type of the level.
   *
   * @param type the type of the level
   * @return the current builder
   */
  BuilderT withType(final ILevelInfo.LevelType type);
}
