package com.syvirel.biz.pivot.cube.hierarchy;

import java.util.List;

/**
 * Aggregate level and hierarchy information used by {@link ILevelInfo}
 *
 */
public interface IHierarchyAndLevelInfo {

  /**
   * @return the hierarchy the level belongs to.
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * @return internals of the level the info target
   */
  List<ILevelInfo> getLevels();

}
