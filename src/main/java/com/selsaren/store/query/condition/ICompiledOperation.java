package com.selsaren.store.query.condition;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.set.TIntSet;

/**
 * A compiled operation that can extract a partition selector and plan its execution.
 */
public interface ICompiledOperation {

  /**
   * Extracts a partition selector from a condition.
   *
   * @param p Partitioning of the store
   * @param f Format of the store
   * @return The partition selector for the condition
   */
  IPartitionSelector extractPartitionSelector(final IPartitioning p, final IRecordFormat f);

  /**
   * Plans the execution of this operation over the given partition ids of the view, adding its
   * steps to the builder.
   */
  void plan(IDatastoreView datastoreView, TIntSet partitions, IExecutionPlanBuilder executionPlanBuilder);

}
