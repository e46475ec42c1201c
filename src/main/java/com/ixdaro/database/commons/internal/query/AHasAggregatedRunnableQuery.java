/*
 * Base for objects that run an already built aggregate query with fixed operand values. The query
 * and a supplier of result-size trackers are held here. The query can be rebuilt with new tags,
 * and the tracker supplier can be swapped, before run is called. run gathers partial results
 * through a merging acceptor, blocks until the run completes, then returns the merged result.
 * Subclasses provide withAcceptor, which does the actual run. The class also has a helper that
 * checks group-by fields are dictionarized, and one that wraps acceptors which do not take batch
 * results.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.part.IPartitionMapper;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.impl.RetrievalResultTracker;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Abstract implementation commons to all aggregate query runners. */
public abstract class AHasAggregatedRunnableQuery
    implements IAggregateQueryBuilder.IAggregateQueryRunner {

  /** Query compiled. */
  protected AggregateQuery query;

  /** Values of the operands. */
  protected final Map<String, Object> operands;

  /** Supplier building the tracker returning the size of the result. */
  protected Supplier<? extends IRetrievalResultTracker> sizeTracker =
      RetrievalResultTracker::withoutLimits;

  /**
   * Constructor.
   *
   * @param query query compiled.
   * @param operands Values of the operands.
   */
  protected AHasAggregatedRunnableQuery(
      final AggregateQuery query, final Map<String, Object> operands) {
    // Not final, because withQueryTags replaces it with a rebuilt copy.
    this.query = query;
    this.operands = operands;
  }

  /**
   * Get the partition mapper associated to the query.
   *
   * @return underlying partition mapper
   */
  protected IPartitionMapper getPartitionMapper() {
    // The method reference evaluates getPartitioning() right away, so the mapper is bound to the
    // partitioning of the query held at this call, not of a query set later by withQueryTags.
    return query.getPartitioning()::getPartitionId;
  }

  @Override
  public AHasAggregatedRunnableQuery withSizeTracker(
      Supplier<IRetrievalResultTracker> retrievalResultTrackerFactory) {
    // The supplier is stored and called later, so each run can get a fresh tracker.
    this.sizeTracker = retrievalResultTrackerFactory;
    return this;
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunner withQueryTags(
      final Map<String, String> tags) {
    // The query is rebuilt with toBuilder rather than changed in place, and Map.copyOf keeps a
    // fixed copy of the tags that rejects null entries.
    this.query = this.query.toBuilder().queryTags(Map.copyOf(tags)).build();

    return this;
  }

  @Override
  public IAggregateQueryResult run() {
    // The acceptor merges the results it receives and limits their size with trackers from the
    // current sizeTracker supplier.
    final var acceptor = new AggregateQueryResultMergerResultAcceptor(this.sizeTracker);

    // awaitCompletion blocks, so getResult is read only after every result has reached the
    // acceptor.
    withAcceptor(acceptor).run().awaitCompletion();

    return acceptor.getResult();
  }

  /**
   * Acceptors that take batch results are returned as they are, and the others are wrapped by
   * AggregateQueryResultMergerAcceptorWrapper.
   */
  public IPartitionedAggregateResultAcceptor wrapAcceptorIfNecessary(
      final IPartitionedAggregateResultAcceptor resultAcceptor) {
    return resultAcceptor.acceptBatchResults()
        ? resultAcceptor
        : AggregateQueryResultMergerAcceptorWrapper.wrap(resultAcceptor);
  }

  protected static void checkAllFieldsHaveDictionary(
      final AggregateQuery query, final IDatabaseSchemaEntityResolver entityResolver) {
    final String baseTable = query.getBaseTable();

    // Each group-by field path is resolved from the query's base table, and every field found
    // without a dictionary is collected, not just the first.
    final List<IDataTableField> undictionarizedFields =
        query.getGroupByFields().stream()
            .map(f -> new ReachableField(baseTable, f.getFieldPath()))
            .map(entityResolver::getField)
            .filter(Predicate.not(IDataTableField::isDictionarized))
            .collect(Collectors.toUnmodifiableList());

    if (!undictionarizedFields.isEmpty()) {
      // The message lists every undictionarized field together, so one failure shows all of them.
      throw new IxdaRoRuntimeException(
          "Cannot use fields "
              + undictionarizedFields
              + " in group by clause because they are not dictionarized.");
    }
  }
}
