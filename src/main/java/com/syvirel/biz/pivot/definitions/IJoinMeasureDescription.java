package com.syvirel.biz.pivot.definitions;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.LevelToField;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Definition of a measure referring to an aggregation in a different store.
 */
public interface IJoinMeasureDescription extends IBasicAggregatedMeasureDescription {

  /**
   * @return the name of the store containing the measures to aggregate.
   * <p>
   * It must be the name of another datastore in the local application.
   */
  String getStore();

  /**
   * Returns the field which is summed during the aggregation.
   *
   * @return aggregated field
   */
  FieldPath getFieldPath();

  /**
   * Returns if the default value is defined.
   *
   * @return {@code true} if the default value is defined, {@code false} otherwise
   */
  boolean isDefaultValueDefined();

  /**
   * Returns the default value that must be returned when nothing is found in the local store to
   * join.
   *
   * @return default value
   */
  Object getDefaultValue();

  /**
   * @return The ordered mapping for aggregated store fields from their cubes
   * {@link LevelIdentifier}.
   */
  @Deprecated(since = "6.0.3", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "Not expressive enough")
  Map<LevelIdentifier, FieldPath> getMapping();

  /**
   * @return The ordered mapping for aggregated store fields from their cubes
   * {@link LevelIdentifier}.
   */
  default Collection<LevelToField> getMappingToCube() {
    // Adapts the deprecated getMapping() into LevelToField pairs, keeping the map's iteration
    // order, which carries the field ordering. The list cannot be modified, and an empty mapping
    // gives an empty list. A null mapping throws NullPointerException here. An implementation that
    // stops supporting getMapping() must override this method, or this default fails.
    return this.getMapping().entrySet().stream()
        .map(entry -> new LevelToField(entry.getKey(), entry.getValue()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Returns the type of the join (inner, left, full, right).
   *
   * @return join type.
   */
  String getJoinType();

  /** {@inheritDoc} */
  @Override
  IJoinMeasureDescription clone();
}
