/*
 * Declares the metric names for pivot epochs and aggregate-provider sizes and memory, plus two
 * further string keys, on top of the IMetricExporter contract; implementations must set up their
 * meters through initializeMeters.
 */
package com.ixdaro.monitoring.export;

public interface IPivotMetricExporter extends IMetricExporter {
  public static final String PIVOT_CURRENT_EPOCH = "pivot_current_epoch";
  public static final String PIVOT_OLDEST_EPOCH = "pivot_oldest_epoch";
  public static final String AGGREGATE_PROVIDER_POINTS_COUNT = "aggregate_provider_point_list_size";
  public static final String AGGREGATE_PROVIDER_POINTS_MEMORY_FOOTPRINT = "aggregate_provider_point_list_memory_footprint";
  public static final String AGGREGATE_PROVIDER_STORE_ON_HEAP = "aggregate_provider_aggregate_store_on_heap";
  public static final String AGGREGATE_PROVIDER_STORE_OFF_HEAP = "aggregate_provider_aggregate_store_off_heap";
  public static final String AGGREGATE_PROVIDER_BITMAP_INDEX_SIZE = "aggregate_provider_bitmap_memory_footprint";
  public static final String AGGREGATE_PROVIDER_BITMAP_DATA_INDEX_SIZE = "aggregate_provider_bitmap_data_memory_footprint";

  /**
   * Interface fields without modifiers are still implicitly public static final, just like the
   * constants declared explicitly above.
   */
  String PIVOT_ID = "pivotId";
  String AGGREGATE_PROVIDER_STRING = "aggregate_provider";

  void initializeMeters();
}
