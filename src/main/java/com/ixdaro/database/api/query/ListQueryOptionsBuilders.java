package com.ixdaro.database.api.query;

import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.Map;

/** The optional steps of the building of a {@link ListQuery}. */
public final class ListQueryOptionsBuilders {

  private ListQueryOptionsBuilders() {}

  /**
   * Builder that can limit the number of returned rows.
   *
   * @param <R> the type of the returned builder
   */
  public interface IBuilderWithResultLimit<R> {

    /**
     * Limits the number of rows returned by the query.
     *
     * @param limit the maximum number of rows, {@link ListQuery#NO_LIMIT} for no limit
     * @return the builder
     */
    R withResultsLimit(int limit);
  }

  /**
   * Builder that can set the partitioning of the results.
   *
   * @param <R> the type of the builder returned once the NUMA-node selector is set
   */
  public interface IBuilderSettingPartitioning<R> {

    /**
     * Forces the partitioning of the query to be the provided one.
     *
     * @param partitioning the partitioning to use
     * @return the builder, waiting for the NUMA-node selector
     */
    IListQueryBuilderWithPartitioning<R> withCustomPartitioning(IPartitioning partitioning);
  }

  /**
   * Builder with a custom partitioning, waiting for its NUMA-node selector.
   *
   * @param <R> the type of the returned builder
   */
  public interface IListQueryBuilderWithPartitioning<R> {

    /**
     * Forces the NUMA-node selector to be the provided one.
     *
     * @param numaNodeSelector the NUMA-node selector to use
     * @return the builder
     */
    R withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);

    /**
     * Uses the {@link INumaNodeSelector#identity()} selector.
     *
     * @return the builder
     */
    default R withAutoNumaNodeSelector() {
      return withCustomNumaNodeSelector(INumaNodeSelector.identity());
    }
  }

  /**
   * Builder that can return the values of the fields as dictionary positions.
   *
   * @param <R> the type of the returned builder
   */
  public interface IBuilderWithDictionarizedValues<R> {

    /**
     * Returns the values of the fields as their positions in the dictionaries of the fields.
     *
     * @return the builder
     */
    R withDictionarizedValues();
  }

  /**
   * Builder that can set the tags of the query.
   *
   * @param <R> the type of the returned builder
   */
  public interface IBuilderForTags<R> {

    /**
     * Sets the tags of the query.
     *
     * @param queryTags the tags of the query
     * @return the builder
     */
    R withQueryTags(Map<String, String> queryTags);
  }
}
