package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.NullableDictionary;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Helper class to be used by schema classes.
 */
public class SchemaHelper {

  /**
   * The constructor is protected, so only subclasses and classes in this package can create an
   * instance.
   */
  protected SchemaHelper() {
    // Utility class
  }

  /** Returns the string representation of the given schema. */
  public static String toString(IDatabaseSchema schema) {
    // Only counts are printed, so the string stays short for schemas with many tables.
    return schema.getClass().getSimpleName()
        + "@"
        + schema.getDatabaseId().getId()
        + "{"
        + schema.getTables().size()
        + " tables, "
        + schema.getJoins().size()
        + " joins}";
  }

  /** Returns the string representation of the given table. */
  public static String toString(IDataTable table) {
    return table.getClass().getSimpleName()
        + "{name="
        + table.getName()
        + "}";
  }

  /** Returns the string representation of the given field. */
  public static String toString(IDataTableField field) {
    return field.getClass().getSimpleName()
        + "{table="
        + field.getTableName()
        + ", name="
        + field.getName()
        + "}";
  }

  /** Returns the string representation of the given join. */
  public static String toString(ITableJoin join) {
    return join.getClass().getSimpleName()
        + "{name="
        + join.getName()
        + "}";
  }

  /**
   * Creates the record format of the result of a query.
   *
   * @param selectionFields The fields of the result table after the query is executed.
   * @param baseTableName The table used as start of the possible joins.
   * @param entityResolver The resolver used to get the fields info.
   *
   * @return The record format
   */
  public static IRecordFormat getRecordFormat(
      final List<AliasedField> selectionFields,
      final String baseTableName,
      final IDatabaseSchemaEntityResolver entityResolver) {
    // Types and aliases are both taken in selection order, so position i in the record format is
    // selection field i.
    final List<IFieldType> fieldTypes =
        getQueryFieldTypes(selectionFields, baseTableName, entityResolver);
    final List<String> aliases =
        selectionFields.stream().map(AliasedField::getAlias).collect(Collectors.toUnmodifiableList());
    return getRecordFormat(fieldTypes, aliases);
  }

  /**
   * Creates the RecordFormat based on the fields types and the aliases.
   *
   * @param fieldTypes The types of the fields
   * @param aliases The names of the fields
   *
   * @return The record format
   */
  public static IRecordFormat getRecordFormat(
      final List<IFieldType> fieldTypes,
      final List<String> aliases) {

    // All three arrays come from the same list in the same order, so index i in each describes one
    // field. The aliases must be in the same order and have the same length; this method does not
    // check it.
    final Object[] defaultValues =
        fieldTypes.stream().map(IFieldType::getDefaultValue).toArray(Object[]::new);
    final Class<?>[] contentClasses =
        fieldTypes.stream().map(IFieldType::getDataClass).toArray(Class<?>[]::new);
    final int[] types = fieldTypes.stream().mapToInt(IFieldType::getDataType).toArray();

    return new RecordFormat(
        aliases.toArray(new String[0]), defaultValues, contentClasses, types);
  }

  /** Create a list of all the types of the field given. */
  public static List<IFieldType> getQueryFieldTypes(
      final List<AliasedField> selectionFields,
      final String baseTableName,
      final IDatabaseSchemaEntityResolver entityResolver) {
    // Every field path is resolved starting from baseTableName, so a path that goes through joins
    // is read relative to that table.
    return selectionFields.stream()
        .map(f -> new ReachableField(baseTableName, f.getFieldPath()))
        .map(entityResolver::getField)
        .map(IDataTableField::getType)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Creates a new instance of dictionary according to the provided field type.
   * Caters for Nullable.
   */
  public static IWritableDictionary<Object> createNewDictionary(final IFieldType type) {
    IWritableDictionary<Object> dic = new ChristmasDictionary<>();
    // The nullable wrapper is applied before the default is mapped, so that mapping also goes
    // through the wrapper.
    if (type.isNullable()) {
      dic = NullableDictionary.wrap(dic);
    }
    // The default value is added to the dictionary before any data.
    dic.map(type.getDefaultValue());
    return dic;
  }
}
