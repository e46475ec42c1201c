/*
 * Builds an SQL database from a schema and then serves dictionary, memory statistics, query and
 * transaction objects for it. The constructor takes the database id from the schema and opens a
 * dictionary domain named after that id. It then dictionarizes the schema's dictionarized fields
 * and makes fields linked by a join share one dictionary. The version accessor is built on that
 * initialized schema, and both transaction managers are built on the accessor. The schema and data
 * transaction managers share one lock. Memory statistics and query managers read the accessor's
 * master head at the moment they are called.
 */
package com.ixdaro.database.sql.internal;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.DatabaseMemoryStatisticsUtil;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.query.impl.SqlQueryManager;
import com.ixdaro.database.sql.internal.refresh.SqlDataTransactionManager;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaUpdater;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * ConfigT is the engine-specific configuration, returned as is by getConfiguration; V is the data
 * version type shared by the version accessor and the data transaction manager.
 */
public abstract class ASqlDatabase<ConfigT, V extends ASqlDataVersion> implements ISqlDatabase {

  /**
   * The configuration of the database
   */
  private final ConfigT configuration;

  /**
   * The database id
   */
  private final DatabaseId id;

  /**
   * The dictionary provider for this database.
   */
  protected final IDomainDictionaryProvider dictionaryProvider;

  /**
   * The accessor for data versions
   */
  private final ISqlVersionAccessor<V> versionAccessor;

  /**
   * The data streamer
   */
  private final SqlDataStreamer dataStreamer;

  /**
   * The schema transaction manager
   */
  private final ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater> schemaTransactionManager;

  /**
   * The data transaction manager
   */
  private final SqlDataTransactionManager<V> dataTransactionManager;

  /**
   * Creates a new {@link ASqlDatabase} instance from its configuration and schema.
   *
   * @param configuration          The configuration
   * @param schema                 The schema of this database
   * @param creationContext        The {@link CreationContext creation context} of this database
   * @param versionAccessorBuilder The version accessor builder
   */
  protected ASqlDatabase(
      final ConfigT configuration,
      final SqlDataSchema schema,
      final CreationContext creationContext,
      final BiFunction<SqlDataSchema, IDomainDictionaryProvider, ISqlVersionAccessor<V>> versionAccessorBuilder) {
    this.configuration = configuration;

    // The id must be read first, because the dictionary domain name below is built from it.
    this.id = schema.getDatabaseId();
    // The domain name combines "DATABASE" with the id string, so dictionaries are looked up in a
    // domain tied to this database's id.
    this.dictionaryProvider = creationContext
        .getDictionaryProvider()
        .getOrCreateDictionaryDomain(
            IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", id.getId())
        );

    // Dictionaries are set up before the version accessor exists, so the accessor is built on the
    // returned schema rather than the one passed in.
    final SqlDataSchema initializedSchema = initializeSchema(this.dictionaryProvider, schema);

    this.versionAccessor = versionAccessorBuilder.apply(initializedSchema, this.dictionaryProvider);

    // Both managers get the same lock, so schema mutations and data mutations are serialized
    // against each other; as it is non-reentrant, code holding it must not try to take it again.
    final NonReentrantLock mutationSync = new NonReentrantLock();
    this.schemaTransactionManager =
        new SqlSchemaTransactionManager(versionAccessor, this.dictionaryProvider, mutationSync);
    // The streamer gets a reference to this object before the constructor finishes; it is created
    // before the data transaction manager, which needs it.
    this.dataStreamer = new SqlDataStreamer(this);

    this.dataTransactionManager =
        new SqlDataTransactionManager<>(versionAccessor, this.dataStreamer, mutationSync);
  }

  @Override
  public List<InternalAggregateTable> getAggregateTables() {
    return this.getEntityResolver().getSchema().getAggregateTables();
  }

  @Override
  public void onDictionaryUpdate(final LocalDictionaryTransactionResult localResult) {
    ISqlDatabase.onDictionaryUpdate(
        localResult, getEntityResolver().getSchema(), this.dictionaryProvider);
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return DatabaseMemoryStatisticsUtil.getMemoryStatisticsForDatabase(this,
        // Dummy name as there is no active datastore underneath.
        "External Database");
  }

  @Override
  public IMemoryStatistic getMemoryStatisticForTable(final String tableName) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();

    // The epoch id and branch are taken from the master head at call time, so each call reports
    // the current head.
    final IEpoch headEpoch = this.getVersionAccessor().getMasterHead().getEpoch();
    builder
        .withName("Store")
        .withCreatorClasses(this.getClass())
        .withAttribute("storeName", tableName)
        .withAttribute("epoch", headEpoch.getId())
        .withAttribute("branch", headEpoch.getBranch())
        .withChild(getDictionaryMemoryStatisticForTable(tableName));

