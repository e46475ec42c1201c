package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * Analysis specific {@link IHierarchyInfo}.
 *
 * @see IAnalysisHierarchy
 */
public interface IAnalysisHierarchyInfo extends IHierarchyInfo {
  /** @return True if all members are generated, false if we do not use All members. */
  boolean isAllMembersEnabled();

  /** @return true if the hierarchy uses type introspection, false otherwise. */
  boolean useIntrospection();

  /** @return true if the level uses type introspection, false otherwise. */
  boolean getUseIntrospection(int levelId);
}
