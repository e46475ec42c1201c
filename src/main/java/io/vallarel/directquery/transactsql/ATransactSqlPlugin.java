/*
 * Registers the aggregation functions used by TransactSQL direct queries by adding them to the
 * plugin that the framework registry returns for TransactSQL aggregation functions, so every
 * subclass gets the same set.
 */
package io.vallarel.directquery.transactsql;

import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.transactsql.internal.agg.function.ITransactSqlAggregationFunction;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;

import io.vallarel.directquery.agg.SumWithNanAggregationFunction;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.transactsql.agg.TransactSqlSingleValueSqlAggregationFunction;

/** Plugin for TransactSQL database. */
public abstract class ATransactSqlPlugin extends DirectQueryPlugin {

  @Override
  public void registerAggregations() {
    // All the functions added below go into this one plugin instance, fetched once from the
    // registry.
    final IPlugin<ITransactSqlAggregationFunction> aggPlugin = Registry
        .getPlugin(ITransactSqlAggregationFunction.class);
    // One sum-product function is added per key in VALLAREL_SUM_PRODUCT_KEYS, so each key gets its
    // own instance.
    VALLAREL_SUM_PRODUCT_KEYS.forEach(key -> aggPlugin.add(new SqlSumProductAggregationFunction(key)));
    // Adds the single-value function keyed SINGLE_VALUE_NULLABLE, then the NaN-aware sum.
    aggPlugin.add(new TransactSqlSingleValueSqlAggregationFunction());
    aggPlugin.add(new SumWithNanAggregationFunction());
  }
}
