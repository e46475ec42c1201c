package com.ixdaro.directquery.api;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

import lombok.Data;

/**
 * Class allowing to give info about the measure doing pre-aggregation
 */
@Data
public final class MeasureMapping {
  /**
   * The corresponding key of the aggregation function in the {@link AggregationFunctionRegistry}
   */
  private final String aggregationFunctionKey;

  /**
   * The list of origin fields required to do the aggregations.
   */
  private final List<FieldPath> originFields;

  /**
   * The names of the target measures this measure will do the precomputation
   */
  private final List<String> targetColumnNames;

  /**
   * Creates a measure mapping for a count
   *
   * @param targetColumnName the name of the target field containing the precomputed value
   *
   * @return the measure mapping
   */
  public static MeasureMapping count(final String targetColumnName) {
    // COUNT takes no caller field; its single origin is always the fixed path "contributors".
    return agg("COUNT", List.of(FieldPath.of("contributors")), List.of(targetColumnName));
  }

  /**
   * Creates a measure mapping for a sum aggregation
   *
   * @param originField      the origin field.
   * @param targetColumnName the name of the target field containing the precomputed value
   *
   * @return the measure mapping
   */
  public static MeasureMapping sum(final FieldPath originField, final String targetColumnName) {
    return singleFieldAgg("SUM", originField, targetColumnName);
  }

  /**
   * Creates a measure mapping for a min aggregation
   *
   * @param originField      the origin field.
   * @param targetColumnName the name of the target field containing the precomputed value
   *
   * @return the measure mapping
   */
  public static MeasureMapping min(final FieldPath originField, final String targetColumnName) {
    return singleFieldAgg("MIN", originField, targetColumnName);
  }

  /**
   * Creates a measure mapping for a max aggregation
   *
   * @param originField      the origin field.
   * @param targetColumnName the name of the target field containing the precomputed value
   *
   * @return the measure mapping
   */
  public static MeasureMapping max(final FieldPath originField, final String targetColumnName) {
    return singleFieldAgg("MAX", originField, targetColumnName);
  }

  /**
   * Creates a measure mapping for a average aggregation
   *
   * @param originField          the origin field.
   * @param targetSumColumnName  the name of the target field containing the precomputed value for the sum
   * @param targetCountFieldName the name of the target field containing the precomputed value for the count
   *
   * @return the measure mapping
   */
  public static MeasureMapping avg(
      final FieldPath originField,
      final String targetSumColumnName,
      final String targetCountFieldName) {
    // AVG is the only factory here with two targets for one origin: the sum column first, then the
    // count column.
    return agg(
        "AVG",
        List.of(originField),
        List.of(targetSumColumnName, targetCountFieldName));
  }

  /**
   * Creates a measure mapping for a sumProduct aggregation.<br>
   * The sum product is defined as: <pre>
   * sum_{i} origin(i) * coefficient(i)
   * </pre>
   *
   * @param originFields     the origin fields.
   * @param targetColumnName the name of the target field containing the precomputed value
   *
   * @return the measure mapping
   */
  public static MeasureMapping sumProduct(
      final List<FieldPath> originFields,
      final String targetColumnName) {
    // The list is stored as given, with no check on its size or on null elements.
    return agg("SUM_PRODUCT", originFields, List.of(targetColumnName));
  }

  /**
   * Builds a measure using a single origin measure field
   */
  private static MeasureMapping singleFieldAgg(
      final String aggKey,
      final FieldPath originField,
      final String targetColumnName) {
    // List.of builds immutable lists and rejects null elements, so a null originField or
    // targetColumnName throws NullPointerException here.
    return agg(aggKey, List.of(originField), List.of(targetColumnName));
  }

  private MeasureMapping(
      final String aggregationFunctionKey,
      final List<FieldPath> originFields,
      final List<String> targetColumnNames) {
    this.aggregationFunctionKey = aggregationFunctionKey;
    this.originFields = originFields;
    this.targetColumnNames = targetColumnNames;
  }

  /**
   * Builds a measure mapping using a combination of origin measure field and measures
   */
  public static MeasureMapping agg(
      final String aggKey,
      final List<FieldPath> originFields,
      final List<String> targetColumnNames) {
    // No validation is done: any key string, and empty or mutable lists, are accepted. A mutable
    // list stays shared with the caller.
    return new MeasureMapping(aggKey, originFields, targetColumnNames);
  }
}
