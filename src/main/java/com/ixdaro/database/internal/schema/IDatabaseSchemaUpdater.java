package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;

/** Changes the structure of a database, within a structural transaction. */
public interface IDatabaseSchemaUpdater {

  /**
   * Returns the schema with the changes made so far.
   *
   * @return the current schema
   */
  IDatabaseSchema getCurrentSchema();

  /**
   * Removes a table.
   *
   * @param table the name of the table
   */
  void removeTable(String table);

  /**
   * Removes a field.
   *
   * @param field the field
   * @throws UnsupportedOperationException if the field cannot be removed
   */
  void removeField(StoreField field) throws UnsupportedOperationException;

  /**
   * Adds a join between two tables.
   *
   * @param join the join
   */
  void addJoin(TableJoin join);

  /**
   * Removes a join.
   *
   * @param sourceTable the table the join starts from
   * @param joinName the name of the join
   */
  void removeJoin(String sourceTable, String joinName);

  /**
   * Makes the values of a field dictionarized.
   *
   * @param field the field
   */
  void dictionarizeField(StoreField field);

  /**
   * Makes the values of a field reached through joins dictionarized.
   *
   * @param field the field
   */
  void dictionarizeField(ReachableField field);

  /**
   * Makes a field non-nullable, its null values replaced by the default value of its type.
   *
   * @param field the field
   */
  void makeFieldNonNullableWithDefaultValue(StoreField field);

  /**
   * Makes a field non-nullable, its null values replaced by the given value.
   *
   * @param field the field
   * @param defaultValue the value replacing the null values
   */
  void makeFieldNonNullable(StoreField field, Object defaultValue);

  /**
   * Makes a field refuse the empty string.
   *
   * @param field the field
   */
  void rejectEmptyString(StoreField field);

  /**
   * Changes the type of a field.
   *
   * @param field the field
   * @param type the new type
   * @param transformation transforms the values of the old type into values of the new one
   */
  void changeFieldType(StoreField field, IFieldType type, ICellFunction transformation);

  /**
   * Makes two fields share a dictionary.
   *
   * @param field1 the first field
   * @param field2 the second field
   */
  void useSameDictionary(StoreField field1, StoreField field2);

  /**
   * Makes two fields share a dictionary.
   *
   * @param field1 the first field
   * @param field2 the second field, reached through joins
   */
  void useSameDictionary(StoreField field1, ReachableField field2);

  /**
   * Makes two fields share a dictionary.
   *
   * @param field1 the first field, reached through joins
   * @param field2 the second field, reached through joins
   */
  void useSameDictionary(ReachableField field1, ReachableField field2);
}
