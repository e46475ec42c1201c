package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.IClone;

/**
 * Encapsulates an element of a {@link ILevel level} in a {@link IHierarchy hierarchy}.
 * <p/>
 */
public interface IMember extends IOlapElement, IClone<IMember> {

  /**
   * Returns the hierarchy this member belongs to.
   *
   * @return the hierarchy or null if not set
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * Returns the info of the level to which the member belongs to.
   * <p/>
   * <p>
   * To get information about the hierarchy to which the level belongs to, {@link ILevelInfo#getHierarchyInfo()}.
   * </p>
   *
   * @return the info of the level to which the member belongs to.
   */
  ILevelInfo getLevelInfo();

}
