/*
 * Builds a list query step by step and gives the finished query to a subclass to prepare. Its
 * interfaces set the call order through their return types: forTable, then a condition or
 * withoutCondition, then the fields, then optional result limit, custom partitioning, NUMA node
 * selector and tags, and finally toQuery or compile. Every step updates the shared builder and
 * returns this instance, so one instance holds one query's state. Field selection reads baseTable,
 * so it relies on forTable having been called first. Only compileQuery is left to subclasses.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.ListQueryOptionsBuilders;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;

/** Abstract implementation commons to all list query builder. */
public abstract class AListQueryCompiler
    implements IListQueryBuilder,
        IListQueryBuilder.IBuilderForCondition<IListQueryBuilder.IListQueryCompiler>,
        IListQueryBuilder.IBuilderForFields<IListQueryBuilder.IListQueryCompiler>,
        ListQueryOptionsBuilders.IBuilderWithResultLimit<IListQueryBuilder.IListQueryCompiler>,
        ListQueryOptionsBuilders.IBuilderSettingPartitioning<IListQueryBuilder.IListQueryCompiler>,
        ListQueryOptionsBuilders.IListQueryBuilderWithPartitioning<
            IListQueryBuilder.IListQueryCompiler>,
        ListQueryOptionsBuilders.IBuilderForTags<IListQueryBuilder.IListQueryCompiler>,

        // The kind of query returned by this builder.
        IListQueryBuilder.IListQueryCompiler {

  /** Holder of the database schema. */
  protected final IDatabaseSchemaEntityResolver entityResolver;

  /** Table name. */
  protected String baseTable;

  /** Underlying query builder. */
  protected ListQuery.ListQueryBuilder builder = ListQuery.builder();

  /**
   * Constructor.
   *
   * @param entityResolver to resolve the entities in the database schema
   */
  protected AListQueryCompiler(final IDatabaseSchemaEntityResolver entityResolver) {
    this.entityResolver = entityResolver;
  }

  @Override
  public final IBuilderForCondition<IListQueryCompiler> forTable(final String tableName) {
    // Stored before the schema lookup, and read later by withAliasedFields and
    // selectingAllTableFields.
    this.baseTable = tableName;
    // The following statement will throw appropriately if the table doesn't exist.
    entityResolver.getTable(tableName);
    // The return value is not reassigned here, unlike the other steps, so this call relies on
    // changing the builder it is called on.
    this.builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IListQueryCompiler withAliasedFields(final List<AliasedField> fields) {
    // Fails with a NullPointerException when forTable has not been called, before any field is
    // validated.
    final String table = Objects.requireNonNull(baseTable, "the table name was not set");
    // Checks each selected field against the table's schema before it is stored.
    QueryBuilderUtils.validateFields(entityResolver, table, fields);
    this.builder = this.builder.fields(fields);
    return this;
  }

  @Override
  public final IListQueryCompiler selectingAllTableFields() {
    // Reads the table's fields from the schema and makes each one an aliased field from its plain
    // name, so the selection follows the schema's field order.
    final List<AliasedField> fields =
        entityResolver.getTable(this.baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .collect(Collectors.toList());
    // Uses the same validation as explicit field lists, even though the fields come from the
    // schema.
    return withAliasedFields(fields);
  }

  @Override
  public IListQueryCompiler withFields(final List<FieldPath> fields) {
    // Field paths are turned into aliased fields by QueryBuilderUtils and then validated as in
    // withAliasedFields.
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IBuilderForFields<IListQueryCompiler> withoutCondition() {
    // Stores BaseConditions.TRUE, so every built list query carries a condition.
    return withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IBuilderForFields<IListQueryCompiler> withCondition(
      @NonNull final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IListQueryCompiler withResultsLimit(final int limit) {
    this.builder = this.builder.limit(limit);
    return this;
  }

  @Override
  public final ListQueryOptionsBuilders.IListQueryBuilderWithPartitioning<IListQueryCompiler>
      withCustomPartitioning(final IPartitioning partitioning) {
    // Returns a builder type that also allows setting a NUMA node selector, which
    // withCustomNumaNodeSelector uses.
    this.builder = this.builder.partitioning(partitioning);
    return this;
  }

  @Override
  public final IListQueryCompiler withCustomNumaNodeSelector(
      final INumaNodeSelector numaNodeSelector) {
    this.builder = this.builder.numaNodeSelector(numaNodeSelector);

    return this;
  }

  @Override
  public final IListQueryCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf keeps a fixed copy of the tags and rejects null keys or values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));

    return this;
  }

  @Override
  public final ListQuery toQuery() {
    return this.builder.build();
  }

  /**
   * Builds the query from the current builder state and hands it to the subclass to prepare.
   */
  @Override
  public final IPreparedListQuery compile() {
    return compileQuery(toQuery());
  }

  /**
   * Creates the prepared query from the built list query.
   *
   * @param query The built list query.
   * @return The prepared query.
   */
  protected abstract IPreparedListQuery compileQuery(final ListQuery query);
}
