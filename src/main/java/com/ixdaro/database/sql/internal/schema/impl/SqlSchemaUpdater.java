/*
 * Applies a series of checked edits to its own clone of a SQL data schema. Each public mutator
 * first validates against the current snapshot (table, field, join and aggregate existence, join
 * usage, vector restrictions), then builds a transformer and passes it to applyTransformer, which
 * swaps in the resulting schema and rebuilds the entity resolver so later lookups see it.
 * Dictionary operations also register or merge dictionaries in the transaction given at
 * construction. Once freeze is called, any further transformer throws.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.ADatabaseSchemaUpdater;
import com.ixdaro.database.commons.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.MultiColumnVectorSqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Class used to update a schema.
 *
 * <p>An instance of this class is tied to a specific {@link SqlDataSchema}, provided at
 * construction.
 *
 * <p>Once all the expected updates are carried, a new {@link SqlDataSchema} can be deduced calling
 * {@link #freeze()}
 */
public class SqlSchemaUpdater extends ADatabaseSchemaUpdater implements ISqlSchemaUpdater {

  /**
   * Message used by ensureValidVectorConversion when the index column or an unnested column of a
   * table being converted is referenced by a join; {0} stands for the field and {1} for the joins.
   */
  private static final String FIELD_USED_IN_JOIN_ERROR =
      "Field {0} could not be use as a special vector table column because it is referenced by the following"
          + " joins: {1}";

  /** The current state of the updated database schema. */
  private SqlDataSchema underlying;

  /** The entity resolver of the current state of the schema {@link #underlying}. */
  private SqlDatabaseEntityResolver entityResolver;

  /** True if the schema has been updated. */
  private boolean hasChanged = false;

  /** True if the schema cannot be modified anymore. */
  private boolean frozen = false;

  /**
   * Shared with the caller and never replaced: doDictionarizeField registers new dictionaries in
   * it, useSameDictionary merges them, and getDictionaryKey converts keys through it.
   */
  private final IDomainDictionaryTransaction dictionaryTransaction;

  /**
   * Constructor.
   *
   * @param schema the schema to update
   * @param dictionaryTransaction the dictionary transaction to use for the opened dictionaries
   */
  public SqlSchemaUpdater(
      SqlDataSchema schema,
      @NonNull IDomainDictionaryTransaction dictionaryTransaction
  ) {
    // The updater edits the clone rather than the passed instance; a null schema fails here with a
    // NullPointerException.
    this.underlying = schema.clone();
    // Must always describe the current underlying schema; applyTransformer rebuilds it after every
    // change.
    this.entityResolver = new SqlDatabaseEntityResolver(this.underlying);
    this.dictionaryTransaction = dictionaryTransaction;
  }

  @Override
  public SqlDataSchema getCurrentSchema() {
    // The field is reassigned by each applied transformer, so callers should read it again after
    // further edits.
    return this.underlying;
  }

  @Override
  public SqlDataSchema freeze() {
    // Only sets the flag; later mutators still run their validation checks first and then throw
    // IllegalStateException in applyTransformer. Calling it again is harmless.
    this.frozen = true;
    return this.underlying;
  }

  @Override
  public boolean hasChanged() {
    return this.hasChanged;
  }

  @Override
  public void addTable(ISqlDataTable table) {
    this.ensureTableDoesNotExists(table.getName());
    this.applyTransformer(new SchemaTransformationUtil.TableAdder(table));
  }

  @Override
  public void addField(ISqlFieldDescription field) {
    this.ensureTableExists(field.getTableName());
    // Duplicate detection is by table and field name, derived from the description.
    this.ensureFieldDoesNotExist(StoreField.from(field));
    // Adding a field only rebuilds the table's field list, whereas removeField also rebuilds keys.
    this.applyTransformer(
        new SchemaTransformationUtil.FieldAdder(field, TableTransformationUtil::updateTableFields));
  }

