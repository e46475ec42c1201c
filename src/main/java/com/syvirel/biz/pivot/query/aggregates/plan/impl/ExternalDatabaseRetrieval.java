package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeConditions;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.ContributorsCountMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.ISubPointIntegerArrayIndex;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Implementation of {@link com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval} that executes a single query on the store for all the
 * partition retrievals and then populates the partition retrievals with the result.
 *
 */
@SuppressWarnings("javadoc")
public class ExternalDatabaseRetrieval
    extends AExternalDatabaseRetrieval {

  /**
   * Serialization version of this retrieval class.
   */
  private static final long serialVersionUID = 51100L;

  // -------------------------------------------------------------------------
  // Members
  // -------------------------------------------------------------------------

  /** The store retrieval request */
  final DatabasePrefetchRequest request;
  /** The store version to use to execute the query */
  final IInternalDatabaseVersion databaseVersion;
  /** The aggregator to use for the query */
  ExternalAggregator aggregator;
  /** The prepared query to execute */
  final private IPreparedAggregateQuery compiledQuery;

  protected final Supplier<IRetrievalResultTracker> trackerSupplier;
  /**
   * Mapping from the datastore partition id to the id of the aggregates retrieval this retrieval belongs to.
   */
  protected final TIntIntMap partitionMapping;

  /** Aggregation mutex */
  final Object aggrLock = new Object();
  /** Start time of the execution */
  protected long startTime;
  /** Duration of the execution */
  protected long elapsedTime;

  /**
   * Acceptor collecting the per-partition results of the database query, later merged for each partition retrieval.
   *
   */
  public class ExternalAggregator implements IPartitionedAggregateResultAcceptor {

    protected final List<String> fields;
    protected final List<String> pointFields;
    protected final IAggregateQueryResult[] partitionResults;
    protected final boolean[] resultMarkers;

    protected final IQueryResultFormat queryResultFormat;

    public ExternalAggregator(
        List<String> fields,
        List<String> pointFields,
        IQueryResultFormat queryResultFormat) {
      this.fields = fields;
      // Results are indexed by store partition id, so the ids in partitionMapping are expected to
      // run from 0 to size - 1.
      this.partitionResults = new AggregateQueryResult[partitionMapping.size()];
      this.resultMarkers = new boolean[this.partitionResults.length];
      this.pointFields = pointFields;
      this.queryResultFormat = queryResultFormat;
    }

    public List<String> getPointFields() {
      return this.pointFields;
    }

    public List<String> getFields() {
      return this.fields;
    }

    @Override
    public void onResult(int partitionId, IAggregateQueryResult result) {
      // A store partition id outside the mapping has no slot and no retrieval, so it is rejected
      // before anything is recorded.
      if (partitionId >= this.partitionResults.length) {
        throw new IllegalStateException("Excessive partition " + partitionId);
      }

      // Written under the shared lock so that complete() reads results and markers that agree with
      // each other.
      synchronized (aggrLock) {
        this.partitionResults[partitionId] = result;
        this.resultMarkers[partitionId] = true;
      }

      // When receiving the result for a single partition, try to finalize the corresponding retrieval
      int retrievalId = partitionMapping.get(partitionId);
      // Every partition retrieval shares the same retrievals array, indexed by retrieval partition
      // id.
      AExternalDatabaseRetrieval retrieval = retrievals[retrievalId];

      /*
       * At this point we have received a result from the underlying database for a given store partition.
       * If all the partitions for this retrieval have received a result, we complete the retrieval.
       */
      retrieval.tryComplete();
    }

    @Override
    public void complete() {
      synchronized (aggrLock) {
        // When all partitions have been queried, terminate remaining pending retrievals, if any
        for (int i = 0; i < this.partitionResults.length; i++) {
          if (!this.resultMarkers[i]) {
            int retrievalId = partitionMapping.get(i);
            AExternalDatabaseRetrieval retrieval = retrievals[retrievalId];
            // Releases the pending count added for a store partition that never reported a result.
            // Decrementing unless zero keeps the count from going negative.
            int pending = retrieval.decrementPendingCountUnlessZero();
            if (pending == 0) {
              retrieval.fork();
            }
          }
        }
      }
    }

    @Override
    public void completeExceptionally(Throwable ex) {
      // The stopped flag is shared, so only the first failure cancels the retrievals. complete()
      // then releases the counts of the partitions that have no result.
      if (stopped.compareAndSet(false, true)) {
        // Cancel the retrievals and trigger our complete() handler.
        ExternalDatabaseRetrieval.this.cancel(ex);
        complete();
      }
    }

    public boolean clearMeasure(IMeasureMember measure, int retrievalPartition) {
      // A missing partition result counts as already cleared, except for the contributors count
      // measure, which reports false.
      boolean isContributorsCount = MeasuresUtil.isCountMeasure(measure.getName());
      boolean found = false;
      boolean cleared = true;
      for (int storePartition : partitionMapping.keys()) {
        int id = partitionMapping.get(storePartition);
        if (id == retrievalPartition) {
          found = true;
          IAggregateQueryResult partResult = this.partitionResults[storePartition];
          if (partResult != null) {
            cleared &= partResult.getPointAggregateStore().getAggregates().clearMeasure(measure.getName());
          } else {
            // Measure is already "clear"
            cleared &= !isContributorsCount; // if it's contributors count, false. else true
          }
        }
      }
      if (found) {
        return cleared;
      }
      // Reached only when no store partition maps to the given retrieval partition.
      throw new IllegalStateException("Unknown retrieval partitioning id " + retrievalPartition);
    }

  }

  /**
   * Map to keep the list of points in cache
   */
  final Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache;

  /**
   * Constructor for {@link ExternalDatabaseRetrieval}
   *
   * @param parent
   * @param partition
   * @param retriever
   * @param request
   * @param databaseVersion
   * @param compiledQuery
   * @param partRetrievals
   * @param executionFlag
   * @param stoppedFlag
   * @param partitionMapping
   * @param trackerSupplier
   */
  public ExternalDatabaseRetrieval(CancellableCountedCompleter<?> parent,
      int partition,
      ActivePivotAggregatesRetriever retriever,
      DatabasePrefetchRequest request,
      IInternalDatabaseVersion databaseVersion,
      IPreparedAggregateQuery compiledQuery,
      AExternalDatabaseRetrieval[] partRetrievals,
      AtomicBoolean executionFlag,
      AtomicBoolean stoppedFlag,
      TIntIntMap partitionMapping,
      Supplier<IRetrievalResultTracker> trackerSupplier) {
    super(parent, partition, retriever, partRetrievals, executionFlag, stoppedFlag);
    this.request = request;

    // The list holds the request fields plus the join measure fields, so it is empty only when
    // both are empty.
    if (getFields().isEmpty()) {
      throw new IllegalArgumentException("Empty list of fields to retrieve from the store.");
    }

    CancellableCountedCompleterWithChildren.addChild(this.getParentsCompleter().getCompleter(), this);

    addParentRetrieval(parent);

    this.databaseVersion = databaseVersion;
    this.compiledQuery = compiledQuery;
    this.pointDicCache = new ConcurrentHashMap<>();
    this.aggregator = null;
    this.partitionMapping = partitionMapping;

    this.trackerSupplier = trackerSupplier;

    // Initial pending count, released by the final loop of computeSafely.
    addToPendingCount(1);
  }

  // -------------------------------------------------------------------------
  // Public methods
  // -------------------------------------------------------------------------

  @Override
  public DatabasePrefetchRequest getRequest() {
    return this.request;
  }

  @Override
  public String toString() {
    return "ExternalDatastoreRetrieval{" +
        "request=" + request +
        ", databaseVersion=" + databaseVersion +
        ", aggregator=" + aggregator +
        ", stopped=" + stopped +
        ", partition=" + partition +
        '}';
  }

  @Override
  protected void computeSafely() throws Throwable {
    // The execution flag is shared by all partition retrievals, so only one of them runs the
    // single query for all of them.
    if (!this.executionFlag.compareAndSet(false, true)) {
      // Prevent duplicate execution (in case of cancellation, for instance).
      return;
    }

    List<String> fields = getFields();

    // Create a unified aggregator shared by all partition retrievals
    ExternalAggregator aggregator = createAggregator(fields);

    // Initialize the aggregator
    for (final AExternalDatabaseRetrieval retrieval : this.retrievals) {
      assert retrieval instanceof ExternalDatabaseRetrieval;
      ExternalDatabaseRetrieval trueRetrieval = (ExternalDatabaseRetrieval) retrieval;
      // startElapsedTimer throws if called twice; the execution flag ensures this loop runs only
      // once.
      trueRetrieval.startElapsedTimer();
      // completeResult reads the aggregator, so it is published under each retrieval's own lock.
      synchronized (trueRetrieval.aggrLock) {
        trueRetrieval.aggregator = aggregator;
      }
    }

    // Optimization: Run only if the condition is not False
    if (!JustInTimeConditions.isFalse(this.request.condition)) {
      // Each store partition adds a pending count to the retrieval it belongs to, released when its result arrives.
      partitionMapping.forEachValue(retrPartition -> {
        this.retrievals[retrPartition].addToPendingCount(1);
        return true;
      });

      // Execute the query
      this.databaseVersion.getQueryRunner().aggregateQuery(this.compiledQuery).withoutParameters()
          .withSizeTracker(trackerSupplier)
          .withQueryTags(Map.of("category", "external_retrieval"))
          .withAcceptor(aggregator)
          .runAsync(this);
    }

    /*
     * Decrement the pending count of all the partition retrievals. The ones reaching zero are forked now, the others
     * are completed once the query results for their partitions are received.
     */
    for (AExternalDatabaseRetrieval retrieval : this.retrievals) {
      final int pending = retrieval.decrementPendingCountUnlessZero();
      // The running retrieval is not forked because it is already executing.
      if (pending == 0 && this != retrieval) {
        retrieval.fork();
      }
    }

  }

  @Override
  protected void completeResult(CountedCompleter<?> caller) throws Throwable {
    // Flag as completed to ensure a single result.
    if (this.completionFlag.compareAndSet(false, true)) {
      ADatabaseRetrievalResult result;

      IAggregateQueryResult storeResult = createMergeResult();
      if (storeResult != null) {
        result = new DatabaseRetrievalResult(this.aggregator,
            storeResult.getPointAggregateStore(),
            this.pointDicCache);
      } else {
        result = new EmptyDatabaseRetrievalResult(this.aggregator);
      }

      setRawResult(result);
    } else {
      // Debugging: a duplicate completion may indicate concurrency issues or unwanted re-execution.
      throw new IllegalStateException("Completed twice by " + caller);
    }

    stopElapsedTimer();
  }

  /**
   * Starts the internal timer of this task. Can only be called once.
   */
  protected void startElapsedTimer() {
    if (this.startTime != 0L) {
      throw new IllegalStateException("The elapsed timer can only be started once");
    }
    long currentTime = System.nanoTime();
    // A zero start time means "not started", so a nanoTime of exactly 0 is stored as 1.
    this.startTime = currentTime != 0L ? currentTime : 1L;
  }

  /**
   * Compute the elapsed time since the start of the execution
   */
  protected void stopElapsedTimer() {
    if (this.startTime == 0L) {
      throw new IllegalStateException("The elapsed timer has not been started");
    }
    this.elapsedTime = System.nanoTime() - this.startTime;
  }

  @Override
  public long getStartTime() {
    return this.startTime;
  }

  @Override
  public long getElapsedTime() {
    return this.elapsedTime;
  }

  @Override
  public void printExecutionDetails(StringBuilder sb, int indentation, long executionStartTime) {
    ExecutionGraphPrinter.printTimingDetails(this.retrievals, sb, indentation, executionStartTime);
  }

  @Override
  public IExternalRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
    return ExternalRetrievalInfo.buildExternalRetrievalInfo(this, id, executionStartTime);
  }

  @Override
  public boolean shouldBePrinted() {
    return true;
  }

  protected IAggregateQueryResult createMergeResult() {
    List<IAggregateQueryResult> results = new ArrayList<>();
    // Gathers only the store partitions mapped to this retrieval's partition. Partitions with no
    // result are skipped.
    partitionMapping.forEachEntry((storePartition, retrievalPartition) -> {
      if (retrievalPartition == this.partition) {
        IAggregateQueryResult result = this.aggregator.partitionResults[storePartition];
        if (result != null) {
          results.add(result);
        }
      }
      return true;
    });

    return IAggregateQueryResult.mergeResults(results);
  }

  /**
   * Create the aggregator to use for this retrieval
   *
   * @param fields the fields retrieved from the store
   * @return the aggregator
   */
  protected ExternalAggregator createAggregator(List<String> fields) {

    // Point fields are the request fields only, without the join measure fields that getFields
    // appends.
    List<String> pointFields = this.request.fields.stream()
        .map(DeprecatedDatabaseApi::getExpression)
        .collect(Collectors.toList());

    return new ExternalAggregator(fields, pointFields, this.compiledQuery.getQueryResultFormat());
  }

  /**
   * Return the list of fields to retrieve from the store
   *
   * @return the request fields followed by the join measure fields
   */
  protected List<String> getFields() {
    List<String> fields = new ArrayList<>();
    for (FieldPath field : request.fields) {
      fields.add(DeprecatedDatabaseApi.getExpression(field));
    }
    for (IJoinMeasure<?, ?> measure : request.measures) {
      fields.add(measure.getFieldName());
    }
    return fields;
  }

  @Override
  public IAggregatedMeasure<?, ?>[] getMeasures() {
    if (this.request.measures.isEmpty()) {
      // Without join measures, only the contributors count is retrieved.
      return new IAggregatedMeasure[] { new ContributorsCountMeasure() };
    } else {
      return this.request.measures.toArray(new IAggregatedMeasure[0]);
    }
  }

}// class
