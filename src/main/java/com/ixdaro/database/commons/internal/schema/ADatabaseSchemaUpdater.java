/*
 * Guard helpers that updater subclasses call before changing the schema; each one reads the
 * current schema's tables or joins and throws if a precondition fails, so no change is made. Table
 * and field checks throw IllegalArgumentException, join name checks throw ConflictException or
 * NotFoundException, and a table still used by a join raises IllegalStateException.
 * makeFieldNonNullableWithDefaultValue combines a field existence check with a lookup of the
 * type's global default before delegating the change to makeFieldNonNullable.
 */
package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.type.IFieldType;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.store.TypeValues;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public abstract class ADatabaseSchemaUpdater implements IInternalDatabaseSchemaUpdater {

  @Override
  public void makeFieldNonNullableWithDefaultValue(StoreField storeField) {
    IDataTableField field = ensureFieldExists(storeField);
    IFieldType type = field.getType();
    // A field that is already non-nullable needs no change, so calling this twice has no effect
    // the second time.
    if (!type.isNullable()) {
      return;
    }
    final Object defaultValue = TypeValues.getGlobalDefaultValue(type);
    // Without a default there is nothing to pass to makeFieldNonNullable, so the call fails before
    // any change is applied.
    if (defaultValue == null) {
      throw new UnsupportedOperationException(
          "Cannot find a default value for field " + storeField);
    }
    makeFieldNonNullable(storeField, defaultValue);
  }

  protected IDataTable ensureTableExists(String tableName) {
    // The tables map is keyed by table name, so this is an exact, case-sensitive name lookup.
    IDataTable table = getCurrentSchema().getTables().get(tableName);
    if (table == null) {
      throw new IllegalArgumentException(
          String.format(
              "%s was not found in %s", tableName, getCurrentSchema().getTables().keySet()));
    }
    return table;
  }

  protected void ensureTableDoesNotExists(String tableName) {
    if (getCurrentSchema().getTables().containsKey(tableName)) {
      throw new IllegalArgumentException(
          "There is already a table named " + tableName + " in schema.");
    }
  }

  protected IDataTableField ensureFieldExists(StoreField field) {
    IDataTable table = ensureTableExists(field.getStore());
    // Only the table's existence is verified here; what happens for an unknown field name is
    // decided by the table's getField.
    return table.getField(field.getName());
  }

  protected void ensureFieldDoesNotExist(StoreField field) {
    IDataTable table = ensureTableExists(field.getStore());
    if (table.hasField(field.getName())) {
      throw new IllegalArgumentException(
          "There is already a field named " + field.getName() + " in table " + field.getStore());
    }
  }

  protected void checkJoinDoesNotExist(String joinName) {
    // Join names are compared with equals, so matching is exact and case-sensitive.
    if (getCurrentSchema().getJoins()
        .stream()
        .map(ITableJoin::getName)
        .anyMatch(joinName::equals)) {
      throw new ConflictException("There is already a join named " + joinName);
    }
  }

  protected void ensureJoinExists(String joinName) {
    if (getCurrentSchema().getJoins()
        .stream()
        .map(ITableJoin::getName)
        .noneMatch(joinName::equals)) {
      throw new NotFoundException("There is no join named " + joinName);
    }
  }

  protected void checkTableNotUsedInJoins(String tableName) {
    // A join counts as using the table when the table is either its source or its target.
    Collection<ITableJoin> joinsUsingTable =
        getCurrentSchema().getJoins()
            .stream()
            .filter(join -> isJoinReferencingTable(join, tableName))
            .collect(Collectors.toUnmodifiableList());
    if (!joinsUsingTable.isEmpty()) {
      List<String> joinNames =
          joinsUsingTable.stream().map(ITableJoin::getName).collect(Collectors.toUnmodifiableList());
      throw new IllegalStateException(
          "Cannot remove table " + tableName + " because it is used in the following joins " + joinNames);
    }
  }

  protected void checkFieldNotUsedInJoins(StoreField field) {
    checkFieldNotUsedInJoins(
        field, "Cannot remove field {0} because it is used in the mapping of the following joins {1}");
  }

  protected void checkFieldNotUsedInJoins(StoreField field, String errorMessageTemplate) {
    // A join qualifies when it touches the field's table and any of its field mappings names the
    // field on either side. For example, a join A to B mapping A.id to B.ref matches field B.ref,
    // but not B.other.
    Collection<ITableJoin> joinsUsingField =
        getCurrentSchema().getJoins()
            .stream()
            .filter(join -> isJoinReferencingTable(join, field.getStore()))
            .filter(join -> isJoinReferencingField(join, field.getName()))
            .collect(Collectors.toUnmodifiableList());
    if (!joinsUsingField.isEmpty()) {
      List<String> joinNames =
          joinsUsingField.stream().map(ITableJoin::getName).collect(Collectors.toUnmodifiableList());
      // In the template, {0} is filled with the StoreField and {1} with the list of join names.
      String message = MessageUtil.formMessage(errorMessageTemplate, field, joinNames);
      throw new IllegalArgumentException(message);
    }
  }

  private static boolean isJoinReferencingTable(ITableJoin join, String store) {
    return join.getSourceTableName().equals(store) || join.getTargetTableName().equals(store);
  }

  private static boolean isJoinReferencingField(ITableJoin join, String fieldName) {
    // A field mapping matches when its source field or its target field equals the name, without
    // checking which table that side belongs to.
    return join.getFieldMappings()
        .stream()
        .anyMatch(m -> m.getSourceField().equals(fieldName) || m.getTargetField().equals(fieldName));
  }
}
