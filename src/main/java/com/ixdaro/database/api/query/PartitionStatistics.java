package com.ixdaro.database.api.query;

import lombok.Value;

/** Statistics of a partition of a table. */
@Value
public class PartitionStatistics {

  /** The id of the partition. */
  long partitionId;

  /** The size of the partition, negative when unknown. */
  long size;

  /** The highest row id of the partition. */
  long maxRowId;
}
