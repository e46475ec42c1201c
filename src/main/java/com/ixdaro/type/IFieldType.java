package com.ixdaro.type;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.store.ExtendedContentType;

/**
 * Type and default value of a field.
 *
 * <p>See {@link StandardTypes} for the more common field types.
 */
public interface IFieldType {

  /**
   * Default value associated with this field type
   *
   * @return the default value.
   */
  Object getDefaultValue();

  /**
   * Copy the holder of the default value in the IWritableCell.
   *
   * @param cell The cell to write into
   */
  void writeDefault(IWritableCell cell);

  /**
   * Getter of 'datatype'.
   *
   * @return the datatype.
   */
  int getDataType();

  /**
   * Getter of 'dataClass'.
   *
   * @return the dataClass.
   */
  Class<?> getDataClass();

  /**
   * Check if the field type supports null values.
   *
   * @return true if the field type supports null values.
   */
  boolean isNullable();

  /**
   * Returns true if the type corresponds to an array.
   *
   * @return true if the type corresponds to an array; false otherwise.
   */
  boolean isArray();

  /**
   * Check if this is a primitive (or an array of primitive).
   *
   * @return if this is a primitive (or an array of primitive)
   */
  boolean isPrimitive();

  /**
   * Returns the type of data associated with the type.
   *
   * @return the type of data.
   */
  ExtendedContentType getContentType();

  /**
   * Returns true if empty Strings have to be stored as such.
   *
   * <p>Does not apply to non-string fields
   *
   * @return true if empty String have to be stored as such; false otherwise
   */
  boolean supportsEmptyString();
}
