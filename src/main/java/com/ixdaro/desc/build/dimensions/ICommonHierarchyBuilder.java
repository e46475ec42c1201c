package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanHaveFolder;
import com.ixdaro.desc.build.ICanHide;

/**
 * Options shared by IHierarchyBuilder and FromStoreHierarchyBuilder. Hierarchy property values
 * take strings only, unlike level properties, which take any Object.
 */
public interface ICommonHierarchyBuilder<BuilderT>
    extends ICanBeDefaultHierarchy<BuilderT>,
        ICanHaveFolder<BuilderT>,
        ICanHide<BuilderT>,
        ICanBeSlicing<BuilderT> {

  /**
   * Marks the hierarchy as virtual.
   *
   * @return the current builder
   */
  BuilderT virtual();

  /**
   * Adds custom properties to the hierarchy.
   *
   * @param key key of the property
   * @param value value of the property
   * @return the current builder
   */
  BuilderT withHierarchyProperty(String key, String value);
}
