/*
 * Describes a retrieval that does no work in a query, for printing plans and retrieval details.
 * The constructor reads the retrieval's id, class simple name, printed partitioning and filter id
 * once and keeps only these values, not the retrieval. The append methods write an indented
 * header, then a placeholder line and the partitioning one level deeper. The timing, location,
 * measure, data-node and result-size accessors all answer empty.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Retrieval information for an AggregateRetrieval that will do no work in the query. */
public class NoOpAggregateRetrievalInfo implements IAggregateRetrievalInfo {
  private static final long serialVersionUID = 50900L;

  protected final int retrId;
  protected final String type;
  protected final String partitioning;
  protected final int filterId;

  /**
   * Constructor.
   *
   * @param retrId id of the retrieval
   * @param retrieval the local retrieval
   * @param filterId the filter id
   */
  public NoOpAggregateRetrievalInfo(int retrId, IAggregatesRetrieval retrieval, int filterId) {
    this.retrId = retrId;
    // The simple name of the retrieval's runtime class, not of this info class.
    this.type = retrieval.getClass().getSimpleName();
    // The partitioning text is built here from the retrieval's execution plan, so the retrieval
    // and its plan must be non-null when the info is created.
    this.partitioning = retrieval.getExecutionPlan().printPartitioning();
    this.filterId = filterId;
  }

  @Override
  public void appendRetrievalDetail(int indentation, StringBuilder sb) {
    appendRetrievalHeader(indentation, sb);
    // The header ends without a newline, so one is added before the body lines, which are indented
    // one level deeper than the header.
    sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
    CancellableCountedCompleterWithChildren.indent(sb, indentation + 1)
        .append("Simple placeholder (no work done in this retrieval)")
        .append(CancellableCountedCompleterWithChildren.NEWLINE);

    CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Partitioning= ").append(partitioning)
        .append(CancellableCountedCompleterWithChildren.NEWLINE);
  }

  @Override
  public void appendRetrievalHeader(int indentation, StringBuilder sb) {
    CancellableCountedCompleterWithChildren.indent(sb, indentation).append("Retrieval #").append(retrId).append(": ")
        .append(type);
  }

  /**
   * A placeholder has no timings, so no timing line is written; getTimingInfo likewise returns an
   * empty map.
   */
  @Override
  public void appendTiming(int indentation, StringBuilder sb) {
    // no-op: nothing to do
  }

  @Override
  public int getRetrievalId() {
    return retrId;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getPartitioning() {
    return partitioning;
  }

  @Override
  public List<RetrievalLocation> getLocation() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getMeasures() {
    return Collections.emptyList();
  }

  @Override
  public int getFilterId() {
    return filterId;
  }

  @Override
  public String getPartialProviderName() {
    // A fixed marker string rather than a provider name, while getMeasureProvider below answers
    // null.
    return "N/A";
  }

  @Override
  public String getMeasureProvider() {
    return null;
  }

  @Override
  public Map<IRetrievalInfo.TimingDescription, long[]> getTimingInfo() {
    return Collections.emptyMap();
  }

  @Override
  public List<String> getUnderlyingDataNodes() {
    return Collections.emptyList();
  }

  @Override
  public int[] getResultSizes() {
    // A new zero-length array on each call rather than null, so callers can loop over it without a
    // null check.
    return new int[0];
  }

  @Override
  public String toString() {
    // Only the id is printed, e.g. "7" for retrieval 7; appendRetrievalHeader gives the fuller
    // "Retrieval #7: " form with the type.
    return String.valueOf(this.retrId);
  }
}
