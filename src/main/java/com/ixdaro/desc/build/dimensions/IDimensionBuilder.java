package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanHaveMeasureGroup;
import com.ixdaro.desc.build.ICanHide;
import com.syvirel.biz.pivot.cube.dimension.IDimension;

/**
 * Dimension stage. withHierarchyOfSameName reuses the dimension name. Dimension property values
 * take strings only.
 */
public interface IDimensionBuilder
    extends ICanStartBuildingHierarchy, ICanHaveMeasureGroup<IDimensionBuilder>, ICanHide<IDimensionBuilder> {

  /**
   * Marks the builder to start the creation of a hierarchy with the same name as the dimension.
   *
   * @return the current builder
   */
  IHierarchyBuilder withHierarchyOfSameName();

  /**
   * Specifies the type of the dimension.
   *
   * @param dimensionType type of the dimension
   * @return the current builder
   */
  IDimensionBuilder withType(final IDimension.DimensionType dimensionType);

  /**
   * Adds a custom property to the dimension.
   *
   * @param key key of the property
   * @param value value of the property
   * @return the current builder
   */
  IDimensionBuilder withDimensionProperty(String key, String value);
}
