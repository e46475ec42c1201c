package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.internal.AReadonlyRecordFormat;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Simple format implementation to represent coordinates.
 */
public final class CoordinatesFormat extends AReadonlyRecordFormat implements ICoordinatesFormat {

  /** The field names of the coordinates fields. */
  private final List<String> fieldNames;

  /** The field types of the coordinates fields. */
  private final List<IFieldType> fieldTypes;

  /**
   * Builds an instance of {@link CoordinatesFormat}.
   *
   * @param fieldNames The field names.
   * @param fieldTypes The field types.
   */
  public CoordinatesFormat(
      final List<String> fieldNames,
      final List<? extends IFieldType> fieldTypes) {
    // Names and types are paired by index, so both lists must have the same length.
    if (fieldNames.size() != fieldTypes.size()) {
      throw new IllegalArgumentException(
          "The number of field names "
              + fieldNames.size()
              + " should match the number of field types "
              + fieldTypes.size());
    }

    this.fieldNames = fieldNames;
    // List.copyOf throws NullPointerException on a null element, so every field type must be
    // non-null.
    this.fieldTypes = List.copyOf(fieldTypes);
  }

  @Override
  public int getFieldCount() {
    // This equals the number of names, as the constructor checks.
    return this.fieldTypes.size();
  }

  @Override
  public List<String> getFieldNames() {
    // Each call returns a new unmodifiable copy.
    return List.copyOf(this.fieldNames);
  }

  @Override
  public String getFieldName(int fieldIndex) {
    return this.fieldNames.get(fieldIndex);
  }

  @Override
  public IFieldType getFieldType(int fieldIndex) {
    return this.fieldTypes.get(fieldIndex);
  }

  @Override
  public int getFieldIndex(String fieldName) {
    // Returns -1 for an unknown name. If names repeat, the first index is returned.
    return this.fieldNames.indexOf(fieldName);
  }

}
