package com.ixdaro.type;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.ixdaro.util.cells.impl.MultiTypeCell;
import com.ixdaro.util.cells.impl.StringCell;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsClass;

import java.util.Map;
import java.util.function.Function;

import lombok.NonNull;

/**
 * Type and default value of a field.
 *
 * <p>See {@link StandardTypes} for the more common field types.
 */
public final class FieldType implements IFieldType {

  /**
   * Only primitive classes are keys, so a boxed default such as Integer 5 for int.class is unboxed
   * into the primitive MultiTypeCell.of overload. Wrapper classes like Integer.class are not keys,
   * and they and every other class fall back to the Object overload.
   */
  private static final Map<Class<?>, Function<Object, MultiTypeCell>> MULTI_TYPE_CELL_BUILDERS =
      Map.of(
          Boolean.TYPE,
          value -> MultiTypeCell.of(((boolean) value)),
          Integer.TYPE,
          value -> MultiTypeCell.of(((int) value)),
          Long.TYPE,
          value -> MultiTypeCell.of(((long) value)),
          Float.TYPE,
          value -> MultiTypeCell.of(((float) value)),
          Double.TYPE,
          value -> MultiTypeCell.of(((double) value)));

  /**
   * Type identifier.
   *
   * @see Types
   */
  private final int dataType;
  /** Data class associated with the type. */
  private final Class<?> dataClass;
  /** Default value of fields using this type. */
  private final IReadableCell defaultValueHolder;

  /**
   * Performs no consistency check. Callers validate first, as safeType and of do, or skip the
   * checks on purpose through unsafeType. Only a null default cell is refused.
   */
  private FieldType(
      final int dataType,
      final Class<?> dataClass,
      @NonNull final IReadableCell defaultValue) {
    this.dataType = dataType;
    this.dataClass = dataClass;
    this.defaultValueHolder = defaultValue;
  }

  /**
   * Check default value nullability is consistent with type.
   *
   * @param dataType type identifier
   * @param defaultValue default value
   * @throws IllegalArgumentException if nullability is inconsistent
   */
  static void checkNullConsistency(final int dataType, final Object defaultValue) {
    // Nullability and default must agree both ways: a nullable type needs a null default, and a
    // non-nullable type needs a non-null one.
    if (defaultValue == null && !Types.isNullable(dataType)) {
      throw new IllegalArgumentException("Cannot define a null default value for a non-nullable type");
    }
    if (defaultValue != null && Types.isNullable(dataType)) {
      throw new IllegalArgumentException(
          "Cannot define a non-null default value for a nullable type");
    }
  }

  /**
   * Check default value has type consistent with the given data class.
   *
   * <p>Primitive data class type are accepted for wrapped default values, as they are automatically
   * unboxed by auto-boxing.
   *
   * @param dataClass data class
   * @param defaultValue default value
   * @throws IllegalArgumentException if type is inconsistent
   */
  static void checkTypeConsistency(final Class<?> dataClass, final Object defaultValue) {
    // Primitive classes are widened to their wrapper so that a boxed default passes. For example,
    // int.class becomes Integer and Integer 0 is accepted. Subclasses of the data class are
    // accepted too. A null default skips this check.
    final Class<?> wrapperClass =
        QfsClass.primitiveToWrapper(dataClass);

    if (defaultValue != null
        && !wrapperClass.isAssignableFrom(
            defaultValue.getClass())) {
      throw new IllegalArgumentException(
          "Type "
              + dataClass.getName()
              + " configured with a default value of type "
              + defaultValue.getClass().getName());
    }
  }

  /** Default value of fields using this type. */
  @Override
  public Object getDefaultValue() {
    return this.defaultValueHolder.read();
  }

  @Override
  public void writeDefault(IWritableCell cell) {
    this.defaultValueHolder.copyInto(cell);
  }

  /**
   * Check if the field type supports null values.
   *
   * @return if the field type supports null values
   */
  @Override
  public boolean isNullable() {
    return Types.isNullable(this.dataType);
  }

  /**
   * Check if the field type is an array field type.
   *
   * @return if the field type is an array field type
   */
  @Override
  public boolean isArray() {
    return Types.isArray(this.dataType);
  }

  /** Is this a primitive type. */
  @Override
  public boolean isPrimitive() {
    return Types.isPrimitive(this.dataType);
  }

  /**
   * Content type of the field type.
   *
   * @return content type
   */
  @Override
  public ExtendedContentType getContentType() {
    return ExtendedContentType.fromType(this.dataType);
  }

