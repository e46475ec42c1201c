package io.vallarel.directquery.sql;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.database.sql.internal.schema.impl.TableTransformationUtil;
import com.ixdaro.directquery.internal.AggregateTableUtil;
import com.ixdaro.pivot.externaldb.internal.contribution.CompositeDatabaseFeedingPolicy;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.fwk.util.impl.QfsCollections;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.ExternalTableId;
import io.vallarel.api.directquery.IExternalDatabaseApi;
import io.vallarel.api.directquery.impl.AggregateTableDescription;
import io.vallarel.api.impl.AggregateProviderDescription;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.sql.visit.ColumnSelectorVisitor;
import io.vallarel.directquery.sql.visit.NonNullableFieldTableVisitor;
import io.vallarel.loading.Schema;
import io.vallarel.loading.Type;
import io.vallarel.loading.impl.SchemaImpl;
import io.vallarel.loading.impl.Store;
import io.vallarel.loading.impl.TypeImpl;
import io.vallarel.pivot.CubeSettings;
import io.vallarel.pivot.impl.CubeImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Common implementation for {@link IExternalDatabaseApi} implementations.
 *
 */
public abstract class ASqlDatabaseManager<C> {

  /** Virtual hierarchies limit applied to the cube settings of SQL databases. */
  public static final int VIRTUAL_HIERARCHY_LIMIT = 10_000;

  protected static final Logger logger = Logger.getLogger(ASqlDatabaseManager.class.getName());

  private C config;

  private ASqlCompositeDatabaseHolder databaseHolder;

  private final DataManager dataManager;

