package com.syvirel.biz.pivot.cube.hierarchy;

import com.ixdaro.copper.HierarchyIdentifier;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.io.Serializable;

/**
 * Meta-data exposed about a {@link IHierarchy hierarchy}.
 *
 */
public interface IHierarchyInfo extends IOlapElement, Serializable {

  /**
   * Get the index of the hierarchy in the dimension it belongs to.
   * <p/>
   * <p>
   * The first hierarchy in a dimension has ordinal 0, the second has ordinal 1, and so forth.
   * </p>
   *
   * @return the index of the hierarchy in the dimension it belongs to.
   */
  int getOrdinal();

  /**
   * @return the dimension this hierarchy belongs to.
   */
  IDimensionInfo getDimensionInfo();

  /**
   * @return the folder of the hierarchy (null if root)
   */
  String getFolder();

  /**
   * Return whether or not the element is visible to clients by default
   */
  boolean getDefaultVisibility();

  /**
   * @return true if this hierarchy is purely virtual (no concrete {@link ISelectionField} to extract
   * its values), false otherwise.
   */
  boolean isVirtual();

  /**
   * get the hierarchy information. We recommend using {@link #getIdentifier()},
   * rather than the methods defined above to retrieve information about a hierarchy and its owner
   * dimension.
   * An identifier is a "lite" version of the hierarchy info, containing only the information
   * required to uniquely identify its owner dimension and itself.
   * @return the hierarchy info.
   */
  HierarchyIdentifier getIdentifier();
}
