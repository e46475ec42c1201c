package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** Abstract implementation commons to all get by key query builder. */
public abstract class AGetByKeyQueryCompiler
    implements IGetByKeyQueryBuilder.IGetByKeyCompiler,
        IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
        IGetByKeyQueryBuilder.IGetByKeyQueryBuilderWithTable<IGetByKeyQueryBuilder.IGetByKeyCompiler> {

  /** Holder of the database schema. */
  protected final IDatabaseSchemaEntityResolver entityResolver;

  /** Name of the table. */
  protected String baseTable;

  /** Underlying get by key query builder. */
  protected GetByKeyQuery.GetByKeyQueryBuilder builder = GetByKeyQuery.builder();

  /**
   * Constructor.
   *
   * @param entityResolver to resolve the entities in the database schema
   */
  protected AGetByKeyQueryCompiler(final IDatabaseSchemaEntityResolver entityResolver) {
    this.entityResolver = entityResolver;
  }

  /**
   * Creates the prepared query from the built get-by-key query.
   *
   * @param query The built get-by-key query.
   * @return The prepared query.
   */
  protected abstract IPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query);

  @Override
  public IPreparedGetByKeyQuery compile() {
    return compileQuery(toQuery());
  }

  @Override
  public GetByKeyQuery toQuery() {
    return this.builder.build();
  }

  @Override
  public IGetByKeyQueryBuilderWithTable<IGetByKeyCompiler> forTable(final String tableName) {
    // The table is checked before any state is stored, so a rejected table leaves baseTable and
    // the builder unchanged.
    validateTable(tableName);
    this.baseTable = tableName;
    this.builder.baseTable(tableName);

    return this;
  }

  /**
   * checks that the provided table is a valid table in the database.
   *
   * @param tableName The name of the table to validate;
   * @throws IllegalArgumentException if the table has no key fields.
   */
  protected void validateTable(final String tableName) {
    // An unknown table makes this lookup throw; a table that exists but has no key fields is
    // rejected below.
    final IDataTable table = this.entityResolver.getTable(tableName);

    // Throws if the table is not keyed.
    if (table.getKeyFieldNames().isEmpty()) {
      throw new IllegalArgumentException(
          "The table '"
              + tableName
              + "' has no key fields. A get-by-key query is impossible on a table with no key fields");
    }
  }

  @Override
  public IGetByKeyCompiler withAliasedFields(final List<AliasedField> fields) {
    // Throws NullPointerException if forTable was not called first.
    final String table = Objects.requireNonNull(this.baseTable, "the table name was not set");

    QueryBuilderUtils.validateFields(this.entityResolver, table, fields);

    this.builder = this.builder.fields(fields);

    return this;
  }

  @Override
  public IGetByKeyCompiler selectingAllTableFields() {
    // Selects every table field under its own name, in the table's field order; needs forTable to
    // have run.
    final List<AliasedField> allFields =
        this.entityResolver.getTable(this.baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .collect(Collectors.toList());

    return withAliasedFields(allFields);
  }

  @Override
  public IGetByKeyCompiler withFields(final List<FieldPath> fields) {
    // Plain paths are turned into positional aliases and then go through the same validation.
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IGetByKeyCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf takes a snapshot and rejects null keys and values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));

    return this;
  }
}
