package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

/**
 * This class converts the results of the query executed by the Just In Time provider
 * on its partitions into partial results {@link PointListRetrievalResult}.
 */
public class JustInTimeResultConverter {

  /** The measures whose aggregates are to be retrieved. */
  protected final Collection<? extends IAggregatedMeasure<?, ?>> measures;

  /** The location to evaluate. */
  protected final IScopeLocation scope;

  /** A filter to project on aggregates. */
  protected final ICubeFilter filter;

  /**
   * Constructor.
   *
   * @param measures The measures whose aggregates are to be retrieved
   * @param scope The location to evaluate
   * @param filter A filter to project on aggregates. Can be null.
   */
  public JustInTimeResultConverter(
      Collection<? extends IAggregatedMeasure<?, ?>> measures,
      IScopeLocation scope,
      ICubeFilter filter) {
    this.measures = measures;
    this.scope = scope;
    this.filter = filter;
  }

  /**
   * Obtain an interface that accepts a JIT provider's query results.
   * @param resultAcceptor A target result acceptor for processed JiT provider result.
   * @return An acceptor that will convert the query result before accepting it.
   */
  public IPartitionedAggregateResultAcceptor getQueryAcceptor(IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor) {
    return new JustInTimeResultConverterAcceptor(resultAcceptor);
  }

  /**
   * Convert query result to DataCube internal result.
   *
   * @param queryResult Result produced by JIT query .
   */
  public PointListRetrievalResult convert(IAggregateQueryResult queryResult) {
    // A missing or empty result yields null rather than an empty retrieval result, and that null
    // is passed on to the target acceptor.
    if (queryResult == null) {
      return null;
    }
    final IPointAggregateStore resultStore = queryResult.getPointAggregateStore();
    final IFixedLengthIntegerArrayDictionary projectionIndex = resultStore.getPoints();
    final IAggregateStore projectedAggregates = resultStore.getAggregates();
    final IRetrievalResultTracker tracker = resultStore.getResultTracker();
    if (projectionIndex != null && projectionIndex.size() > 0) {
      IPointLocationList pointLocationList;

      // Depending on the cleansed location we know if it is:
      // - a single locations (not a range),
      // - a set of locations (range)
      if (!scope.getCleansedLocation().isRange()) {
        pointLocationList = new SinglePointLocationList(scope);
      } else {
        pointLocationList = new PointLocationList(scope, projectionIndex);
      }
      return new PointListRetrievalResult(
          scope,
          filter,
          pointLocationList,
          projectedAggregates,
          MeasuresUtil.indexMeasuresByName(measures),
          null,
          tracker);
    }
    return null;
  }

  /**
   * This is an inner class because each result goes through the enclosing converter's convert.
   * Completion signals are forwarded unchanged.
   */
  private class JustInTimeResultConverterAcceptor implements IPartitionedAggregateResultAcceptor {
    private final IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor;

    public JustInTimeResultConverterAcceptor(IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor) {
      this.resultAcceptor = resultAcceptor;
    }

    @Override
    public void onResult(int partitionId, IAggregateQueryResult result) {
      this.resultAcceptor.onResult(partitionId, convert(result));
    }

    @Override
    public void complete() {
      this.resultAcceptor.complete();
    }

    @Override
    public void completeExceptionally(Throwable ex) {
      this.resultAcceptor.completeExceptionally(ex);
    }
  }
}
