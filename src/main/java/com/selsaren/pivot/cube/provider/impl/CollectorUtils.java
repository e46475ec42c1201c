package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

/**
 * Static helpers that every contribution to a collector passes through. The class cannot be
 * instantiated.
 */
public class CollectorUtils {

  private CollectorUtils() {
    // Nothing
  }

  /**
   * Utility that wraps calls to {@link IAggregateCollector#contribute(IFactContributionHolder)}.
   *
   * Please do not modify the code of this utility without first checking its uses.
   *
   * @param collector     the collector to feed
   * @param contributions the contributions
   */
  public static void contributeFacts(
      final IAggregateCollector collector,
      final IGlobalContributionHolder contributions
  ) {
    // An empty holder is skipped entirely: it is not converted and the collector is not called.
    if (contributions.size() > 0) {
      final IFactContributionHolder holder = contributions.convertContributions();
      try {
        collector.contribute(holder);
      } catch (ContributionException ex) {
        throw new IxdaRoRuntimeException(
            "Failed to contribute " + holder + " into collector " + collector,
            ex
        );
      }
    }
  }

  /**
   * Utility that wraps calls to {@link IAggregateCollector#contribute(IAggregatedContributionHolder)}.
   * The distinction between this method and {@link #contributeFacts(IAggregateCollector, IGlobalContributionHolder)}
   * is mostly to ease finding all the places where a contribution is sent to a collector.
   * <p>
   * Please do not modify the code of this utility without first checking its uses.
   *
   * @param collector     the collector to feed
   * @param contributions the contributions
   */
  public static void contributeAggregates(
      final IAggregateCollector collector,
      final IAggregatedContributionHolder contributions
  ) {
    // An empty holder is skipped here too. Unlike contributeFacts, exceptions pass through
    // unwrapped.
    if (contributions.size() > 0) {
      collector.contribute(contributions);
    }
  }
}
