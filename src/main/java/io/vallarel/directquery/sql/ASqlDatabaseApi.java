/*
 * Base for external SQL database APIs. Subclasses create their manager once through buildManager
 * while connecting. Every table, listing and aggregate-table call then forwards to that manager,
 * with ExternalTableId converted by toSql. getManager throws until buildManager has run, so
 * connecting must come before any other call. Externalizing aggregate providers and generating
 * aggregate table SQL throw by default, and validateOptions lets subclasses reject option keys not
 * named by an enum.
 */
package io.vallarel.directquery.sql;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.ExternalTableId;
import io.vallarel.api.directquery.IExternalDatabaseApi;
import io.vallarel.api.directquery.impl.AggregateTableDescription;
import io.vallarel.api.impl.AggregateProviderDescription;
import io.vallarel.loading.Schema;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * An external database is a remote SQL database or data warehouse, with Vallarel acting as a
 * frontend.
 *
 * <p>This class exposes the functionalities of such a database through the
 * {@link IExternalDatabaseApi} interface.
 */
public abstract class ASqlDatabaseApi<T extends ASqlDatabaseManager<?>>
    implements IExternalDatabaseApi {

  protected final DataManager dataManager;

  /**
   * Set once by buildManager and never reset here; null means not connected yet.
   */
  private T manager;

  protected ASqlDatabaseApi(final DataManager dataManager) {
    this.dataManager = dataManager;
  }

  public Schema getTableSchema(ExternalTableId tableId) {
    return getManager().getExternalTableSchema(toSql(tableId));
  }

  public void addTable(
      final ExternalTableId externalTableId,
      final String localTableName,
      final List<String> scopes,
      final Map<String, String> columnMapping,
      final List<String> partitioningColumns) {
    // Passes null as the array field prefixes, making this the plain-table variant of
    // addExternalTable.
    getManager()
        .addExternalTable(
            toSql(externalTableId),
            localTableName,
            scopes,
            columnMapping,
            partitioningColumns,
            null);
  }

  public void addTableWithMultiRowArray(
      ExternalTableId externalTable,
      String localTableName,
      Map<String, String> columnMapping,
      List<String> partitioningColumns,
      String arrayIndexColumn,
      List<String> arrayValueColumns) {
    getManager()
        .addVectorizedExternalTable(
            toSql(externalTable),
            localTableName,
            columnMapping,
            partitioningColumns,
            arrayIndexColumn,
            arrayValueColumns);
  }

  public void addTableWithMultiColumnArray(
      final ExternalTableId externalTableId,
      final String localTableName,
      final List<String> scopeColumns,
      final Map<String, String> columnMapping,
      final List<String> partitioningColumns,
      final List<String> arrayFieldPrefixes) {

    // Same manager call as addTable, with the array field prefixes passed through instead of null.
    this.getManager()
        .addExternalTable(
            toSql(externalTableId),
            localTableName,
            scopeColumns,
            columnMapping,
            partitioningColumns,
            arrayFieldPrefixes);
  }

  public Map<String, Map<String, List<String>>> getTables() {
    return this.getManager().listTables();
  }

  protected void buildManager(Supplier<T> manager) {
    // The supplier is only invoked when no manager exists, so a rejected second connect builds
    // nothing.
    if (this.manager == null) {
      this.manager = manager.get();
    } else {
      throw new IxdaRoRuntimeException(
          "Cannot connect to " + getKey() + " database, already connected to one.");
    }
  }

  protected T getManager() {
    if (this.manager == null) {
      // Raised as NullPointerException with a message rather than returning null, so callers never
      // receive a null manager.
      throw new NullPointerException("Connect to the remote database before using it.");
    }
    return this.manager;
  }

  public static SqlTableId toSql(ExternalTableId externalTableId) {
    // Maps the three name parts one to one; database "db", schema "dbo" and table "t" give
    // SqlTableId(db, dbo, t).
    return new SqlTableId(
        externalTableId.databaseName(), externalTableId.schemaName(), externalTableId.tableName());
  }

  /**
   * Aggregate table calls also go through getManager, so they need a prior connection.
   */
  public void setAggregateTables(Map<String, AggregateTableDescription> aggregateTables) {
    this.getManager().setAggregateTables(aggregateTables);
  }

  public void removeAggregateTables(Collection<String> aggregateTables) {
    this.getManager().removeAggregateTables(aggregateTables);
  }

  public void clearAggregateTables() {
    this.getManager().clearAggregateTables();
  }

  public Map<String, AggregateTableDescription> getAggregateTables() {
    return this.getManager().getAggregateTables();
  }

  public AggregateTableDescription deriveAggregateTable(
      String cube,
      AggregateProviderDescription provider,
      String targetDatabaseName,
      String targetSchemaName,
      String targetTableName) {
    // Default for databases without this support; subclasses override it to allow externalizing.
    throw new UnsupportedOperationException(
        "The database "
            + this.getKey()
            + " does not support externalizing an Aggregate Provider.");
  }

  public Map<SqlQueryType, String> getSqlForAggregateTableCreation(
      AggregateTableDescription aggregateProvider) {
    // Same default refusal as deriveAggregateTable, naming the database through getKey.
    throw new UnsupportedOperationException(
        "The database "
            + this.getKey()
            + " does not support generating SQL for an Aggregate Table.");
  }

  /**
   * Validates option keys against an allowed list.
   *
   * @param options options to validate
   * @param validOptionKeys {@code enum} containing allowed options
   * @param <E> the enum type, which must implement {@link Enum}
   * @throws IxdaRoRuntimeException if an invalid option key is found
   */
  protected static <E extends Enum<E>> void validateOptions(
      Map<String, String> options, Class<E> validOptionKeys) {
    Set<String> validOptions = getValidOptionKeys(validOptionKeys);

    // Collects every unknown key; options {a, b} with valid keys {a} give invalid keys {b}, so all
    // bad keys appear in one message.
    Set<String> invalidOptionKeys =
        options.keySet().stream()
            .filter(Predicate.not(validOptions::contains))
            .collect(Collectors.toSet());

    // An empty options map always passes.
    if (!invalidOptionKeys.isEmpty()) {
      throw new IxdaRoRuntimeException(
          "Invalid options: "
              + invalidOptionKeys
              + "\nValid options are: "
              + validOptions);
    }
  }

  private static <E extends Enum<E>> Set<String> getValidOptionKeys(Class<E> optionKeys) {
    E[] optionKeysConstants = optionKeys.getEnumConstants();
    // getEnumConstants returns null when the class is not an enum type, which is treated as no
    // allowed keys.
    if (optionKeysConstants == null) {
      return Set.of();
    }

    // Allowed keys are the constant names, so matching is exact and case-sensitive.
    return Arrays.stream(optionKeysConstants).map(Enum::name).collect(Collectors.toSet());
  }
}
