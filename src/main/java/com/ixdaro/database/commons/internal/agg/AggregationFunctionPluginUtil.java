package com.ixdaro.database.commons.internal.agg;

import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Set;

/** Utilities on the plugins of the aggregation functions of the databases. */
public final class AggregationFunctionPluginUtil {

  private AggregationFunctionPluginUtil() {}

  /**
   * Returns the plugin key of the function of an aggregation.
   *
   * @param aggregation the aggregation
   * @return the key of its function
   */
  public static String getAggregationFunctionKey(final IAggregatedElement aggregation) {
    return String.valueOf(aggregation.getAggregationFunction().key());
  }

  /**
   * Checks that a database supports an aggregation function.
   *
   * @param unsupportedKeys the keys of the functions the database does not support
   * @param key the key of the function
   * @throws UnsupportedOperationException if the function is not supported
   */
  public static void checkFunctionIsSupported(final Set<String> unsupportedKeys, final String key) {
    if (unsupportedKeys.contains(key)) {
      throw new UnsupportedOperationException("The aggregation function " + key + " is not supported by this database");
    }
  }
}
