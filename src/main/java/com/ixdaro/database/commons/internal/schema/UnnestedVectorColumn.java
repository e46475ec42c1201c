package com.ixdaro.database.commons.internal.schema;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Mapping of an unnested vector column to a target name.
 */
@Data
@RequiredArgsConstructor(staticName = "of")
public class UnnestedVectorColumn {

  /**
   * Create a new column mapping for the provided column name
   *
   * @param columnName Name of the unnested column
   * @return UnnestedVectorColumn with same name as the columnName parameter
   */
  public static UnnestedVectorColumn unaliased(String columnName) {
    // For example, "price" gives a column with unnestedColumnName "price" and targetName "price".
    return of(columnName, columnName);
  }

  /**
   * of() takes the fields in declaration order, so reordering these two changes what of(a, b)
   * means.
   */
  private final String unnestedColumnName;
  private final String targetName;
}
