package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IExternalRetrievalInfo}.
 *
 */
public class ExternalRetrievalInfo implements IExternalRetrievalInfo {
  /** Serial version UID */
  static final long serialVersionUID = 60000L;
  /**
   * The reported type is the retrieval class's simple name, not this class's.
   */
  private static final String TYPE = ExternalDatabaseRetrieval.class.getSimpleName();

  /** The store on which the retrieval is executed */
  protected final String store;
  /** The actual field to retrieve */
  protected final Set<FieldPath> fields;
  /** The field added by the join retrieval */
  protected final Set<String> joinedMeasure;
  /** The condition to use to filter retrieved prefetch points */
  protected final String condition;
  /** The id of the retrieval */
  protected final int retrievalId;
  /** The partial sizes of the result */
  protected final int[] resultSizes;
  /** the detailed timings of the retrieval */
  protected final Map<IRetrievalInfo.TimingDescription, long[]> timingInfo;

  /**
   * Constructor of {@link ExternalRetrievalInfo}
   *
   * @param request      The prefetch request of the retrieval.
   * @param retrievalId  The id of the retrieval.
   * @param resultSizes  The partial sizes of the result.
   * @param timingInfo   The detailed timings of the retrieval.
   */
  public ExternalRetrievalInfo(DatabasePrefetchRequest request, int retrievalId,
      int[] resultSizes, Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {

    this.store = request.baseStore;
    // The request's set is kept as is, not copied.
    this.fields = request.fields;
    this.joinedMeasure = request.measures.stream().map(IOlapElement::getName).collect(Collectors.toSet());
    // A null condition is reported as the text of the TRUE condition.
    this.condition = request.condition == null ? BaseConditions.TRUE.toString() : request.condition.toString();

    this.retrievalId = retrievalId;
    this.resultSizes = resultSizes;

    this.timingInfo = timingInfo;
  }

  /**
   * Creates a "no-op" instance of {@link IExternalRetrievalInfo} containing no fields and no joined measures but with a retrieval id and a non-null condition.
   *
   * @param retrId
   * @param condition
   * @return noop instance of ExternalRetrievalInfo
   */
  public static IExternalRetrievalInfo noop(int retrId, String condition) {
    // Empty store name, a single result size of 0, and an empty timing map, so appendTiming prints
    // only the "TimingInfo:" header.
    return new ExternalRetrievalInfo("", Collections.emptySet(), Collections.emptySet(), condition, retrId, new int[]{ 0 }, new EnumMap<>(IRetrievalInfo.TimingDescription.class));
  }

  /**
   * Create a {@link IExternalRetrievalInfo} using the DatabasePrefetchRequest and results information
   *
   * @param retrieval
   * @param retrId
   * @param executionStartTime
   * @return the external retrieval info
   */
  public static IExternalRetrievalInfo buildExternalRetrievalInfo(ExternalDatabaseRetrieval retrieval, int retrId, long executionStartTime) {
    // Timings and sizes have one entry per partition retrieval, in the order of the retrievals
    // array.
    var timings = IRetrievalInfo.buildTimingDetails(retrieval.retrievals, executionStartTime);
    var resultSize = computeResultSizes(retrieval.retrievals);
    return new ExternalRetrievalInfo(retrieval.request, retrId, resultSize, timings);
  }

  protected static int[] computeResultSizes(IExternalDatabaseRetrieval[] retrievals) {
    return Arrays.stream(retrievals).mapToInt(IRetrieval::getResultSize).toArray();
  }

  @Override
  public void appendRetrievalHeader(int indentation, StringBuilder builder) {
    CancellableCountedCompleterWithChildren.indent(builder, indentation).append("ExternalRetrieval  #").append(retrievalId).append(":").append(CancellableCountedCompleterWithChildren.NEWLINE);
  }

  @Override
  public void appendRetrievalDetail(int indentation, StringBuilder builder) {
    appendRetrievalHeader(indentation, builder);

    CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append("Store= ").append(store).append(CancellableCountedCompleterWithChildren.NEWLINE);
    CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append("Requested fields= ").append(fields.toString()).append(CancellableCountedCompleterWithChildren.NEWLINE);
    CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append("JoinedMeasures= ").append(joinedMeasure.toString()).append(CancellableCountedCompleterWithChildren.NEWLINE);
    CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append("Condition= ").append(condition).append(CancellableCountedCompleterWithChildren.NEWLINE);
    CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append("ResultSize= ").append(Arrays.toString(resultSizes)).append(CancellableCountedCompleterWithChildren.NEWLINE);

    appendTiming(indentation + 1, builder);

  }

  @Override
  public void appendTiming(int indentation, StringBuilder builder) {
    // The public field constructor accepts a null map; in that case the timing block is omitted
    // entirely.
    if (timingInfo != null) {
      CancellableCountedCompleterWithChildren.indent(builder, indentation).append("TimingInfo:").append(CancellableCountedCompleterWithChildren.NEWLINE);
      // The map's own key order is kept. For an EnumMap this is the enum declaration order.
      timingInfo.keySet().stream().forEachOrdered(k -> CancellableCountedCompleterWithChildren.indent(builder, indentation + 1).append(k).append(Arrays.toString(timingInfo.get(k))).append(CancellableCountedCompleterWithChildren.NEWLINE));
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Constructor of {@link ExternalRetrievalInfo}
   *
   * @param store
   * @param fields
   * @param joinedMeasure
   * @param condition
   * @param retrievalId
   * @param resultSizes
   * @param timingInfo
   */
  public ExternalRetrievalInfo(String store, Set<FieldPath> fields, Set<String> joinedMeasure, String condition, int retrievalId, int[] resultSizes, Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
    super();
    this.store = store;
    this.fields = fields;
    this.joinedMeasure = joinedMeasure;
    this.condition = condition;
    this.retrievalId = retrievalId;
    this.resultSizes = resultSizes;
    this.timingInfo = timingInfo;
  }

  @Override
  public String getStore() {
    return store;
  }

  @Override
  public Set<FieldPath> getFields() {
    return fields;
  }

  @Override
  public Set<String> getJoinedMeasure() {
    return joinedMeasure;
  }

  @Override
  public String getCondition() {
    return condition;
  }

  @Override
  public int getRetrievalId() {
    return retrievalId;
  }

  @Override
  public int[] getResultSizes() {
    // Returns the internal array, not a copy.
    return resultSizes;
  }

  @Override
  public Map<IRetrievalInfo.TimingDescription, long[]> getTimingInfo() {
    return timingInfo;
  }

}
