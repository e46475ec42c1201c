package com.selsaren.store.selection.impl;

import com.selsaren.plan.ITransactionContent;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Default transaction publishing scheduler which fetches each partition modified by the datastore
 * transaction content in its own task.
 */
public class DefaultDatastoreTransactionPublishingScheduler
    extends ATransactionPublishingScheduler {

  @Override
  public List<TIntList> scheduleFetching(ITransactionContent content) {
    // Each available partition gets its own single-element list, so each is fetched in its own
    // task, e.g. partitions 0 and 3 give [[0], [3]].
    return content.getAvailablePartitionIds()
        .stream()
        .map(i -> (TIntList) new TIntArrayList(new int[] {i}))
        .collect(Collectors.toList());
  }
}
