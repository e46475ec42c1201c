package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;

import lombok.Data;

/** Basic configuration necessary in order to deserialize Value objects from the database. */
@Data
public class CustomTypeConfig {

  /** FieldType concerned by this configuration. */
  private final IFieldType fieldType;

  /** Custom response reader creator that can be provided by the user. */
  private final IResponseReaderCreator<?> customReaderCreator;
}