  /**
   * Check if the type is String-based and deals empty/null Strings as equivalent.
   *
   * @return if the type is String-based and deals empty/null Strings as equivalent
   */
  @Override
  public boolean supportsEmptyString() {
    return Types.supportEmptyString(this.dataType);
  }

  /**
   * Create an integer field type with the given default value.
   *
   * @param defaultValue default value
   * @return integer field type
   * @see StandardTypes#NULLABLE_INTEGER
   */
  public static FieldType ofInt(final int defaultValue) {
    // Each primitive factory pairs the fixed non-nullable type id with the primitive class, then
    // lets safeType validate the default cell.
    return safeType(
        Types.TYPE_INT,
        Integer.TYPE,
        MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable integer field type.
   *
   * @return integer field type
   * @see StandardTypes#INTEGER
   */
  public static FieldType nullableInt() {
    // As in every nullable factory here, the empty cell must read back null, or the nullability
    // check in safeType rejects the type.
    return safeType(
        Types.TYPE_INT_NULLABLE, Integer.TYPE, MultiTypeCell.empty());
  }

  /**
   * Create a long field type with the given default value.
   *
   * @param defaultValue default value
   * @return long field type
   * @see StandardTypes#NULLABLE_LONG
   */
  public static FieldType ofLong(final long defaultValue) {
    return safeType(
        Types.TYPE_LONG, Long.TYPE, MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable long field type.
   *
   * @return long field type
   * @see StandardTypes#LONG
   */
  public static FieldType nullableLong() {
    return safeType(
        Types.TYPE_LONG_NULLABLE, Long.TYPE, MultiTypeCell.empty());
  }

  /**
   * Create a float field type with the given default value.
   *
   * @param defaultValue default value
   * @return float field type
   * @see StandardTypes#NULLABLE_FLOAT
   */
  public static FieldType ofFloat(final float defaultValue) {
    return safeType(
        Types.TYPE_FLOAT, Float.TYPE, MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable float field type.
   *
   * @return float field type
   * @see StandardTypes#FLOAT
   */
  public static FieldType nullableFloat() {
    return safeType(
        Types.TYPE_FLOAT_NULLABLE, Float.TYPE, MultiTypeCell.empty());
  }

  /**
   * Create a double field type with the given default value.
   *
   * @param defaultValue default value
   * @return double field type
   * @see StandardTypes#NULLABLE_DOUBLE
   */
  public static FieldType ofDouble(final double defaultValue) {
    return safeType(
        Types.TYPE_DOUBLE, Double.TYPE, MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable double field type.
   *
   * @return double field type
   * @see StandardTypes#DOUBLE
   */
  public static FieldType nullableDouble() {
    return safeType(
        Types.TYPE_DOUBLE_NULLABLE, Double.TYPE, MultiTypeCell.empty());
  }

  /**
   * Create a boolean field type with the given default value.
   *
   * @param defaultValue default value
   * @return boolean field type
   * @see StandardTypes#NULLABLE_BOOLEAN
   */
  public static FieldType ofBoolean(final boolean defaultValue) {
    return safeType(
        Types.TYPE_BOOLEAN, Boolean.TYPE, MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable boolean field type.
   *
   * @return boolean field type
   * @see StandardTypes#BOOLEAN
   */
  public static FieldType nullableBoolean() {
    return safeType(
        Types.TYPE_BOOLEAN_NULLABLE, Boolean.TYPE, MultiTypeCell.empty());
  }

  /**
   * Create a String field type with the given default value.
   *
   * @param defaultValue default value
   * @return String field type
   * @see StandardTypes#NULLABLE_STRING
   */
  public static FieldType ofString(final String defaultValue) {
    return safeType(
        Types.TYPE_STRING, String.class, StringCell.of(defaultValue));
  }

  /**
   * Create a nullable String field type.
   *
   * @return String field type
   * @see StandardTypes#STRING
   */
  public static FieldType nullableString() {
    return safeType(
        Types.TYPE_STRING_NULLABLE,
        String.class,
        StringCell.empty());
  }

  /**
   * Create an Object field type with the given default value.
   *
   * @param defaultValue default value
   * @return Object field type
   * @see StandardTypes#NULLABLE_OBJECT
   */
  public static FieldType ofAny(@NonNull final Object defaultValue) {
    // A null default is refused before any check, so this only builds the non-nullable Object
    // type.
    return safeType(
        Types.TYPE_OBJECT_NOT_NULLABLE, Object.class, MultiTypeCell.of(defaultValue));
  }

  /**
   * Create a nullable Object field type.
   *
   * @return Object field type
   * @see StandardTypes#OBJECT
   */
  public static FieldType nullableAny() {
    return safeType(Types.TYPE_OBJECT, Object.class, MultiTypeCell.empty());
  }

  /**
   * Create the field type associated with the given type class, and with the given default value.
   *
   * @param dataType type identifier
   * @param typeClass data class associated with the field
   * @param defaultValue default value
   * @return field type
   */
  public static FieldType of(
      final int dataType, @NonNull final Class<?> typeClass, @NonNull final Object defaultValue) {
    // defaultValue is never null here, so the nullability check throws for any nullable dataType.
    // Nullable types are built through nullable() instead.
    checkNullConsistency(dataType, defaultValue);
    checkTypeConsistency(typeClass, defaultValue);

    final IReadableCell defaultValueHolder =
        createDefaultValueHolder(typeClass, defaultValue);

    return new FieldType(dataType, typeClass, defaultValueHolder);
  }

  /**
   * Create a nullable field type based on the given data type identifier and data class.
   *
   * @param dataType data type
   * @param typeClass data class
   * @return nullable field type
   */
  public static FieldType nullable(final int dataType, @NonNull final Class<?> typeClass) {
    // The empty default makes the nullability check throw unless dataType is nullable.
    return safeType(dataType, typeClass, MultiTypeCell.empty());
  }

  private static IReadableCell createDefaultValueHolder(
      final Class<?> typeClass, final Object defaultValue) {
    if (defaultValue == null) {
      return MultiTypeCell.empty();
    }

    // For example, (long.class, Long 3L) gives MultiTypeCell.of(3L) through the long overload,
    // while (String.class, "x") goes through the Object overload.
    return MULTI_TYPE_CELL_BUILDERS
        .getOrDefault(typeClass, (value) -> MultiTypeCell.of(value))
        .apply(defaultValue);
  }

  private static FieldType safeType(
      final int dataType,
      final Class<?> dataClass,
      @NonNull final IReadableCell defaultValueHolder) {
    // The checks run on what the holder reads back, not on the value it was built from.
    checkNullConsistency(dataType, defaultValueHolder.read());
    checkTypeConsistency(dataClass, defaultValueHolder.read());
    return new FieldType(dataType, dataClass, defaultValueHolder);
  }

  /**
   * Instantiate an {@link FieldType} with the given parameters.
   *
   * @param dataType data type
   * @param dataClass data class
   * @param defaultValue default value
   * @return field type
   */
  public static FieldType unsafeType(
      final int dataType, final Class<?> dataClass, final Object defaultValue) {
    // Skips both consistency checks. It is used for arrays, OBJECT content and setNonNullable,
    // where the caller answers for the match between type and default.
    return new FieldType(dataType, dataClass, createDefaultValueHolder(dataClass, defaultValue));
  }

  /**
   * Determine if two match based on the equality of their data types, data classes and holders of
   * default value.
   *
   * @param o the object to check
   * @return <code>true</code> if the two objects match else <code>false</code>
   */
  @Override
  public boolean equals(final Object o) {
    // Default holders are compared with their own equals, so two types with the same id and class
    // but different defaults are not equal.
    if (o == this) {
      return true;
    }
    if (!(o instanceof FieldType)) {
      return false;
    }
    final FieldType other = (FieldType) o;
    if (this.getDataType() != other.getDataType()) {
      return false;
    }
    final Object this$dataClass = this.getDataClass();
    final Object other$dataClass = other.getDataClass();
    if (this$dataClass == null
        ? other$dataClass != null
        : !this$dataClass.equals(other$dataClass)) {
      return false;
    }
    final Object this$defaultValueHolder = this.defaultValueHolder;
    final Object other$defaultValueHolder = other.defaultValueHolder;
    if (this$defaultValueHolder == null
        ? other$defaultValueHolder != null
        : !this$defaultValueHolder.equals(other$defaultValueHolder)) {
      return false;
    }
    return true;
  }

  /**
   * Retrieve the HashCode of this object based on the properties used in equals, so that both follow
   * the equals/hashcode contract.
   *
   * @return hashcode
   */
  @Override
  public int hashCode() {
    // Hashes the same three fields as equals, so the equals/hashCode contract holds. A null field
    // contributes 43.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getDataType();
    final Object $dataClass = this.getDataClass();
    result = result * PRIME + ($dataClass == null ? 43 : $dataClass.hashCode());
    final Object $defaultValue = this.defaultValueHolder;
    result = result * PRIME + ($defaultValue == null ? 43 : $defaultValue.hashCode());
    return result;
  }

  /**
   * Access the dataType field.
   *
   * @return the dataType
   */
  @Override
  public int getDataType() {
    return this.dataType;
  }

  /**
   * Access the dataClass field.
   *
   * @return the dataClass
   */
  @Override
  public Class<?> getDataClass() {
    return this.dataClass;
  }

  /**
   * Get the equivalent QFS field type.
   *
   * @param type type identifier
   * @return field type
   */
  public static IFieldType getEquivalentFieldType(final int type) {
    // Nullable types get a null default, which routes to nullable(). Other types use the global
    // default for the type id.
    return getEquivalentFieldType(
        type,
        Types.getTypeClass(type),
        Types
                .isNullable(type)  // In case that field is nullable, avoid to do anything with
                // default value
                ? null
                : TypeValues.getGlobalDefaultValue(type));
  }

  /**
   * Get the equivalent QFS field type.
   *
   * @param type type identifier
   * @param defaultValue default value
   * @return field type
   */
  public static IFieldType getEquivalentFieldType(final int type, final Object defaultValue) {
    return getEquivalentFieldType(type, Types.getTypeClass(type), defaultValue);
  }

  /**
   * Get the equivalent QFS field type.
   *
   * <p>If a default value is set to null, the return type will be the nullable equivalent.
   *
   * @param type type identifier
   * @param dataClass data class
   * @param defaultValue default value
   * @return field type
   */
  public static IFieldType getEquivalentFieldType(
      final int type, @NonNull final Class<?> dataClass, final Object defaultValue) {
    // A null default goes to nullable() with the type id unchanged.
    if (defaultValue == null) {
      return nullable(type, dataClass);
    }
    final IFieldType result;

    // Scalar cases cast the default to the boxed class of the content type, so a mismatch such as
    // a Long for INTEGER throws ClassCastException.
    switch (ExtendedContentType.fromType(type)) {
      case BOOLEAN_ARRAY:
        // fall through
      case INTEGER_ARRAY:
        // fall through
      case LONG_ARRAY:
        // fall through
      case FLOAT_ARRAY:
        // fall through
      case DOUBLE_ARRAY:
        // fall through
      case STRING_ARRAY:
        // fall through
      case OBJECT_ARRAY:
        // Arrays skip the nullability and typing checks
        return unsafeType(type, dataClass, defaultValue);
      // The primitive factories use the fixed Types.TYPE_* id, so the result carries that id
      // rather than type.
      case BOOLEAN:
        result = ofBoolean((Boolean) defaultValue);
        break;
      case INTEGER:
        result = ofInt((Integer) defaultValue);
        break;
      case LONG:
        result = ofLong((Long) defaultValue);
        break;
      case DOUBLE:
        result = ofDouble((Double) defaultValue);
        break;
      case FLOAT:
        result = ofFloat((Float) defaultValue);
        break;
      case STRING:
        // Keeps the given type id but forces String.class as the data class.
        result = of(type, String.class, defaultValue);
        break;
      case OBJECT:
        result = unsafeType(type, dataClass, defaultValue);
        break;
      default:
        throw new IllegalStateException("Unknown data type: " + Types.toString(type));
    }

    // The built class must equal dataClass. For example, INTEGER yields int.class, so passing
    // Integer.class throws "int != Integer". OBJECT results always pass, because they reuse
    // dataClass.
    if (!result.getDataClass().equals(dataClass)) {
      throw new IllegalArgumentException(
          result.getDataClass().getSimpleName() + " != " + dataClass.getSimpleName());
    }
    return result;
  }

  /**
   * Returns the equivalent of the given type that rejects empty Strings.
   *
   * <p>Types that already reject empty Strings are returned unchanged. Only String or Object
   * non-nullable field types are accepted.
   *
   * @see #supportsEmptyString()
   * @see Types#supportEmptyString(int)
   * @return new field type
   */
  public static IFieldType rejectEmptyString(final IFieldType type) {
    // The checks run in this order, so a nullable type that already rejects empty Strings is
    // returned without error. Only nullable types that still accept them throw.
    if (ExtendedContentType.STRING != type.getContentType()
        && ExtendedContentType.OBJECT != type.getContentType()) {
      throw new IllegalArgumentException(
          "Could not reject empty toString on a non String" + " or object field");
    }
    if (!type.supportsEmptyString()) {
      // Already rejects empty values
      return type;
    }
    if (type.isNullable()) {
      throw new IllegalArgumentException("Could not reject empty String on a nullable field");
    }

    final int dataType = type.getDataType();
    // Rebuilds the id with every flag copied from the old one except the one passed as false.
    // Nullability is always false at this point.
    final int newDataType =
        Types.createType(
            Types.getContentType(dataType),
            Types.isDictionary(dataType),
            Types.isNullable(dataType),
            false,
            Types.isArray(dataType),
            Types.isPrimitive(dataType));
    // of() validates the new id against the kept default value.
    return of(newDataType, type.getDataClass(), type.getDefaultValue());
  }

  /** Returns an equivalent of this {@link FieldType} but dictionarized. */
  public static IFieldType dictionarize(final IFieldType type) {
    // A null default goes through nullable(), which expects the dictionarized id to be nullable.
    // Otherwise of() expects it to be non-nullable.
    final int dictionarized = Types.dictionarize(type.getDataType());

    return type.getDefaultValue() == null
        ? nullable(dictionarized, type.getDataClass())
        : of(dictionarized, type.getDataClass(), type.getDefaultValue());
  }

  /**
   * Get a copy of the field type, but nullable.
   *
   * @param fieldType non nullable field type
   * @return nullable version of input field type
   */
  public static IFieldType setNullable(final IFieldType fieldType) {
    if (fieldType.isNullable()) {
      return fieldType;
    }
    // The default of the old type is dropped, and the nullable copy gets an empty default.
    return nullable(Types.setNullable(fieldType.getDataType()), fieldType.getDataClass());
  }

  /**
   * Get a copy of the field type, but NON nullable.
   *
   * @param fieldType nullable field type
   * @return non nullable version of input field type
   */
  public static IFieldType setNonNullable(final IFieldType fieldType) {
    if (!fieldType.isNullable()) {
      return fieldType;
    }
    // Arrays have no non-nullable form here.
    if (fieldType.isArray()) {
      throw new IxdaRoRuntimeException(
          "Cannot make an array type non-nullable. " + "Field Type : " + fieldType);
    }
    // The new default is the global one for the type, not the old type's default. A null global
    // default cannot back a non-nullable type.
    final Object defaultValue = TypeValues.getGlobalDefaultValue(fieldType);
    if (defaultValue == null) {
      throw new IxdaRoRuntimeException(
          "Invalid null default value cannot be used"
              + " to make a type non-nullable. Field type: "
              + fieldType);
    }
    // The default value is not checked against the data class
    return unsafeType(
        Types.setNonNullable(fieldType.getDataType()), fieldType.getDataClass(), defaultValue);
  }

  /**
   * Get an array field type from a scalar field type.
   *
   * <p>Wraps the primitive field types.
   *
   * @param fieldType scalar field type
   * @return array version of the scalar field type
   */
  public static IFieldType toArray(final IFieldType fieldType) {
    // Arrays are returned unchanged. Scalars map to the shared nullable array types, so the
    // input's default, nullability and dictionary flags are lost. OBJECT and any other content,
    // such as a LocalDate class, map to Object[].
    if (fieldType.isArray()) {
      return fieldType;
    }
    switch (fieldType.getContentType()) {
      case BOOLEAN:
        return StandardTypes.BOOLEAN_ARRAY;
      case INTEGER:
        return StandardTypes.INT_ARRAY;
      case LONG:
        return StandardTypes.LONG_ARRAY;
      case DOUBLE:
        return StandardTypes.DOUBLE_ARRAY;
      case FLOAT:
        return StandardTypes.FLOAT_ARRAY;
      case STRING:
        return StandardTypes.STRING_ARRAY;
      default:
        return StandardTypes.OBJECT_ARRAY;
    }
  }

  /**
   * Resolve the type of an array's inner content.
   *
   * @param fieldType an array field type
   * @return the array's content type
   */
  public static IFieldType resolveArrayInnerType(final IFieldType fieldType) {
    // Always returns a non-nullable standard type with its standard default, whatever the array's
    // flags. For example, INTEGER gives 0 and STRING gives "N/A".
    final ExtendedContentType contentType = fieldType.getContentType().resolveArrayInnerType();

    // wraps without nullable equivalent or dictionary
    switch (contentType) {
      case BOOLEAN:
        return StandardTypes.BOOLEAN;
      case INTEGER:
        return StandardTypes.INTEGER;
      case LONG:
        return StandardTypes.LONG;
      case DOUBLE:
        return StandardTypes.DOUBLE;
      case FLOAT:
        return StandardTypes.FLOAT;
      case STRING:
        return StandardTypes.STRING;
      default:
        return StandardTypes.OBJECT;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "(dataType="
        + this.dataType
        + " -> "
        + Types.toString(this.dataType)
        + ", dataClass="
        + this.dataClass
        + ", defaultValueHolder="
        + this.defaultValueHolder
        + ")";
  }
}
