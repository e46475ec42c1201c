/*
 * Static checks and lookups for re-aggregation functions: one verifies how many aggregate-table
 * fields were received, the other resolves a reachable field through the schema to its data type.
 */
package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.util.List;

public class ReAggregationUtil {

  private ReAggregationUtil() {
    // not instantiable
  }

  public static void ensureAggregateTableFieldsCount(
      final List<FieldPath> aggregateTableFields,
      int expectedSize) {
    // A mismatch is reported as IllegalStateException, naming both expected and received counts.
    if (aggregateTableFields.size() != expectedSize) {
      throw new IllegalStateException(
          "Re-Aggregation must have received " + expectedSize
              + " fields but instead received " + aggregateTableFields.size());
    }
  }

  public static int getType(final SqlDataSchema schema, final ReachableField baseTable) {
    // A new resolver is built on each call.
    return new DatabaseEntityResolver<>(schema).getField(baseTable).getType().getDataType();
  }
}
