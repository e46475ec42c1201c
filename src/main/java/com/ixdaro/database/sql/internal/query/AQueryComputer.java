package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQueryOptimizer;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.internal.query.model.QueryReworkResult;
import com.ixdaro.database.sql.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.sql.internal.query.resolution.QueryPart;
import com.ixdaro.database.sql.internal.query.resolution.QueryResolver;
import com.ixdaro.database.sql.internal.query.resolution.ResolvedQuery;
import com.ixdaro.database.sql.internal.query.resolution.ResolvedQueryBuilder;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnResultReference;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Map;
import java.util.Optional;

/**
 * Compiles one unified API query into a computed SQL query. The executable SQL and the result
 * model are built for the same query.
 */
public abstract class AQueryComputer<
    ComputedQueryT extends ISqlComputedQuery<ExecutableQueryT>,
    ExecutableQueryT extends IExecutableQuery> {
  /** Original query to compile */
  private final UnifiedApiQuery apiQuery;
  /** Query resolver */
  private final QueryResolver resolver;
  /** Result builder */
  private final ResolvedQueryBuilder resolvedQueryBuilder;
  /** Data version on which query is applied. */
  private final ASqlDataVersion version;

  /**
   * Constructor.
   *
   * @param apiQuery Query to resolve.
   * @param resolver Query resolver.
   * @param version Data version.
   */
  protected AQueryComputer(
      UnifiedApiQuery apiQuery, QueryResolver resolver, ASqlDataVersion version) {
    this.apiQuery = apiQuery;
    this.resolver = resolver;
    this.version = version;
    this.resolvedQueryBuilder =
        new ResolvedQueryBuilder(
            version.getEntityResolver(),
            IDictionaryResolver.fromVersion(version),
            resolver.getSqlFunctionResolver());
  }

  /**
   * Builds the resulting computed query and annotates it using the result model extracted during
   * the computation.
   *
   * @param resultModel Result model.
   * @param executableQuery Executable query.
   * @return annotated computed query.
   */
  protected abstract ComputedQueryT buildComputedQuery(
      SqlResultModel resultModel, ExecutableQueryT executableQuery);

  /**
   * Builds the correct SQL builder for the target database.
   *
   * @param version Data version.
   * @param apiQuery Query to resolve.
   * @return Suited SqlSelectGenerator.
   */
  protected abstract ISqlSelectGenerator<ExecutableQueryT> buildSqlGenerator(
      ASqlDataVersion version, UnifiedApiQuery apiQuery);

  /**
   * Formats the query.
   *
   * <p>Depending of actual computer type, can specialize and extend the queries, if capable, such
   * as limiting operators or appending clauses.
   *
   * @param executableQuery Executable query
   * @return Formatted query.
   */
  protected abstract ExecutableQueryT format(ExecutableQueryT executableQuery);

  /**
   * The order of these steps matters. Generic optimization runs first, then the aggregate table is
   * matched against the optimized query, then resolution, deduplication, SQL generation and
   * formatting. The result model is rewritten last, so that it reflects the deduplication.
   */
  public ComputedQueryT compute() {

    UnifiedApiQuery optimizedApiQuery =
        UnifiedApiQueryOptimizer.optimize(this.apiQuery, this.resolver.getSchemaResolver());

    final Optional<InternalAggregateTable> aggregateTable =
        AggregateTableQueryOptimizer.findMatchingAggregateTable(
            optimizedApiQuery, this.resolver.getSchemaResolver());

    // When an aggregate table matches, the query is rewritten to read from that table instead of
    // the base data.
    if (aggregateTable.isPresent()) {
      optimizedApiQuery =
          AggregateTableQueryOptimizer.optimizeQuery(optimizedApiQuery, aggregateTable.get());
    }

    final QueryPart queryPart = this.resolver.resolve(optimizedApiQuery);
    // Both the original and the optimized query are passed, so the result model can link the
    // columns the caller asked for to the resolved query. A null aggregate table means none was
    // matched.
    ResolvedQuery queryWithModel =
        this.resolvedQueryBuilder.toResolvedQuery(
            this.apiQuery, optimizedApiQuery, queryPart, aggregateTable.orElse(null));

    final ISqlSelectGenerator<ExecutableQueryT> sqlGenerator =
        this.buildSqlGenerator(this.version, optimizedApiQuery);

    final QueryReworkResult deduplicateQuery =
        SqlQueryOptimizer.deduplicate(queryWithModel.getQuery(), sqlGenerator);

    // Tags and timeout always come from the original query, never from the optimized one.
    final ExecutableQueryT executableQuery =
        sqlGenerator.generate(deduplicateQuery.getQuery(), this.apiQuery.getTags(), this.apiQuery.getTimeout());
    ExecutableQueryT reformattedQuery = this.format(executableQuery);
    // Deduplication may have merged columns, so result references are remapped to the columns that
    // remain.
    SqlResultModel resultModel = rewriteResultModel(queryWithModel, deduplicateQuery);

    return buildComputedQuery(resultModel, reformattedQuery);
  }

  private static SqlResultModel rewriteResultModel(
      ResolvedQuery resolvedQuery, QueryReworkResult reworkResult) {
    return resolvedQuery
        .getResultModel()
        .toBuilder()
        .referenceToResultReference(rewriteMapping(resolvedQuery, reworkResult))
        .build();
  }

  /**
   * For each reference merged by deduplication, the entry takes the result reference of the column
   * it was merged into. For example, if B was deduplicated into A, B points to A's result.
   * References not in the remapping keep their entry unchanged.
   */
  private static Map<SqlColumnReference, SqlColumnResultReference> rewriteMapping(
      ResolvedQuery resolvedQuery, QueryReworkResult reworkResult) {
    final Map<SqlColumnReference, SqlColumnResultReference> oldResultMapping =
        resolvedQuery.getResultModel().getReferenceToResultReference();
    final Map<SqlColumnReference, SqlColumnReference> remapping = reworkResult.getMapping();
    return oldResultMapping
        .entrySet()
        .stream()
        .map(
            entry -> {
              final SqlColumnReference reference = remapping.get(entry.getKey());
              if (null == reference) {
                return entry;
              }
              final SqlColumnResultReference newResultReference = oldResultMapping.get(reference);
              return Map.entry(entry.getKey(), newResultReference);
            })
        .collect(StreamUtil.entriesToUnmodifiableMap());
  }
}
