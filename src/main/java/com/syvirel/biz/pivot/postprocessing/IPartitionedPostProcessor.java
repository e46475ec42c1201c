package com.syvirel.biz.pivot.postprocessing;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;
import java.util.List;

/**
 * Post processor that can be computed in a partitioned fashion.
 *
 */
public interface IPartitionedPostProcessor extends IPostProcessor {

  /** Default value for the flag indicating whether partitioning on range levels is allowed */
  boolean DEFAULT_PARTITIONING_ON_RANGE_LEVELS =
      PropertyRegistry.getBoolean(
          IxdaRoProperty.DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY, true);

  /**
   * Computes the final result in a partitioned way, and writes the results to the cell set.
   *
   * @param queriedLocation the location queried
   * @param partitionResults the partitions results to aggregate
   * @param writer writes the results of the compute.
   */
  void reduce(
      ILocation queriedLocation,
      List<IAggregatesRetrievalResult> partitionResults,
      IPostProcessedRetrievalResultWriter writer);

  /**
   * This overrides the no-op default in IPostProcessor. A partitioned post-processor that does not
   * supply its own version fails at once here, rather than silently ignoring the levels it was
   * given.
   */
  @Override
  default void setPartitioningLevels(
      ILocation queriedLocation, Collection<ILevelInfo> partitioningLevels) {
    throw new UnsupportedOperationException(
        IPartitionedPostProcessor.class.getSimpleName()
            + " must define the levels on which they partition.");
  }
}
