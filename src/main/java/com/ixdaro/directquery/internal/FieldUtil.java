package com.ixdaro.directquery.internal;

import com.ixdaro.database.sql.internal.schema.CustomTypeConfig;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;

/**
 * Utility class with methods that perform some common tasks on {@link ISqlFieldDescription}
 * components.
 *
 */
public class FieldUtil {

  private FieldUtil() {}

  /**
   * Returns the {@link FieldType} of a Java class with a default value.
   *
   * <p>If the default value is null it defaults to a nullable object field type.
   *
   * @param fieldClass the java class
   * @param defaultValue the default value
   * @param <T> the type of the java class
   * @return a {@link FieldType}
   */
  public static <T> FieldType getFieldType(final Class<T> fieldClass, final T defaultValue) {
    // A null default value can only come with a nullable type; any other value becomes the default
    // of a non-nullable object type.
    if (defaultValue == null) {
      return FieldType.nullable(Types.TYPE_OBJECT, fieldClass);
    }

    return FieldType.of(Types.TYPE_OBJECT_NOT_NULLABLE, fieldClass, defaultValue);
  }

  /**
   * Returns a copy of the given {@link ISqlFieldDescription} having the given {@link IFieldType}.
   *
   * @param sqlField the non-internal field
   * @param type the field type
   * @return a new non-internal field having the input type
   */
  public static ISqlFieldDescription withType(
      final ISqlFieldDescription sqlField, final IFieldType type) {
    // Each field kind is rebuilt through its own builder, so the copy keeps its concrete kind and
    // only its type changes.
    return ISqlFieldDescriptionVisitor.switchOnType(
        sqlField,
        singleColumnField -> singleColumnField.toBuilder().type(type).build(),
        multiColumnField -> multiColumnField.toBuilder().type(type).build(),
        unnestedVectorColumn -> unnestedVectorColumn.toBuilder().type(type).build());
  }

  /**
   * Apply a custom type reader configuration on a {@link ISqlFieldDescription}. It is supported on
   * single column field only.
   *
   * @param sqlField the non-internal field
   * @param config the custom type reader configuration
   * @return a new non-internal field having the input custom type reader configuration applied
   * @throws IxdaRoRuntimeException when trying to apply custom type reader configuration on
   *     multi-columns vector or unnested vector table field.
   */
  public static ISqlFieldDescription withCustomTypeConfig(
      final ISqlFieldDescription sqlField, final CustomTypeConfig config) {
    // The type comes from the config and replaces the field's previous type, together with the
    // custom reader creator.
    return ISqlFieldDescriptionVisitor.switchOnType(
        sqlField,
        singleColumnField ->
            singleColumnField
                .toBuilder()
                .type(config.getFieldType())
                .customReaderCreator(config.getCustomReaderCreator())
                .build(),
        multiColumnField -> {
          // Multi-column fields are rejected, so they cannot silently lose the custom reader.
          throw new IxdaRoRuntimeException(
              String.format(
                  "Multi-columns field %s does not handle custom reader",
                  multiColumnField.getName()));
        },
        unnestedVectorColumn -> {
          // Unnested vector fields are rejected for the same reason.
          throw new IxdaRoRuntimeException(
              String.format(
                  "Unnested vector field %s does not handle custom reader",
                  unnestedVectorColumn.getName()));
        });
  }

  /**
   * Returns the debug representation of an ISqlFieldDescription containing only the fields that
   * should not change over time. Useful for building constant output in tests.
   *
   * @param sqlField the field to convert to string
   */
  public static String fieldToString(ISqlFieldDescription sqlField) {
    // Only name and table name are printed, so the text stays the same across runs.
    return "Field{" + "name='" + sqlField.getName() + '\'' + ", tableName='" + sqlField.getTableName() + '\'' + '}';
  }
}