  protected ASqlDatabaseManager(final DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /** Lists tables for which Vallarel can infer a schema. */
  public abstract Map<String, Map<String, List<String>>> listTables();

  /**
   * Retrieve the schema of a database table.
   *
   * @param tableId table to discover
   * @return the schema of the table discovered from the given table id
   */
  public Schema getExternalTableSchema(final SqlTableId tableId) {
    // Only discovers the table; nothing is registered.
    final ISqlDataTable sqlTable = this.discover(tableId);
    return toSchema(sqlTable);
  }

  public ISqlDataTable addExternalTable(
      final SqlTableId tableId,
      final String name,
      final List<String> keys,
      final Map<String, String> fieldNames,
      final List<String> clusteringFields,
      @Nullable final List<String> arrayPrefixes) {

    // Order matters: columns are selected after renaming the table, and keys and clustering fields
    // are checked against the selected (renamed) field names, so callers must give them under
    // their new names.
    ISqlDataTable table = this.discover(tableId);

    if (name != null) {
      table = TableTransformationUtil.renameTable(table, name);
    }

    if (fieldNames != null && !fieldNames.isEmpty()) {
      table = table.accept(new ColumnSelectorVisitor(fieldNames));
    }

    // An explicit key list, even an empty one, replaces the discovered keys; null keeps them but
    // forbids dropping any of them through the column selection.
    if (keys != null) {
      this.validateKeyFields(keys, fieldNames, table);
      table = this.setTableKeyExplicitly(table, keys);
    } else {
      this.checkKeysWereNotRemoved(fieldNames, table);
    }

    if (clusteringFields != null) {
      this.validateClusteringFields(clusteringFields, fieldNames, table);
      table = this.setClusteringFields(table, clusteringFields);
    }
    // Vectorizing comes after the key and clustering steps, which accept only a plain
    // SqlDataTable.
    if (arrayPrefixes != null) {
      table = Vectorizer.vectorizeTable(table, arrayPrefixes);
    }

    table = this.cleanTableFormat(table);
    this.doAddExternalTable(table);
    return table;
  }

  /**
   * Creates an aggregate table corresponding to an aggregate provider description, within a certain
   * database and schema.
   *
   * @param pivotId name of pivot to aggregate
   * @param provider provider of aggregate table description
   * @param targetDatabaseName database where the aggregate table should be created
   * @param targetSchemaName schema where the aggregate table should be created
   * @param targetTableName name of the future aggregate table
   * @return a description of the future aggregate table
   */
  public AggregateTableDescription deriveAggregateTable(
      final String pivotId,
      final AggregateProviderDescription provider,
      final String targetDatabaseName,
      final String targetSchemaName,
      final String targetTableName) {
    final InternalAggregateTable aggregateTable =
        this.getInternalAggregateTable(pivotId, provider, targetTableName);
    return AggregateTableUtils.toDescriptionWithTableId(
        aggregateTable,
        this.databaseHolder.getDatabase().getEntityResolver(),
        new ExternalTableId(targetDatabaseName, targetSchemaName, targetTableName));
  }

  /**
   * Returns the sql queries corresponding to an aggregate table, so that it can be imported into
   * the database server via another means than Vallarel.
   *
   * @param aggregateTableDescription description of the aggregate table
   * @return a map of sql queries associated with their type
   */
  public Map<IExternalDatabaseApi.SqlQueryType, String> getSqlForAggregateTableCreation(
      final AggregateTableDescription aggregateTableDescription) {
    // No name is given, since only the SQL text is needed from this table.
    final InternalAggregateTable aggregateTable =
        AggregateTableUtils.toAggregateTable(
            aggregateTableDescription,
            null,
            this.databaseHolder.getDatabase().getEntityResolver());
    // The target location comes from the description's own table id, not from the current
    // connection.
    final String targetDatabaseName = aggregateTableDescription.tableId().databaseName();
    final String targetSchemaName = aggregateTableDescription.tableId().schemaName();
    final IAggregateTableSqlGenerator.AggregateTableSqlQueries sqlQueries =
        this.databaseHolder
            .getDatabase()
            .getAggregateTableSqlQueryGenerator()
            .generateCreationQueriesForAggregateTable(
                aggregateTable,
                new IAggregateTableSqlGenerator.AggregateTableSqlGeneratorInfo(
                    targetDatabaseName, targetSchemaName));

    // Returns exactly two entries: the CREATE query and the FEED query.
    return Map.of(
        IExternalDatabaseApi.SqlQueryType.CREATE,
        sqlQueries.getCreateTableSql(),
        IExternalDatabaseApi.SqlQueryType.FEED,
        sqlQueries.getFeedTableSql());
  }

  /**
   * Compute a backend agnostic representation of an aggregate table description and return it in
   * internal {@link InternalAggregateTable}.
   *
   * @param pivotId name of the pivot to aggregate
   * @param provider aggregate provider definition
   * @param targetTableName name of the future aggregate table
   * @return internal aggregate table from aggregate provider description
   */
  protected InternalAggregateTable getInternalAggregateTable(
      final String pivotId,
      final AggregateProviderDescription provider,
      final String targetTableName) {
    final IActivePivotManagerDescription managerDescription =
        this.dataManager.getManagerDescription().getManagerDesc();
    final IActivePivotDescription pivotDesc =
        AggregateTableUtil.getPivotDescription(managerDescription, pivotId);
    final ISelectionDescription selectionDescription =
        AggregateTableUtil.getSelectionByPivotId(managerDescription).get(pivotId);
    // pivotId must name an existing cube of the data manager, whose implementation must be a
    // CubeImpl; the provider is built for that cube only so that the aggregate table can be
    // derived.
    return AggregateTableUtil.createAggregateTable(
        selectionDescription,
        pivotDesc,
        provider.toDefinition(
            "future_provider",
            this.dataManager.pivot().getCube(pivotId)),
        targetTableName);
  }

  private void validateClusteringFields(
      final List<String> clusteringFields,
      final Map<String, String> fieldNames,
      final ISqlDataTable table) {
    final List<String> invalidFields =
        clusteringFields.stream()
            .filter(field -> !table.getFieldNames().contains(field))
            .collect(Collectors.toUnmodifiableList());
    if (!invalidFields.isEmpty()) {
      String additionalInformation = "";
      // When a missing clustering field is an old name from the rename map, the error names what
      // it was renamed to.
      if (fieldNames != null) {
        final List<String> fieldsRenamed =
            invalidFields.stream()
                .filter(fieldNames::containsKey)
                .collect(Collectors.toUnmodifiableList());
        final List<String> newNames =
            fieldsRenamed.stream().map(fieldNames::get).collect(Collectors.toUnmodifiableList());
        if (!fieldsRenamed.isEmpty()) {
          additionalInformation = " Fields " + fieldsRenamed + " have been renamed to " + newNames;
        }
      }
      throw new IllegalArgumentException(
          "Cannot set fields "
              + invalidFields
              + " as clustering fields because they are not fields."
              + additionalInformation);
    }
  }

  private void validateKeyFields(
      final List<String> keys, final Map<String, String> fieldNames, final ISqlDataTable table) {
    final List<String> actualFieldNames = table.getFieldNames();
    final List<String> keysNotInFields =
        keys.stream()
            .filter(key -> !actualFieldNames.contains(key))
            .collect(Collectors.toUnmodifiableList());
    if (!keysNotInFields.isEmpty()) {
      String additionalInformation = "";
      // Same hint for keys given under a pre-rename name.
      if (fieldNames != null) {
        final Set<String> oldNames = fieldNames.keySet();
        final List<String> oldKeys =
            keysNotInFields.stream()
                .filter(oldNames::contains)
                .collect(Collectors.toUnmodifiableList());
        if (!oldKeys.isEmpty()) {
          additionalInformation =
              " "
                  + oldKeys
                  + " have been renamed to "
                  + oldKeys.stream().map(fieldNames::get).collect(Collectors.toUnmodifiableList())
                  + ".";
        }
      }
      throw new IllegalArgumentException(
          "Cannot set "
              + keysNotInFields
              + " as keys because they are not fields."
              + additionalInformation);
    }
  }

  private void checkKeysWereNotRemoved(
      final Map<String, String> fieldNames, final ISqlDataTable table) {
    if (fieldNames != null && !fieldNames.isEmpty()) {
      // A discovered key counts as kept if it appears in the selection under either its old or its
      // new name; with a null or empty selection every column is kept, so there is nothing to
      // check.
      final List<String> keyFieldsNotSelected =
          table.getKeyFieldNames().stream()
              .filter(key -> !fieldNames.containsKey(key))
              .filter(key -> !fieldNames.containsValue(key))
              .collect(Collectors.toUnmodifiableList());
      if (!keyFieldsNotSelected.isEmpty()) {
        throw new IllegalArgumentException(
            "Key fields "
                + keyFieldsNotSelected
                + " were not selected in table "
                + table.getName()
                + ". Either select the missing key fields or explicitly remove them from the keys.");
      }
    }
  }

  private ISqlDataTable cleanTableFormat(final ISqlDataTable table) {
    return table.accept(NonNullableFieldTableVisitor.INSTANCE);
  }

  private ISqlDataTable setTableKeyExplicitly(
      final ISqlDataTable table, final List<String> keys) {
    // Duplicates are detected by size: for [a, a] the set has 1 element but the list has 2.
    if (Set.copyOf(keys).size() != keys.size()) {
      throw new IllegalArgumentException("Provided keys contain duplicates: " + keys);
    }
    // Logs only when discovered keys are being overwritten; a table with no keys is set silently.
    if (logger.isLoggable(Level.INFO) && !table.getKeyFieldNames().isEmpty()) {
      logger.info(
          String.format(
              "Replacing existing key fields for table %s: %s -> %s",
              table.getName(), table.getKeyFieldNames(), keys));
    }
    // Only plain tables can take explicit keys; any other ISqlDataTable is rejected with an
    // IllegalArgumentException.
    if (table instanceof SqlDataTable) {
      return ((SqlDataTable) table).toBuilder().keyFieldNames(keys).build();
    } else {
      throw new IllegalArgumentException(
          "Should be normal table but got a " + table.getClass().getSimpleName() + ": " + table);
    }
  }

  private ISqlDataTable setClusteringFields(
      final ISqlDataTable table, final List<String> clusteringFields) {
    if (table instanceof SqlDataTable) {
      return ((SqlDataTable) table).toBuilder().clusteringFields(clusteringFields).build();
    } else {
      throw new IllegalArgumentException(
          "Cannot set clustering fields on table "
              + table.getClass().getSimpleName()
              + ": "
              + table);
    }
  }

  public ISqlDataTable addVectorizedExternalTable(
      final SqlTableId tableId,
      final String tableName,
      final Map<String, String> fieldNames,
      final List<String> clusteringFields,
      final String indexColumn,
      final List<String> vectorColumnNames) {

    SqlDataTable flatTable = this.discover(tableId);
    if (!(fieldNames == null || fieldNames.isEmpty())) {
      final Map<String, String> fieldNamesWithIndex = new HashMap<>(fieldNames);
      // The index column is added to the selection under its own name if the caller left it out,
      // so the column selection cannot drop the column the unnesting depends on.
      fieldNamesWithIndex.putIfAbsent(indexColumn, indexColumn);
      // The cast relies on the column selection keeping a SqlDataTable a SqlDataTable.
      flatTable = (SqlDataTable) flatTable.accept(new ColumnSelectorVisitor(fieldNamesWithIndex));
    }
    // keys will be initially set as each field that isn't a vector.
    final List<String> keys =
        flatTable.getFields().stream()
            .map(IDataTableField::getName)
            .filter(Predicate.not(vectorColumnNames::contains)) // only keep non-vector fields
            .collect(Collectors.toUnmodifiableList());
    flatTable = flatTable.toBuilder().keyFieldNames(keys).build();
    final List<UnnestedVectorColumn> vectorColumns =
        vectorColumnNames.stream()
            .map(UnnestedVectorColumn::unaliased)
            .collect(Collectors.toUnmodifiableList());

    ISqlDataTable unnestedTable =
        SqlUnnestedVectorDataTable.convertToVectorTable(flatTable, vectorColumns, indexColumn);
    if (tableName != null) {
      unnestedTable = TableTransformationUtil.renameTable(unnestedTable, tableName);
    }

    // Clustering fields are checked after unnesting and renaming, so they must name fields of the
    // unnested table.
    if (clusteringFields != null) {
      this.validateClusteringFields(clusteringFields, fieldNames, unnestedTable);
      unnestedTable = this.setClusteringFields(unnestedTable, clusteringFields);
    }

    unnestedTable = this.cleanTableFormat(unnestedTable);
    this.doAddExternalTable(unnestedTable);
    return unnestedTable;
  }

  /**
   * Creates a table in the database.
   *
   * @param table the description of a table
   */
  private void doAddExternalTable(final ISqlDataTable table) {
    // The table is registered both as a data loader store and in the external schema, under the
    // same name; removeExternalTable undoes both.
    this.dataManager
        .dataLoader()
        .addStoreToSchema(table.getName(), null, Store.StoreType.REGULAR_STORE);
    this.databaseHolder
        .getOrCreateStructureTransaction()
        .getExternalUpdater(ISqlSchemaUpdater.class)
        .updateSchema(u -> u.addTable(table));
  }

  /**
   * Get established connection to remote database.
   *
   * @return A connection configuration to a database
   */
  public C config() {
    // Fails with a NullPointerException until setConnection has been called.
    return Objects.requireNonNull(this.config, "No connection defined.");
  }

  /**
   * Create a connection to a remote database and set the {@link DataManager} database holder.
   *
   * @param config the connection configuration to a remote database
   */
  protected synchronized void setConnection(final C config) {
    // A manager can be connected only once; a second call fails even with the same config.
    if (this.config != null || this.databaseHolder != null) {
      throw new IllegalStateException("Connection to remote database has already been defined.");
    } else {
      this.config = config;
      // The holder is given to the data manager together with the SQL cube settings, and only then
      // stored here. Methods that use databaseHolder fail until this point.
      final ASqlCompositeDatabaseHolder holder = this.createDatabaseHolder(config);
      this.dataManager.setDatabaseHolder(holder);
      this.dataManager.setCubeSettings(sqlCubeSettings());
      this.databaseHolder = holder;
    }
  }

  /**
   * Implements database discovery (e.g. reading the table's metadata).
   *
   * @param tableId Table identifier
   * @return The discovered physical table
   */
  protected abstract SqlDataTable discover(SqlTableId tableId);

  /**
   * Builds a database holder for this implementation.
   *
   * @param config the connection configuration to a remote database
   * @return the database holder for the given configuration
   */
  protected abstract ASqlCompositeDatabaseHolder createDatabaseHolder(C config);

  /** Returns a schema for the given table. */
  public static Schema toSchema(final IDataTable table) {
    // Names and types come from the same field list, so the arrays stay aligned by position.
    return new SchemaImpl(
        table.getFields().stream().map(IDataTableField::getName).toArray(String[]::new),
        table.getFields().stream()
            .map(IDataTableField::getType)
            .map(TypeImpl::new)
            .toArray(Type[]::new));
  }

  protected static Map<String, Map<String, List<String>>> toTableNames(
      final Map<String, Map<String, List<SqlTableId>>> tables) {
    // Keeps the database -> schema nesting and replaces each table id with its table name. A null
    // catalog or schema is kept as a key, as the discoverer reports it.
    final Map<String, Map<String, List<String>>> names = new HashMap<>();
    tables.forEach(
        (catalog, schemas) ->
            schemas.forEach(
                (schema, tableIds) ->
                    names
                        .computeIfAbsent(catalog, k -> new HashMap<>())
                        .put(schema, QfsCollections.map(tableIds, SqlTableId::getTableName))));
    return names;
  }

  /** Get CubeSettings that are required to create cubes on top of DirectQuery datastores. */
  private static CubeSettings sqlCubeSettings() {
    // These settings apply to every cube built once a SQL connection is set.
    return CubeSettings.builder()
        .virtualHierarchiesLimit(OptionalInt.of(VIRTUAL_HIERARCHY_LIMIT))
        .feedingPolicy(CompositeDatabaseFeedingPolicy.create())
        .globalAggregateProviderKey("JUST_IN_TIME")
        .build();
  }

  /** Removes previous AggregateTables, creates their backing tables, and adds the new schema. */
  public void setAggregateTables(final Map<String, AggregateTableDescription> descriptions) {
    // Existing aggregate tables and their backing tables are removed first, so the result holds
    // only the given descriptions.
    this.clearAggregateTables();

    // Create the tables, taking them as external
    descriptions.forEach(
        (key, value) ->
            this.addExternalTable(
                ASqlDatabaseApi.toSql(value.tableId()),
                AggregateTableUtils.tableName(key),
                List.of(),
                Map.of(),
                List.of(),
                null));
    // The backing tables must already be in the schema before the aggregate tables that read from
    // them are set, all in one update.
    final List<InternalAggregateTable> aggregateTables =
        descriptions.entrySet().stream()
            .map(
                e ->
                    AggregateTableUtils.toAggregateTable(
                        e.getValue(),
                        e.getKey(),
                        this.databaseHolder.getDatabase().getEntityResolver()))
            .collect(Collectors.toUnmodifiableList());
    this.databaseHolder
        .getOrCreateStructureTransaction()
        .getExternalUpdater(ISqlSchemaUpdater.class)
        .updateSchema(u -> u.setAggregateTables(aggregateTables));
  }

  public void removeAggregateTables(final Collection<String> aggregateTableNames) {
    // The aggregate tables are read before the schema update, because afterwards they can no
    // longer be retrieved and their backing table names would be lost. Names with no matching
    // aggregate table are ignored here.
    final List<InternalAggregateTable> aggregateTablesToRemove =
        this.retrieveAggregateTables().stream()
            .filter(aggregateTable -> aggregateTableNames.contains(aggregateTable.getName()))
            .collect(Collectors.toUnmodifiableList());
    this.databaseHolder
        .getOrCreateStructureTransaction()
        .getExternalUpdater(ISqlSchemaUpdater.class)
        .updateSchema(u -> u.removeAggregateTables(aggregateTableNames));
    // Remove the tables, taking them as external
    aggregateTablesToRemove.forEach(
        aggregateTable -> this.removeExternalTable(aggregateTable.getTableName()));
  }

  public void clearAggregateTables() {
    // The names are copied into a list because removal changes the database the key set was read
    // from.
    final Collection<String> aggregateTableNames = List.copyOf(this.getAggregateTables().keySet());
    this.removeAggregateTables(aggregateTableNames);
  }

  public Map<String, AggregateTableDescription> getAggregateTables() {
    return this.retrieveAggregateTables().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                InternalAggregateTable::getName,
                p ->
                    AggregateTableUtils.toDescription(
                        p, this.databaseHolder.getDatabase().getEntityResolver())));
  }

  private List<InternalAggregateTable> retrieveAggregateTables() {
    return this.databaseHolder.getDatabase().getAggregateTables();
  }

  private void removeExternalTable(String tableName) {
    this.dataManager.dataLoader().removeStoreFromSchema(tableName);
    this.databaseHolder
        .getOrCreateStructureTransaction()
        .getExternalUpdater(ISqlSchemaUpdater.class)
        .updateSchema(u -> u.removeTable(tableName));
  }
}
