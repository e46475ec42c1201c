package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.util.function.TriConsumer;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Immutable set of level filters, compared by content. Instances only come from noFilter() or
 * of(), so the map is always unmodifiable.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PartialProviderFilters implements IPartialProviderDefinition.IPartialProviderFilters {

  /** The filters. See {@link IPartialProviderDefinition.IPartialProviderFilters#getLevelFilters()}. */
  private final Map<LevelIdentifier, Object> levelFilters;

  /** @return A {@link PartialProviderFilters} without any level filter. */
  public static PartialProviderFilters noFilter() {
    return new PartialProviderFilters(Map.of());
  }

  /**
   * Creates a {@link PartialProviderFilters} wrapping the given filters.
   *
   * @param filters the filters
   * @return the {@link PartialProviderFilters} wrapping the filters, or {@link #noFilter()} if the
   *     {@code filters} is empty
   */
  public static PartialProviderFilters of(
      final @NonNull Map<LevelIdentifier, Object> filters) {
    if(filters.isEmpty()){
      return PartialProviderFilters.noFilter();
    }

    // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen here. It
    // throws NullPointerException on a null key or value.
    return new PartialProviderFilters(Map.copyOf(filters));
  }

  /**
   * Calls the consumer once per (dimension, hierarchy) pair and passes all level restrictions of
   * that hierarchy together. Pairs come in no set order.
   */
  @Override
  public void forEach(TriConsumer<String, String, Map<String, Object>> consumer) {
    final Map<String, Map<String, Map<String, Object>>> filtersAsMap = this.getAsMap();
    filtersAsMap.forEach(
        (dimension, hierarchyFilters) ->
            hierarchyFilters.forEach(
                (hierarchy, levelRestrictions) ->
                    consumer.accept(dimension, hierarchy, levelRestrictions)));
  }

  /**
   * The filter configuration as a map, grouped by dimension, then hierarchy, then level.
   */
  private Map<String, Map<String, Map<String, Object>>> getAsMap() {
    // Rebuilt on every call. Example: (D,H,L1)=a and (D,H,L2)=b become {D={H={L1=a, L2=b}}}.
    final Map<String, Map<String, Map<String, Object>>> filterMap = new HashMap<>();
    this.levelFilters.forEach(
        (identifier, value) -> {
          Map<String, Map<String, Object>> dimensionFilters =
              filterMap.computeIfAbsent(identifier.parent.dimension, k -> new HashMap<>());

          Map<String, Object> hierarchyFilters =
              dimensionFilters.computeIfAbsent(
                  identifier.parent.hierarchy,
                  hier -> new HashMap<>());

          hierarchyFilters.put(identifier.level, value);
        });
    return filterMap;
  }

}
