package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanHaveFolder;
import com.ixdaro.desc.build.ICanHaveFormatter;
import com.ixdaro.desc.build.ICanHaveMeasureGroup;
import com.ixdaro.desc.build.ICanHide;

/** Builder used to define the Epoch dimension. */
public interface IEpochDimensionBuilder<DescriptionT>
    extends ICanHaveFolder<IEpochDimensionBuilder<DescriptionT>>,
        ICanHaveMeasureGroup<IEpochDimensionBuilder<DescriptionT>>,
        ICanHide<IEpochDimensionBuilder<DescriptionT>>,
        ICanBuildCubeDescription<DescriptionT> {

  /**
   * Marks the builder to start the creation of the epoch level.
   *
   * @return level builder for the epoch level
   */
  EpochLevelBuilder<DescriptionT> withEpochLevel();

  /**
   * Marks the builder to start the creation of the branch level.
   *
   * @return level builder for the branch level
   */
  EpochLevelBuilder<DescriptionT> withBranchLevel();

  /**
   * The epoch and branch levels share this builder. Only formatter and comparator options apply,
   * and end() returns to the epoch dimension so the other level or the build can follow.
   */
  interface EpochLevelBuilder<DescriptionT>
      extends ICanHaveFormatter<EpochLevelBuilder<DescriptionT>>,
          ICanHaveComparator<EpochLevelBuilder<DescriptionT>> {

    /**
     * Ends the creation of the level.
     *
     * @return the builder of the epoch dimension
     */
    IEpochDimensionBuilder<DescriptionT> end();
  }
}
