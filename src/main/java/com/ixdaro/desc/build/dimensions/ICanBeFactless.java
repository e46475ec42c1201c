package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.IAggregationProcedureBuilder;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanHaveFormatter;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

/**
 * factless and notFactless return IHierarchyBuilder. fromStore switches to a separate chain whose
 * levels come from store fields.
 */
public interface ICanBeFactless {

  /**
   * Marks the hierarchy factless.
   *
   * @return the current builder
   */
  IHierarchyBuilder factless();

  /**
   * Marks the hierarchy not factless.
   *
   * @return the current builder
   */
  IHierarchyBuilder notFactless();

  /**
   * Starts building the hierarchy from the fields of a given store.
   *
   * @param storeName name of the store to extract the fields from.
   * @return the current builder
   */
  FromStoreHierarchyBuilder fromStore(String storeName);

  /**
   * Store-based hierarchy chain. It keeps the common hierarchy options and aggregation procedures,
   * but levels are started only from the store.
   */
  interface FromStoreHierarchyBuilder
      extends ICommonHierarchyBuilder<FromStoreHierarchyBuilder>,
          IAggregationProcedureBuilder.IOnHierarchyAggregationProcedureBuilder<FromStoreHierarchyBuilder>,
          CanStartBuildingLevelFromStore {

    /**
     * Creates a new level from a field of a given store. The level and the field will
     * have the specified name.
     *
     * @return the current builder
     */
    FromStoreLevelBuilder withLevelOfSameName();
  }

  interface CanStartBuildingLevelFromStore {

    /**
     * Creates a new level from a field of a given store. Specifies a name for the level
     * to be created from the given store.
     *
     * @param levelName name of the level you just created.
     * @return the builder of the created level
     */
    FromStoreLevelBuilder withLevel(String levelName);
  }

  /**
   * A level here has no field yet. Only withFieldName leads to the stage that can add more levels,
   * start other dimensions or build.
   */
  interface FromStoreLevelBuilder extends ICanHaveFormatter<FromStoreLevelBuilder> {

    /**
     * Specifies the name of the field to extract the level from.
     *
     * @param fieldName name of the field to use
     * @return the builder of the created level
     */
    CanBuildFromStoreLevelBuilder withFieldName(String fieldName);

    /**
     * Adds a custom property to the level's properties.
     *
     * @param key key of the property
     * @param value value of the property
     * @return the current builder
     */
    FromStoreLevelBuilder withLevelProperty(String key, Object value);
  }

  /**
   * After the field is named, the chain can add more store levels, start other dimensions or
   * hierarchies, or build the cube.
   */
  interface CanBuildFromStoreLevelBuilder
      extends ICanStartBuildingLevel.ICommonLevelBuilder<CanBuildFromStoreLevelBuilder>,
          CanStartBuildingLevelFromStore,
          ICanStartBuildingDimensions,
          ICanStartBuildingHierarchy,
          ICanBuildCubeDescription<IActivePivotInstanceDescription> {}
}
