/*
 * Adds the name of the partial provider that served a retrieval to aggregate retrieval info.
 * buildRetrievalInfo asks the retrieval's execution plan for its siblings. With none, it returns
 * info with an empty timing map through the constructor without result sizes. Otherwise it builds
 * timing details from all siblings, adds execution context start and elapsed arrays from each
 * sibling's bitmap children for partial primitive retrievals, and computes result sizes from the
 * siblings. Cache retrievals are unwrapped to their underlying retrieval before their children are
 * read.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalInfo;

import java.util.EnumMap;
import java.util.Map;

public class PartialProviderRetrievalInfo extends AggregateRetrievalInfo {

  static final long serialVersionUID = 51100L;

  /**
   * Name given by the caller and returned as is by getPartialProviderName.
   */
  protected final String partialProviderName;

  public PartialProviderRetrievalInfo(int retrId,
                                String partialProviderName,
                                IAggregatesRetrieval retrieval,
                                int filterId,
                                int[] resultSize,
                                Map<TimingDescription, long[]> timingInfo) {
    super(retrId, retrieval, filterId, resultSize, timingInfo);
    this.partialProviderName = partialProviderName;
  }

  /**
   * Variant without result sizes, used by buildRetrievalInfo when the plan reports no siblings.
   */
  public PartialProviderRetrievalInfo(int retrId,
                                String partialProviderName,
                                IAggregatesRetrieval retrieval,
                                int filterId,
                                Map<TimingDescription, long[]> timingInfo) {
    super(retrId, retrieval, filterId, timingInfo);
    this.partialProviderName = partialProviderName;
  }

  @Override
  public String getPartialProviderName() {
    return this.partialProviderName;
  }

  public static IAggregateRetrievalInfo buildRetrievalInfo(final IAggregatesRetrieval retrieval,
                                                           final String partialName,
                                                           final int id,
                                                           final int filterId,
                                                           final long executionStartTime) {
    IAggregatesRetrieval[] siblings = retrieval.getExecutionPlan().getSiblings(retrieval);
    // A null sibling array is handled apart, since the timing and size helpers below all read the
    // array.
    if (siblings == null) {
      EnumMap<TimingDescription, long[]> timingDetails = new EnumMap<>(TimingDescription.class);
      return new PartialProviderRetrievalInfo(id, partialName, retrieval, filterId, timingDetails);
    }
    EnumMap<TimingDescription, long[]> timingDetails =
        IRetrievalInfo.buildTimingDetails(siblings, executionStartTime);
    /*
     * For partial primitive retrievals, the execution context timings are computed from the
     * timings of the children of the primitive retrievals.
     */
    if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
      // The context arrays are put after buildTimingDetails has run, so they replace any
      // EXECUTION_CONTEXT_START or EXECUTION_CONTEXT_ELAPSED entries it produced.
      computeExecutionContextTimingForPartial(
          siblings, timingDetails, executionStartTime);
    }

    final int[] resultSize = computeResultSizes(siblings);

    return new PartialProviderRetrievalInfo(
        id,
        partialName,
        retrieval,
        filterId,
        resultSize,
        timingDetails);
  }

  protected static void computeExecutionContextTimingForPartial(
      final IRetrieval[] siblings,
      final EnumMap<TimingDescription, long[]> timingInfo,
      final long executionStartTime) {
    // An empty sibling array adds no context entries at all, rather than zero-length arrays.
    if (siblings.length > 0) {
      // One slot per sibling: index i of both arrays receives the timings of sibling i's bitmap
      // children, e.g. three siblings give two arrays of length 3.
      long[] executionContextStartTime = new long[siblings.length];
      long[] executionContextElapsedTime = new long[siblings.length];
      for (int i = 0, len = siblings.length; i < len; ++i) {
        for (CancellableCountedCompleter<?> child :
          castPartialRetrieval(siblings[i]).getChildren()) {
          // Only bitmap primitive children contribute; a sibling with none leaves its slots at 0,
          // and several such children are all passed the same index i.
          if (child instanceof BitmapPrimitiveAggregatesRetrieval) {
            computeContextTimings(
                (IRetrieval) child,
                executionStartTime,
                executionContextStartTime,
                executionContextElapsedTime,
                i);
          }
        }
      }
      timingInfo.put(TimingDescription.EXECUTION_CONTEXT_START, executionContextStartTime);
      timingInfo.put(TimingDescription.EXECUTION_CONTEXT_ELAPSED, executionContextElapsedTime);
    }
  }

  protected static PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval castPartialRetrieval(
      final IRetrieval retrieval) {
    // A cache retrieval is unwrapped to its underlying retrieval before the cast; any other
    // sibling is cast directly, so a sibling of neither kind fails the cast.
    return retrieval instanceof CacheRetrieval
        ? (PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval)
        QfsClass.cast(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) retrieval).underlyingRetrieval)
        : (PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) QfsClass.cast(retrieval);
  }


}
