/*
 * Builds a distinct query step by step and hands the finished query to a subclass to prepare. The
 * interfaces it implements set the call order through their return types: forTable first, then a
 * condition or none, then the selected fields, then optional limit and tags, and finally toQuery
 * or compile. Every step writes to the shared builder and returns this same instance, so one
 * instance describes one query. Only compileQuery is left to subclasses.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/** Abstract implementation commons to all distinct query builder. */
public abstract class ADistinctQueryBuilder
    implements IDistinctQueryBuilder,
        IDistinctQueryBuilder.IBuilderForCondition<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IBuilderForFields<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IDistinctQueryCompiler {

  /** Holder of the database schema. */
  protected final IDatabaseSchemaEntityResolver entityResolver;

  /** Table name. */
  protected String baseTable;

  /** Underlying query builder. */
  protected DistinctQuery.DistinctQueryBuilder builder = DistinctQuery.builder();

  /**
   * Constructor.
   *
   * @param entityResolver to resolve the entities in the database schema
   */
  protected ADistinctQueryBuilder(final IDatabaseSchemaEntityResolver entityResolver) {
    this.entityResolver = entityResolver;
  }

  /**
   * Must be called first, because withAliasedFields reads baseTable to validate the fields against
   * the schema.
   */
  @Override
  public final IBuilderForCondition<IDistinctQueryCompiler> forTable(final String tableName) {
    this.baseTable = tableName;

    // The following statement will throw appropriately if the table doesn't exist.
    entityResolver.getTable(tableName);

    // The return value is not reassigned here, unlike the other steps, so this call relies on
    // changing the builder it is called on.
    this.builder.baseTable(tableName);

    return this;
  }

  @Override
  public final IDistinctQueryCompiler withAliasedFields(final List<AliasedField> fields) {
    // Fails with a NullPointerException when forTable has not been called, before any field is
    // checked.
    final String table = Objects.requireNonNull(baseTable, "the table name was not set");

    // Each selected field is checked against the table's schema before it is stored in the query.
    QueryBuilderUtils.validateFields(entityResolver, table, fields);

    this.builder = this.builder.fields(fields);

    return this;
  }

  /**
   * Field paths are turned into aliased fields by QueryBuilderUtils and then go through the same
   * checks as withAliasedFields.
   */
  @Override
  public IDistinctQueryCompiler withFields(final List<FieldPath> fields) {
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  /**
   * A query without a condition is stored with BaseConditions.TRUE, so every built query carries a
   * condition.
   */
  @Override
  public IBuilderForFields<IDistinctQueryCompiler> withoutCondition() {
    return withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IBuilderForFields<IDistinctQueryCompiler> withCondition(
      @NonNull final ICondition condition) {
    this.builder = this.builder.condition(condition);

    return this;
  }

  @Override
  public final IDistinctQueryCompiler withResultsLimit(final int limit) {
    this.builder = this.builder.limit(limit);

    return this;
  }

  /**
   * Map.copyOf takes a fixed copy, so later changes to the caller's map do not reach the query,
   * and null keys or values are rejected.
   */
  @Override
  public final IDistinctQueryCompiler withQueryTags(final Map<String, String> tags) {
    this.builder = this.builder.queryTags(Map.copyOf(tags));

    return this;
  }

  @Override
  public final DistinctQuery toQuery() {
    return this.builder.build();
  }

  /**
   * Builds the query once more from the current builder state and passes it to the subclass to
   * prepare.
   */
  @Override
  public final IPreparedDistinctQuery compile() {
    return compileQuery(toQuery());
  }

  /**
   * Creates the prepared query from the built distinct query.
   *
   * @param query The built distinct query.
   * @return The prepared query.
   */
  protected abstract IPreparedDistinctQuery compileQuery(final DistinctQuery query);
}
