package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.IClone;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Level cube-wide definition.
 * <p>
 */
public interface ILevel extends IOlapElement, IExtendedPluginValue, IClone<ILevel> {

  /** Reserved dimension name for measures. */
  String AXIS = IHierarchy.AXIS;

  /** Reserved hierarchy name for measures. */
  String MEASURE = "Measure";

  /** Name of the branch level. */
  String BRANCH_LEVEL_NAME = "Branch";

  /** Name of the epoch level. */
  String EPOCH_LEVEL_NAME = "Epoch";

  /** Key of the level type property. */
  String LEVEL_TYPE_PROPERTIES = "LevelType";

  /** Name of the All member. */
  String ALLMEMBER = "AllMember";

  /**
   * Return the {@link ILevelInfo}({@link ILevel}) of the current level.
   * <p>
   * Note: the {@link ILevel level} might have a modifiable {@link ILevelInfo level info} (see
   * {@link ILevel#getLevelInfo()}).
   * <p>
   *
   * @return the {@link ILevelInfo}.
   */
  ILevelInfo getLevelInfo();

  /**
   * Return the {@link IHierarchyInfo hierarchy} of the current level.
   * <p>
   * Hierarchy containing {@link #getLevelInfo()}.
   * </p>
   *
   * @return the {@link IHierarchyInfo hierarchy}.
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * Return the level ordinal in the {@link IHierarchyInfo hierarchy}.
   * <p>
   *
   * @return the level ordinal in the {@link com.syvirel.biz.pivot.cube.hierarchy.IHierarchy
   *         hierarchy} .
   */
  int getOrdinal();

}
