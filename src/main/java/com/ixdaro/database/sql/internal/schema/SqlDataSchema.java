package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.schema.ADatabaseSchema;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The schema of a SQL database: its tables, the joins between them and its aggregate tables.
 *
 * <p>A schema is immutable: its {@link #toBuilder() builder} gives modified copies.
 */
public class SqlDataSchema extends ADatabaseSchema<ISqlDataTable> implements Cloneable {

  /** The kind of database put at the start of the generated ids. */
  public static final String DEFAULT_DATABASE_ID = "sql";

  /** The tables, in the order they were given. */
  private final List<ISqlDataTable> tableList;
  /** The joins between the tables. */
  private final List<SqlJoin> sqlJoins;
  /** The aggregate tables. */
  private final List<InternalAggregateTable> aggregateTables;

  /**
   * Constructor.
   *
   * @param tables the tables
   * @param joins the joins between the tables
   * @param aggregateTables the aggregate tables
   * @param databaseId the id of the database
   */
  public SqlDataSchema(
      final Collection<? extends ISqlDataTable> tables,
      final Collection<SqlJoin> joins,
      final List<InternalAggregateTable> aggregateTables,
      final DatabaseId databaseId) {
    super(tables, List.copyOf(joins), databaseId);
    this.tableList = List.copyOf(tables);
    this.sqlJoins = List.copyOf(joins);
    this.aggregateTables = List.copyOf(aggregateTables);
  }

  /**
   * @return a builder for an empty schema
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return a builder holding the content of this schema
   */
  public Builder toBuilder() {
    return new Builder()
        .tables(this.tableList)
        .joins(this.sqlJoins)
        .aggregateTables(this.aggregateTables)
        .databaseId(getDatabaseId());
  }

  /**
   * Returns the tables of the schema, by name, in a new map that the caller may change.
   *
   * @return the tables by name
   */
  @Override
  public Map<String, ISqlDataTable> getTables() {
    final Map<String, ISqlDataTable> tables = new LinkedHashMap<>();
    this.tableList.forEach(t -> tables.put(t.getName(), t));
    return tables;
  }

  @Override
  public List<SqlJoin> getJoins() {
    return this.sqlJoins;
  }

  /**
   * @return the aggregate tables of the schema
   */
  public List<InternalAggregateTable> getAggregateTables() {
    return this.aggregateTables;
  }

  /**
   * The data of a SQL database always lies in the external database.
   *
   * @return true
   */
  @Override
  public boolean hasExternalTable() {
    return true;
  }

  /**
   * Gives the alias under which a table referenced from a query is written in SQL. Two references
   * to the same table through different join paths get different aliases, and so do the tables
   * reached through joins from one base table.
   *
   * @param table the referenced table
   * @return its alias
   */
  public SanitizedTableIdentifier getReferencedTableAlias(final ReferencedTable table) {
    final List<String> parts = new ArrayList<>();
    parts.add(table.getActualTableName());
    parts.addAll(table.getJoinPath().asList());
    // The base table keeps its name, and parts without underscores are joined by one:
    // "products" through join "product" gives products_product. When a part has underscores,
    // they are doubled and the parts are joined by "_0", so "types" through join "product_type"
    // gives types_0product__type, apart from types_product_type through "product" then "type".
    if (parts.size() == 1 || parts.stream().noneMatch(p -> p.contains("_"))) {
      return new SanitizedTableIdentifier(String.join("_", parts));
    }
    return new SanitizedTableIdentifier(
        parts.stream().map(p -> p.replace("_", "__")).collect(Collectors.joining("_0")));
  }

  @Override
  public SqlDataSchema clone() {
    return toBuilder().build();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SqlDataSchema)) {
      return false;
    }
    final SqlDataSchema other = (SqlDataSchema) o;
    return this.tableList.equals(other.tableList)
        && this.sqlJoins.equals(other.sqlJoins)
        && this.aggregateTables.equals(other.aggregateTables)
        && getDatabaseId().equals(other.getDatabaseId());
  }

  @Override
  public int hashCode() {
    return this.tableList.hashCode() * 31 + this.sqlJoins.hashCode();
  }

  /** Builder of {@link SqlDataSchema}. */
  public static class Builder {

    private Collection<? extends ISqlDataTable> tables = List.of();
    private Collection<SqlJoin> joins = List.of();
    private List<InternalAggregateTable> aggregateTables = List.of();
    private DatabaseId databaseId = DatabaseId.create(DEFAULT_DATABASE_ID);

    /**
     * @param tables the tables of the schema
     * @return this builder
     */
    public Builder tables(final Collection<? extends ISqlDataTable> tables) {
      this.tables = tables;
      return this;
    }

    /**
     * @param joins the joins of the schema
     * @return this builder
     */
    public Builder joins(final Collection<SqlJoin> joins) {
      this.joins = joins;
      return this;
    }

    /**
     * @param aggregateTables the aggregate tables of the schema
     * @return this builder
     */
    public Builder aggregateTables(final List<InternalAggregateTable> aggregateTables) {
      this.aggregateTables = aggregateTables;
      return this;
    }

    /**
     * @param databaseId the id of the database
     * @return this builder
     */
    public Builder databaseId(final DatabaseId databaseId) {
      this.databaseId = databaseId;
      return this;
    }

    /**
     * @return the schema
     */
    public SqlDataSchema build() {
      return new SqlDataSchema(this.tables, this.joins, this.aggregateTables, this.databaseId);
    }
  }
}