  /**
   * Adds an aggregate table to the schema.
   *
   * @param aggregateTable the aggregate table
   */
  @Override
  public void addAggregateTable(InternalAggregateTable aggregateTable) {
    // Both the base table the aggregate derives from and the table holding it must already exist.
    this.ensureTableExists(aggregateTable.getOriginBaseTableName());
    this.ensureTableExists(aggregateTable.getTableName());
    this.ensureAggregateTableDoesNotExist(aggregateTable.getName());
    this.applyTransformer(new SchemaTransformationUtil.AggregateTableAdder(aggregateTable));
  }

  /** Removes all aggregate tables from current schema. */
  @Override
  public void clearAggregateTables() {
    this.applyTransformer(new SchemaTransformationUtil.AggregateTableClearer());
  }

  /**
   * Removes aggregate tables from the schema based on the aggregate table names collection.
   *
   * @param aggregateTableNames list of names of the aggregate tables to be removed
   */
  @Override
  public void removeAggregateTables(Collection<String> aggregateTableNames) {
    this.applyTransformer(new SchemaTransformationUtil.AggregateTableRemover(aggregateTableNames));
  }

  /**
   * Replaces the current aggregate tables with the aggregate tables passed to this method.
   *
   * @param aggregateTables All the new aggregate tables
   */
  @Override
  public void setAggregateTables(List<InternalAggregateTable> aggregateTables) {
    // Every aggregate is checked before anything is applied, so one missing table leaves the
    // schema untouched.
    aggregateTables.forEach(aggregateTable -> {
      this.ensureTableExists(aggregateTable.getOriginBaseTableName());
      this.ensureTableExists(aggregateTable.getTableName());
    });
    // Example: names a, b, a give a set of size 2 against a list of 3, so the call throws. A null
    // name makes toUnmodifiableSet throw NullPointerException.
    final Set<String> uniqueNames = aggregateTables.stream()
            .map(InternalAggregateTable::getName)
            .collect(Collectors.toUnmodifiableSet());
    if (uniqueNames.size() != aggregateTables.size()) {
      throw new IllegalArgumentException("Aggregate tables do not have unique names");
    }
    this.applyTransformer(new SchemaTransformationUtil.AggregateTableSetter(aggregateTables));
  }

