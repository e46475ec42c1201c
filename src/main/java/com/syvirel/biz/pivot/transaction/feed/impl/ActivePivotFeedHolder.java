package com.syvirel.biz.pivot.transaction.feed.impl;

import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.agg.impl.Timestamp;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.impl.AggregatesContributionPipeline;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;

import java.util.Collection;
import java.util.Map;

/**
 *
 * The class to hold technical data regarding feeding an IActivePivot.
 *
 */
public class ActivePivotFeedHolder implements IActivePivotDataFeedHolder {

  /**
   * Timestamp for dynamic filtering.
   */
  protected final Timestamp timestamp;

  /**
   * Mapping storing the pipelines for each fragment of the views.
   */
  private final Map<StreamingViewId, Collection<IContributionPipeline>> pipelineMapping ;
  /**
   * The main pipeline, that holds the full data while feeding pipelines of the pipelineMapping only hold subsets.
   */
  private final AggregatesContributionPipeline mainPipeline;

  /**
   * Counts come only from mainPipeline, which holds the full data. The per-view pipelines hold
   * subsets and are not added in.
   */
  @Override
  public long getNumAdds() {
    return mainPipeline.getNumAdds();
  }

  @Override
  public long getNumRemovals() {
    return this.mainPipeline.getNumRemovals();
  }

  /**
   * Constructor.
   *
   * @param timestamp timestamp for dynamic filtering of the datastore
   * @param pipelineMapping mapping view -> pipeline
   * @param mainPipeline the main and shared pipelines
   */
  public ActivePivotFeedHolder(Timestamp timestamp,
                               Map<StreamingViewId, Collection<IContributionPipeline>> pipelineMapping,
                               AggregatesContributionPipeline mainPipeline) {
    // All three references are stored as given. The mapping is not copied, so later changes the
    // caller makes to it show through getPipelineMapping.
    this.timestamp = timestamp;
    this.pipelineMapping = pipelineMapping;
    this.mainPipeline = mainPipeline;
  }

  /**
   * @return the {@link Timestamp} to use for dynamic filtering of contributions performed during this datastore transaction.
   */
  public Timestamp getTimestamp() {
    return this.timestamp;
  }

  /**
   * @return the mapping between views and pipelines.
   */
  public Map<StreamingViewId, Collection<IContributionPipeline>> getPipelineMapping() {
    // Returns the held map itself, so changes made through it reach this holder.
    return this.pipelineMapping;
  }

}
