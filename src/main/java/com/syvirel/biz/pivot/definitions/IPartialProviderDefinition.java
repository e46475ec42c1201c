package com.syvirel.biz.pivot.definitions;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.util.function.TriConsumer;

import java.util.Collection;
import java.util.Map;

/**
 * Configuration for the {@link com.ixdaro.pivot.dag.nodes.PartialAggregateProvider}.
 */
public interface IPartialProviderDefinition extends IAggregateProviderDefinition {
  /** Name used for the partial provider when none is provided */
  String DEFAULT_NAME = "Partial";

  /** @return The name of this partial provider */
  String getName();

  /**
   * @return A scope of levels: the keys are the logical store names,
   * the values are the levels that must be in the scope for the aggregates provided by this provider.
   */
  Map<String, Map<String, String>> getScope();

  /** @return The names of the measures that will be present in the aggregates provided by this provider */
  Collection<String> getMeasures();

  /** @return Fixed filters to apply on the provided aggregates. */
  @Override
  IPartialProviderFilters getFilters();

  /** @return If true, all the hierarchies are added to the scope. */
  boolean getIncludeHierarchies();

  /** @return If true, all the measures are added to the list of measures. */
  boolean getIncludeMeasures();

  /**
   * The filters to apply on a {@link com.ixdaro.pivot.dag.nodes.PartialAggregateProvider}.
   * <p></p>
   * Note that only the level filters will be applied (and only if the requested levels are included in the scope).
   */
  interface IPartialProviderFilters {

    /** @return the level filters to apply every time. */
    Map<LevelIdentifier, Object> getLevelFilters();

    /**
     * Executes the given action with the level filters.
     *
     * @param action the action to execute on each level filter, the parameters are the store name,
     *    and the parameters of the {@link com.ixdaro.pivot.dag.nodes.SelectNode}.
     */
    void forEach(TriConsumer<String, String, Map<String, Object>> action);
  }

}
