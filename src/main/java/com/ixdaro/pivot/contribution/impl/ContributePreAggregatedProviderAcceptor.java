package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransaction;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/** Contribute the content of multiple aggregate batch results to a selection. */
public class ContributePreAggregatedProviderAcceptor
    implements IPartitionedGenericResultAcceptor<IAggregateQueryResult> {

  private final StreamingViewId streamId;
  private final ActivePivotSchemaTransaction transaction;
  private final CountedCompleter<?> parentCompleter;

  @Override
  public void onResult(final int partitionId, final IAggregateQueryResult result) {
    this.contributeToSelection(partitionId, result);
  }

  @Override
  public boolean acceptBatchResults() {
    // Returning true means results may arrive in several batches. Each batch goes through
    // onResult.
    return true;
  }

  @Override
  public void complete() {
    // tryComplete completes the parent only when its pending count has reached zero.
    this.parentCompleter.tryComplete();
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    this.parentCompleter.completeExceptionally(ex);
  }

  /**
   * Accepts fetched records from the datastore and contributes to the provided pipelines.
   *
   * @param partitionId Id of the fetched partition.
   * @param result Result of the query to fetch hierarchy records.
   */
  private void contributeToSelection(final int partitionId, final IAggregateQueryResult result) {
    // Pipelines are looked up by the feeding stream id. This is the only difference from the
    // hierarchy acceptor.
    final Collection<IContributionPipeline> pipelines =
        (Collection) this.transaction.getPipelines().get(this.streamId);
    // Every pipeline on the stream is fed the same partition result, inside the transaction.
    this.transaction.withinTransaction(() -> {
      try {
        for (final IContributionPipeline pipeline : pipelines) {
          pipeline.performPreAggregatedContributions(
              partitionId,
              result,
              this.transaction.getTimestamp(),
              this.parentCompleter);
        }
      } catch (final ContributionException e) {
        // The checked ContributionException is rethrown unchecked.
        throw new IxdaRoRuntimeException(e);
      }
    });
  }

  /**
   * Constructor from streamId, transaction and parent completer.
   *
   * @param streamId the id of the feeding stream
   * @param transaction the ActivePivot schema transaction
   * @param parentCompleter parent completer
   */
  public ContributePreAggregatedProviderAcceptor(
      final StreamingViewId streamId,
      final ActivePivotSchemaTransaction transaction,
      final CountedCompleter<?> parentCompleter) {
    this.streamId = streamId;
    this.transaction = transaction;
    this.parentCompleter = parentCompleter;
  }
}