    return builder.build();
  }

  @Override
  public IMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();

    // Only dictionarized fields of the table at the master head are kept; a field whose dictionary
    // key has no dictionary in the provider adds nothing to the statistic.
    this
        .getVersionAccessor()
        .getMasterHead()
        .getEntityResolver()
        .getTable(tableName)
        .getFields()
        .stream()
        .filter(IDataTableField::isDictionarized)
        .map(ISqlFieldDescription.class::cast)
        .forEach(field ->
            this
                .getDictionaryProvider()
                .getDictionary(field.getDictionaryKey())
                .ifPresent(dic -> {
                  DatabaseMemoryStatisticsUtil
                      .appendFieldDictionaryStatistics(builder, StoreField.from(field), dic);
                })
        );

    // The name and creator class are set after the children are added, on the same builder that
    // collected the field dictionary statistics.
    return builder.withName("DictionaryManager").withCreatorClasses(this.getClass()).build();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    // A new query manager is built on each call, bound to the master head current at that moment,
    // so later versions are not seen through it.
    return new SqlQueryManager(
        this.getVersionAccessor().getMasterHead(), this.getEntityResolver());
  }

  @Override
  public ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater> schemaTransactionManager() {
    return this.schemaTransactionManager;
  }

  @Override
  public IDataTransactionManager<V> getDataTransactionManager() {
    return this.dataTransactionManager;
  }

  @Override
  public IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator() {
    throw new UnsupportedOperationException(
        "TODO: This SQL database does not have a query generator");
  }

  @Override
  public void close() {
    // Nothing to do
  }

  /**
   * Initializes schema for external tables:
   *
   * <ol>
   *   <li>Dictionarize dictionarized fields
   * </ol>
   *
   * @param dictionaryProvider The dictionary provider for this database.
   * @param schema             The schema to initialize
   * @return The initialized schema
   */
  protected static SqlDataSchema initializeSchema(
      final IDomainDictionaryProvider dictionaryProvider,
      final SqlDataSchema schema) {
    // Initialization steps run in sequence, each one working on the schema returned by the step
    // before; dictionary setup is currently the only step.
    SqlDataSchema out = schema;
    out = initializeDictionaries(dictionaryProvider, out);
    return out;
  }

  /**
   * Initialize the dictionaries of the schema and share them between fields linked by joins.
   *
   * @param dictionaryProvider The dictionary provider for this database.
   * @param schema             The schema to initialize
   * @return The initialized schema
   */
  private static SqlDataSchema initializeDictionaries(
      final IDomainDictionaryProvider dictionaryProvider, final SqlDataSchema schema) {
    // Dictionarized fields are gathered from every table of the schema into one list, each turned
    // into a StoreField so the updater can address it.
    final List<StoreField> fieldsToDictionarize =
        schema.getTables().values().stream()
            .map(ISqlDataTable::getFields)
            .flatMap(Collection::stream)
            .filter(IDataTableField::isDictionarized)
            .map(StoreField::from)
            .collect(Collectors.toUnmodifiableList());

    // With no dictionarized field, no dictionary transaction is opened and the schema passed in is
    // returned unchanged.
    if (!fieldsToDictionarize.isEmpty()) {
      final IDomainDictionaryTransaction dictionaryProviderTransaction =
          new DomainDictionaryTransaction(
              dictionaryProvider.getOrCreateTransaction(), dictionaryProvider.getDomainKey());

      // The updater works on a copy of the schema and records dictionary changes in the domain
      // transaction opened above.
      final SqlSchemaUpdater updater =
          new SqlSchemaUpdater(schema, dictionaryProviderTransaction);
      fieldsToDictionarize.forEach(updater::dictionarizeField);
      // Join sharing runs only after every field has been dictionarized, so both sides of each
      // mapping already hold a dictionary to unify.
      setSameDictionariesOnJoin(schema, updater);

      // The dictionary transaction is committed before the updater's schema is frozen and
      // returned.
      dictionaryProviderTransaction.commit();
      return updater.freeze();
    }

    return schema;
  }

  /**
   * Set the same dictionary for all pairs of fields that are linked by join and which are both
   * dictionarized.
   *
   * @param schema  The schema of the database
   * @param updater The updater of the schema
   */
  private static void setSameDictionariesOnJoin(
      final SqlDataSchema schema, final SqlSchemaUpdater updater) {
    // The resolver is built over the schema passed in, not the updater's, and is used only to find
    // tables and fields and read their dictionarized flag.
    final DatabaseEntityResolver<ISqlDataTable, ISqlFieldDescription> entityResolver =
        new DatabaseEntityResolver<>(schema);

    for (SqlJoin join : schema.getJoins()) {
      final ISqlDataTable sourceTable = entityResolver.getTable(join.getSourceTableName());
      final ISqlDataTable targetTable = entityResolver.getTable(join.getTargetTableName());

      // Each mapping of a join is handled on its own, so a join on several columns can share
      // several dictionary pairs.
      for (ITableJoin.FieldMapping mapping: join.getFieldMappings()) {
        final ISqlFieldDescription sourceField = sourceTable.getField(mapping.getSourceField());
        final ISqlFieldDescription targetField = targetTable.getField(mapping.getTargetField());

        // For example, with a join whose mapping links orders.productId to products.id, the two
        // fields share a dictionary only if both are dictionarized; if just one is, both keep
        // their own.
        if (sourceField.isDictionarized() && targetField.isDictionarized()) {
          updater.useSameDictionary(StoreField.from(sourceField), StoreField.from(targetField));
        }
      }
    }
  }

  public ConfigT getConfiguration() {
    return configuration;
  }

  @Override
  public DatabaseId getId() {
    return id;
  }

  @Override
  public IDomainDictionaryProvider getDictionaryProvider() {
    return dictionaryProvider;
  }

  @Override
  public ISqlVersionAccessor<V> getVersionAccessor() {
    return versionAccessor;
  }

  @Override
  public SqlDataStreamer getDataStreamer() {
    return dataStreamer;
  }

}
