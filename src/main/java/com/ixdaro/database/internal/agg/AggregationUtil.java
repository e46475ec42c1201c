package com.ixdaro.database.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.impl.CountFunction;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.MultiFieldAggregatedElement;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.selsaren.store.Types;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** Utilities creating and checking the aggregations run by the databases. */
public final class AggregationUtil {

  /** Name of the aggregation counting the aggregated rows. */
  public static final String COUNT_NAME = "contributors.COUNT";

  /** Field counted by {@link #count()}. */
  public static final String COUNT_FIELD = "contributors";

  private AggregationUtil() {}

  /**
   * Creates the aggregation counting the aggregated rows, that every aggregate query holds.
   *
   * @return the count aggregation
   */
  public static IAggregatedElement count() {
    return new SingleFieldAggregatedElement(
        COUNT_NAME, COUNT_FIELD, Types.TYPE_LONG, function(CountFunction.PLUGIN_KEY));
  }

  /**
   * Creates an aggregation of fields.
   *
   * @param name the name of the aggregation
   * @param fields the aggregated fields
   * @param dataType the type of the aggregates
   * @param functionPluginKey the key of the aggregation function
   * @return the aggregation, on a single field if the function aggregates a single field
   */
  public static IAggregatedElement createAggregation(
      final String name, final List<FieldPath> fields, final int dataType, final String functionPluginKey) {
    final IGenericAggregationFunction function = function(functionPluginKey);
    final List<String> expressions =
        fields.stream().map(DeprecatedDatabaseApi::getExpression).collect(Collectors.toList());
    if (expressions.size() == 1 && function instanceof IAggregationFunction) {
      return new SingleFieldAggregatedElement(name, expressions.get(0), dataType, function);
    }
    return new MultiFieldAggregatedElement(name, expressions, dataType, function);
  }

  /**
   * Returns the type of the values of an aggregation.
   *
   * @param aggregation the aggregation
   * @return the type of its aggregates
   */
  public static IFieldType resolveOutputType(final IAggregatedElement aggregation) {
    return FieldType.getEquivalentFieldType(aggregation.getDataType());
  }

  /**
   * Checks the number of the columns read by an aggregation.
   *
   * @param fields the read columns
   * @param expectedCount the number of columns the aggregation reads
   * @throws IllegalArgumentException if the number differs
   */
  public static void ensureInputColumnCount(final List<?> fields, final int expectedCount) {
    if (fields.size() != expectedCount) {
      throw new IllegalArgumentException(
          "Expected " + expectedCount + " input columns but got " + fields.size() + ": " + fields);
    }
  }

  /**
   * Checks the number of the columns returned for an aggregation.
   *
   * @param columns the returned columns
   * @param expectedCount the number of columns the aggregation returns
   * @throws IllegalArgumentException if the number differs
   */
  public static void ensureResultingColumnCount(final List<?> columns, final int expectedCount) {
    if (columns.size() != expectedCount) {
      throw new IllegalArgumentException(
          "Expected " + expectedCount + " resulting columns but got " + columns.size());
    }
  }

  private static IGenericAggregationFunction function(final String pluginKey) {
    return Objects.requireNonNull(
        IGenericAggregationFunction.getFunction(pluginKey),
        () -> "No aggregation function " + pluginKey);
  }
}
