package io.vallarel.directquery.plugin;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.MultiVersionJustInTimeAggregateProvider;
import com.ixdaro.database.commons.internal.agg.function.ApproxCountDistinctUtil;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.impl.SimpleReAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.impl.SumProductReAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;

import io.vallarel.Session;
import io.vallarel.api.impl.EnterpriseOnlyFeatureException;
import io.vallarel.plugins.CorePlugin;

import java.util.List;
import java.util.Map;

/** Common implementation of supported DirectQuery plugins. */
public abstract class DirectQueryPlugin implements CorePlugin {

  /** List of the keys for the {@code SUM_PRODUCT} aggregator implementations. */
  public static final List<String> VALLAREL_SUM_PRODUCT_KEYS =
      List.of(
          "VALLAREL_SUM_PRODUCT",
          "SUM_PRODUCT_UDAF",
          "SUM_PRODUCT_VECTOR");

  /**
   * The keys of the aggregations that an aggregate table holds in one column, with the key of the
   * aggregation re-aggregating that column.
   */
  private static final Map<String, String> SIMPLE_RE_AGGREGATION_KEYS =
      Map.of("COUNT", "SUM", "SUM", "SUM", "MIN", "MIN", "MAX", "MAX");

  public void setup(Session session) {
    // The license is checked before any registration, so a community session leaves the registries
    // untouched.
    if (session.isCommunityLicense()) {
      throw new EnterpriseOnlyFeatureException("You must have an Vallarel+ license to use this plugin");
    }
    doSetup();
  }

  /**
   * Registers the plugin specific measures. The method is called at the very end of {@link
   * #doSetup()}.
   */
  protected abstract void registerAggregations();

  /**
   * Order matters: the common SQL registrations run first and the subclass aggregations run last.
   */
  public void doSetup() {
    this.setupCommonSqlRegistry();
    this.registerAggregations();
  }

  /** Initializes the parts of the SqlRegistry common to all SQL implementations. */
  protected void setupCommonSqlRegistry() {
    // Register the new Just In Time provider which include the adaptive partitioning
    Registry
        .getExtendedPlugin(IMultiVersionGlobalAggregateProvider.class)
        .add(
            "JUST_IN_TIME",
            "JIT provider with adaptive partitioning",
            MultiVersionJustInTimeAggregateProvider.class);
    // Register the approximate distinct COUNT DISTINCT agg fun
    Registry.getPlugin(IGenericAggregationFunction.class)
        .add(new ApproxCountDistinctUtil.PivotApproxDistinctCountAggregationFunction());
    // Register SUM_PRODUCT re-aggregation
    IPlugin<ISqlReAggregationFunction> reAggPlugin =
        Registry.getPlugin(ISqlReAggregationFunction.class);
    // Adds one SUM_PRODUCT re-aggregation function per key, so each aggregator name resolves to
    // the same implementation.
    VALLAREL_SUM_PRODUCT_KEYS.forEach(key -> reAggPlugin.add(new SumProductReAggregationFunction(key)));
    // Register the COUNT, SUM, MIN and MAX re-aggregations, so that aggregate tables serve them
    SIMPLE_RE_AGGREGATION_KEYS.forEach(
        (key, reAggregationKey) -> reAggPlugin.add(new SimpleReAggregationFunction(key, reAggregationKey)));
  }

}