  @Override
  public void convertToUnnestedVectorTable(String tableName, List<UnnestedVectorColumn> unnestedVectorColumns, String indexColumnName) {
    ensureTableExists(tableName);
    // The converted table is built before validation, so it can be compared against the original
    // by name.
    ISqlDataTable table = this.entityResolver().getTable(tableName);
    SqlUnnestedVectorDataTable vectorTable =
            SqlUnnestedVectorDataTable.convertToVectorTable(table, unnestedVectorColumns, indexColumnName);
    // Checks the index column and every unnested column against existing joins before the table is
    // replaced.
    ensureValidVectorConversion(table, vectorTable, unnestedVectorColumns, indexColumnName);
    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, vectorTable));
  }

  @Override
  public void convertToMultiColumnVectorTable(String tableName, List<String> vectors) {
    // Rejects any table that is not a SqlDataTable, since only that type offers toBuilder here.
    SqlDataTable table = ensureTableIsSqlDataTable(tableName);

    // A mutable copy is handed to the Vectorizer, leaving the original table's field list
    // unchanged for the TableUpdater's before/after pair.
    List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());
    Vectorizer.vectorizeFields(fields, vectors);
    SqlDataTable newTable = table.toBuilder().fields(fields).build();
    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, newTable));
  }

  @Override
  public void convertToMultiColumnVectorTable(String tableName, String delimiter) {
    SqlDataTable table = ensureTableIsSqlDataTable(tableName);

    List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());
    // Same as the overload above, except the Vectorizer groups fields using a delimiter instead of
    // explicit vector names.
    Vectorizer.vectorizeFields(fields, delimiter);
    SqlDataTable newTable = table.toBuilder().fields(fields).build();
    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, newTable));
  }

  @Override
  public void setAsClusteringField(StoreField field) {
    // The cast relies on every table in this schema being an ISqlDataTable.
    ISqlDataTable table = (ISqlDataTable) this.ensureTableExists(field.getStore());
    this.ensureFieldExists(new StoreField(field.getStore(), field.getName()));
    // The first handler rebuilds the table with the clustering field set; the second, which per
    // its message covers unnested tables, always throws.
    ISqlDataTable tableWithClusteringField =
        ISqlDataTableVisitor.switchOnType(
            table,
            t -> t.toBuilder().clusteringField(field.getName()).build(),
            t -> {
              throw new IxdaRoRuntimeException("Cannot clusterize fields on the unnested table " + t.getName());
            });
    this.applyTransformer(new SchemaTransformationUtil.TableUpdater(table, tableWithClusteringField));
  }

  @Override
  public void addJoin(TableJoin join) {
    // A generic join is copied field by field into a SqlJoin so it goes through the same name and
    // vector checks.
    this.addJoin(
        new SqlJoin(
            join.getSourceTableName(),
            join.getTargetTableName(),
            join.getName(),
            join.getFieldMappings()));
  }

  @Override
  public void addJoin(SqlJoin join) {
    // Name uniqueness is checked first, then schema validation, so a duplicate name is reported
    // even for an otherwise invalid join.
    this.checkJoinDoesNotExist(join.getName());
    this.validateSqlJoin(join);
    this.applyTransformer(new SchemaTransformationUtil.JoinAdder(join));
  }

  @Override
  public void removeTable(String tableName) {
    this.ensureTableExists(tableName);
    // A table referenced by any join cannot be removed; the join must be removed first.
    this.checkTableNotUsedInJoins(tableName);
    this.applyTransformer(new SchemaTransformationUtil.TableRemover(tableName));
  }

  @Override
  public void removeField(StoreField field) throws UnsupportedOperationException {
    this.ensureFieldExists(field);
    this.checkFieldNotUsedInJoins(field);
    // Removal rebuilds keys as well as fields, since the removed field may have been part of a
    // key.
    this.applyTransformer(
        new SchemaTransformationUtil.FieldRemover(field, TableTransformationUtil::updateTableFieldsAndKeys));
  }

  @Override
  public void removeJoin(String sourceTable, String joinName) {
    // Joins are located by name alone.
    this.ensureJoinExists(joinName);
    this.applyTransformer(new SchemaTransformationUtil.JoinRemover(joinName));
  }

  @Override
  public void dictionarizeField(StoreField field) {
    this.ensureFieldExists(field);
    this.doDictionarizeField(field);
  }

  @Override
  public void dictionarizeField(ReachableField field) {
    // The reachable field is resolved to its description and turned back into a StoreField so the
    // same existence check and dictionary creation apply.
    this.dictionarizeField(StoreField.from(this.entityResolver().getField(field)));
  }

  @Override
  public void rejectEmptyString(StoreField field) {
    IDataTableField dataField = this.ensureFieldExists(field);
    IFieldType type = dataField.getType();

    // Only STRING and OBJECT content types are accepted; any other throws.
    if (type.getContentType() != ExtendedContentType.STRING
        && type.getContentType() != ExtendedContentType.OBJECT) {
      throw new IllegalArgumentException(
          "Could not reject empty toString on a non string or object field " + dataField);
    }
    // If the type already refuses empty strings there is nothing to change.
    if (!type.supportsEmptyString()) {
      return;
    }
    // The field is first made non-nullable with a default value, and only then is its type
    // switched to reject empty strings; this applies two transformers.
    this.makeFieldNonNullableWithDefaultValue(field);
    this.applyTransformer(
        SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
            field,
            new FieldTransformationUtil.SqlFieldTypeChanger(FieldType::rejectEmptyString),
            TableTransformationUtil::updateTableFields));
  }

  @Override
  public void makeFieldNonNullable(StoreField field, Object defaultValue) {
    this.ensureFieldExists(field);
    // The null check follows the existence check, so an unknown field is reported first.
    if (Objects.isNull(defaultValue)) {
      throw new IllegalArgumentException(
          "Cannot use null as a default value when making a field non-nullable.");
    }
    this.applyTransformer(
        SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
            field,
            FieldTransformationUtil.SqlFieldTypeChanger.fromDefaultValue(defaultValue),
            TableTransformationUtil::updateTableFields));
  }

  @Override
  public void changeFieldType(StoreField field, IFieldType type, ICellFunction transformation) {
    this.ensureFieldExists(field);
    // The previous type is ignored and replaced wholesale by the given one.
    this.applyTransformer(
        SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
            field,
            new FieldTransformationUtil.SqlFieldTypeChanger(prev -> type),
            TableTransformationUtil::updateTableFields));
  }

  @Override
  public void useSameDictionary(StoreField field1, StoreField field2) {
    // All three overloads resolve both fields to descriptions and share the private implementation
    // below.
    this.useSameDictionary(this.entityResolver().getField(field1), this.entityResolver().getField(field2));
  }

  @Override
  public void useSameDictionary(StoreField field1, ReachableField field2) {
    this.useSameDictionary(this.entityResolver().getField(field1), this.entityResolver().getField(field2));
  }

  @Override
  public void useSameDictionary(ReachableField field1, ReachableField field2) {
    this.useSameDictionary(this.entityResolver().getField(field1), this.entityResolver().getField(field2));
  }

  private void useSameDictionary(ISqlFieldDescription field1, ISqlFieldDescription field2) {
    final StoreField storeField1 = StoreField.from(field1);
    final StoreField storeField2 = StoreField.from(field2);

    this.ensureFieldExists(storeField1);
    this.ensureFieldExists(storeField2);

    // The first field is dictionarized even when both arguments name the same field.
    final ISqlFieldDescription cleanField1 = this.dictionarizeIfNecessary(field1);
    // Returning here also avoids Map.of below, which throws on duplicate keys.
    if (storeField1.equals(storeField2)) {
      return;
    }
    final ISqlFieldDescription cleanField2 = this.dictionarizeIfNecessary(field2);
    // After the merge, both fields are pointed at the first field's key, so the first field's
    // dictionary wins.
    this.dictionaryTransaction.mergeDictionaries(cleanField1.getDictionaryKey(), cleanField2.getDictionaryKey());

    final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey = cleanField1.getDictionaryKey();
    final FieldTransformationUtil.FieldDictionarySetter setter =
        new FieldTransformationUtil.FieldDictionarySetter(dictionaryKey);
    this.applyTransformer(new SchemaTransformationUtil.FieldUpdater(Map.of(storeField1, setter, storeField2, setter), TableTransformationUtil::updateTableFields));
  }

  private ISqlFieldDescription dictionarizeIfNecessary(final ISqlFieldDescription field) {
    // Example: an undictionarized field is dictionarized, which replaces the schema; it is then
    // read again from the rebuilt resolver, because the passed description comes from the old
    // snapshot and has no key.
    if (!field.isDictionarized()) {
      this.dictionarizeField(StoreField.from(field));
      return this.entityResolver().getField(StoreField.from(field));
    } else {
      return field;
    }
  }

  private void applyTransformer(SchemaTransformationUtil.ISqlSchemaTransformer transformer) {
    // Checked before anything else so a frozen updater's schema never changes.
    if (this.frozen) {
      throw new IllegalStateException("Updater is frozen and cannot be modified anymore.");
    }
    // Set before the transformer runs, so a transformer that throws still leaves hasChanged true
    // while underlying keeps its old value.
    this.hasChanged = true;
    this.underlying = transformer.apply(this.underlying);
    // Rebuilt after every change, otherwise lookups would resolve against the previous snapshot.
    this.entityResolver = new SqlDatabaseEntityResolver(this.underlying);
  }

  private SqlDatabaseEntityResolver entityResolver() {
    return this.entityResolver;
  }

  private void ensureValidVectorConversion(
      ISqlDataTable table,
      SqlUnnestedVectorDataTable vectorTable,
      List<UnnestedVectorColumn> unnestedVectorColumns,
      String indexColumnName) {
    // The conversion must keep the table name, since TableUpdater replaces the original in place.
    if(!table.getName().equals(vectorTable.getName())) {
      throw new IllegalArgumentException("Table and Vector table should have the same name");
    }
    checkFieldNotUsedInJoins(new StoreField(table.getName(), indexColumnName), FIELD_USED_IN_JOIN_ERROR);
    unnestedVectorColumns.stream()
            .map(UnnestedVectorColumn::getUnnestedColumnName)
            .forEach(unnestedColumnName ->
                    checkFieldNotUsedInJoins(new StoreField(table.getName(), unnestedColumnName), FIELD_USED_IN_JOIN_ERROR));    }

  private SqlDataTable ensureTableIsSqlDataTable(String tableName) {
    IDataTable dataTable = this.ensureTableExists(tableName);
    if (dataTable instanceof SqlDataTable) {
      return (SqlDataTable) dataTable;
    } else {
      throw new IllegalArgumentException(
          "The table named: "
              + tableName
              + " is not a SqlDataTable. The requested operation is not possible. ");
    }
  }

  private void validateSqlJoin(SqlJoin join) {
    // Shared validation runs first; the lookups below then assume both tables and the mapped
    // fields exist.
    SchemaValidationUtil.validateJoin(join, this.underlying.getTables());
    ISqlDataTable sourceTable = this.underlying.getTables().get(join.getSourceTableName());
    ISqlDataTable targetTable = this.underlying.getTables().get(join.getTargetTableName());
    for (ITableJoin.FieldMapping mapping : join.getFieldMappings()) {
      // Both sides of every field mapping are checked.
      this.checkFieldInJoinIsNotAVector(join, sourceTable.getField(mapping.getSourceField()));
      this.checkFieldInJoinIsNotAVector(join, targetTable.getField(mapping.getTargetField()));
    }
  }

  private void checkFieldInJoinIsNotAVector(SqlJoin join, ISqlFieldDescription field) {
    // Multi-column vector fields cannot act as join keys.
    if (field instanceof MultiColumnVectorSqlFieldDescription) {
      throw new SchemaValidationUtil.InvalidSchemaException(
          "Cannot use field "
              + field.getName()
              + " in join "
              + join.getName()
              + " as it is a vector.");
    }
  }

  private void doDictionarizeField(StoreField field) {
    ISqlFieldDescription fieldDescription = this.entityResolver().getField(field);
    // Only the single-field case is dictionarized; the other two field kinds always throw.
    ISqlFieldDescriptionVisitor.switchOnType(
        fieldDescription,
        singleField -> {
          IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey = FieldDomainDictionaryKey.of(field);
          // The dictionary's data type is the field's data type made nullable.
          final int nullableType = Types.setNullable(singleField.getType().getDataType());
          // The dictionary is registered in the transaction before the field is updated, so a
          // failing schema update leaves it registered.
          this.dictionaryTransaction.newDictionary(dictionaryKey, new DictionaryConfiguration(nullableType, null));
          SchemaTransformationUtil.FieldUpdater transformer =
              SchemaTransformationUtil.FieldUpdater.singleFieldUpdate(
                  field,
                  new FieldTransformationUtil.FieldDictionarySetter(dictionaryKey),
                  TableTransformationUtil::updateTableFields);
          this.applyTransformer(transformer);
          // The returned value is discarded by the caller.
          return singleField;
        },
        FieldTransformationUtil::throwCannotDictionarize,
        FieldTransformationUtil::throwCannotDictionarize);
  }

  protected void ensureAggregateTableDoesNotExist(String aggregateTableName) {
    // Compared by exact name against the current snapshot's aggregate tables.
    if (this.getCurrentSchema().getAggregateTables().stream()
            .anyMatch(aggregateTable -> aggregateTable.getName().equals(aggregateTableName)))
      throw new IllegalArgumentException(
              "There is already an aggregate table named " + aggregateTableName + " in schema.");
  }

  @Override
  public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField storeField) {
    // Derives the key from the field's store and name only, without checking that the field exists
    // or is dictionarized.
    return dictionaryTransaction.toGlobalDictionaryKey(FieldDomainDictionaryKey.of(storeField));
  }
}
