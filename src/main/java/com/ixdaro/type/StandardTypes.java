package com.ixdaro.type;

import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * Provide a library of common field types.
 *
 * <p>Non-nullable field types have a non-null default value. Their nullable equivalents are also
 * accessible from this library.
 */
public class StandardTypes {

  /**
   * The constants below are built in the order written when the class is first loaded. A default
   * that fails a FieldType check makes loading fail with ExceptionInInitializerError. Non-nullable
   * constants carry non-null defaults: zero, false, "N/A" for STRING, and the TypeValues global
   * defaults for Object and the date-time types. OBJECT needs a non-null global default, since
   * ofAny refuses null. The date-time types share the Object type ids and differ only by data
   * class, so each TypeValues default must be an instance of that class. Nullable variants must
   * keep a nullable id, because their default is empty. Array constants exist only as nullable
   * types. FieldType.toArray and resolveArrayInnerType hand out these shared instances rather than
   * new ones.
   */
  private StandardTypes() {
    // private constructor : this class only hosts static values
  }

  /** Type for object values. */
  public static final IFieldType OBJECT =
      FieldType.ofAny(TypeValues.GLOBAL_DEFAULT_OBJECT);

  /** Nullable type for object values. */
  public static final IFieldType NULLABLE_OBJECT =
      FieldType.nullableAny();

  /** Type for integer values. */
  public static final IFieldType INTEGER =
      FieldType.ofInt(0);

  /** Nullable type for integer values. */
  public static final IFieldType NULLABLE_INTEGER = FieldType.nullableInt();

  /** Type for long values. */
  public static final IFieldType LONG = FieldType.ofLong(0L);

  /** Nullable type for long values. */
  public static final IFieldType NULLABLE_LONG = FieldType.nullableLong();

  /** Type for float values. */
  public static final IFieldType FLOAT = FieldType.ofFloat(0.0F);

  /** Nullable type for float values. */
  public static final IFieldType NULLABLE_FLOAT = FieldType.nullableFloat();

  /** Type for double values. */
  public static final IFieldType DOUBLE =
      FieldType.ofDouble(0.0);

  /** Nullable type for double values. */
  public static final IFieldType NULLABLE_DOUBLE = FieldType.nullableDouble();

  /** Type for boolean values. */
  public static final IFieldType BOOLEAN =
      FieldType.ofBoolean(false);

  /** Nullable type for boolean values. */
  public static final IFieldType NULLABLE_BOOLEAN = FieldType.nullableBoolean();

  /** Type for String values. */
  public static final IFieldType STRING =
      FieldType.of(Types.TYPE_STRING, String.class, "N/A");

  /** Nullable type for String values. */
  public static final IFieldType NULLABLE_STRING =
      FieldType.nullable(Types.TYPE_STRING_NULLABLE, String.class);

  /** Type for LocalDate values. */
  public static final IFieldType LOCAL_DATE =
      FieldType.of(
          Types.TYPE_OBJECT_NOT_NULLABLE,
          LocalDate.class,
          TypeValues.GLOBAL_DEFAULT_LOCAL_DATE);

  /** Nullable type for LocalDate values. The default value will be <code>null</code> */
  public static final IFieldType NULLABLE_LOCAL_DATE =
      FieldType.nullable(Types.TYPE_OBJECT, LocalDate.class);

  /** Type for LocalTime values. */
  public static final IFieldType LOCAL_TIME =
      FieldType.of(
          Types.TYPE_OBJECT_NOT_NULLABLE,
          LocalTime.class,
          TypeValues.GLOBAL_DEFAULT_LOCAL_TIME);

  /** Nullable type for LocalTime values. The default value will be <code>null</code> */
  public static final IFieldType NULLABLE_LOCAL_TIME =
      FieldType.nullable(Types.TYPE_OBJECT, LocalTime.class);

  /** Type for LocalDateTime values. */
  public static final IFieldType LOCAL_DATE_TIME =
      FieldType.of(
          Types.TYPE_OBJECT_NOT_NULLABLE,
          LocalDateTime.class,
          TypeValues.GLOBAL_DEFAULT_LOCAL_DATETIME);

  /** Nullable type for LocalDateTime values. The default value will be <code>null</code> */
  public static final IFieldType NULLABLE_LOCAL_DATE_TIME =
      FieldType.nullable(Types.TYPE_OBJECT, LocalDateTime.class);

  /** Type for Timestamp values. */
  public static final IFieldType TIMESTAMP =
      FieldType.of(
          Types.TYPE_OBJECT_NOT_NULLABLE, Instant.class, TypeValues.GLOBAL_DEFAULT_TIMESTAMP);

  /** Nullable type for Timestamp values. The default value will be <code>null</code> */
  public static final IFieldType NULLABLE_TIMESTAMP =
      FieldType.nullable(Types.TYPE_OBJECT, Instant.class);

  /** Type for ZonedDateTime values. */
  public static final IFieldType ZONED_DATE_TIME =
      FieldType.of(
          Types.TYPE_OBJECT_NOT_NULLABLE,
          ZonedDateTime.class,
          TypeValues.GLOBAL_DEFAULT_ZONED_DATE_TIME);

  /** Nullable type for ZonedDateTime values. The default value will be <code>null</code> */
  public static final IFieldType NULLABLE_ZONED_DATE_TIME =
      FieldType.nullable(Types.TYPE_OBJECT, ZonedDateTime.class);

  /** Nullable type for {@code float} arrays. */
  public static final IFieldType FLOAT_ARRAY =
      FieldType.nullable(Types.TYPE_FLOAT_ARRAY, float[].class);

  /** Nullable type for {@code double} arrays. */
  public static final IFieldType DOUBLE_ARRAY =
      FieldType.nullable(Types.TYPE_DOUBLE_ARRAY, double[].class);

  /** Nullable type for {@link String} arrays. */
  public static final IFieldType STRING_ARRAY =
      FieldType.nullable(Types.TYPE_STRING_ARRAY, String[].class);

  /** Nullable type for {@code int} arrays. */
  public static final IFieldType INT_ARRAY = FieldType.nullable(Types.TYPE_INT_ARRAY, int[].class);

  /** Nullable type for {@code long} arrays. */
  public static final IFieldType LONG_ARRAY =
      FieldType.nullable(Types.TYPE_LONG_ARRAY, long[].class);

  /** Nullable type for {@code boolean} arrays. */
  public static final IFieldType BOOLEAN_ARRAY =
      FieldType.nullable(Types.TYPE_BOOLEAN_ARRAY, boolean[].class);

  /** Nullable type for {@link Object} arrays. */
  public static final IFieldType OBJECT_ARRAY =
      FieldType.nullable(Types.TYPE_OBJECT_ARRAY, Object[].class);
}
