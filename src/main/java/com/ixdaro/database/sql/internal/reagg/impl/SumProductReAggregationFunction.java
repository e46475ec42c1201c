package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * RE-Aggregation function for a SUM(<field_origin>) <field_measure>. It returns a function of arguments:
 * <ul>
 *     <li><field_origin> : the field we are aggregating over</li>
 *     <li><field_measure> : the measure</li>
 * </ul>
 * <br>
 * It requires as input argument:
 * <ul>
 *     <li>the table <table_name> containing <field_origin> without WHERE statement</li>
 *     <li>the tabels aggregated table <aggregated_table_name> containing a SUM(<field_origin>) <field_measure> for which we want to generate a reaggregation query</li>
 * </ul>
 * <br>
 * The RE-Aggregation query will be:
 * <pre>
 *     SELECT SUM(agg.<field_measure>) <MEASURE_NAME>
 *     FROM <table_name> t LEFT JOIN <aggregated_table_name> agg ON t.<field_origin> = agg.<field_origin>
 * </pre>
 */
@EqualsAndHashCode(callSuper = true)
public class SumProductReAggregationFunction extends ASingleFieldReAggregationFunction {

  /**
   * Registers this function under the given key with SUM as the SQL aggregation.
   */
  public SumProductReAggregationFunction(String key) {
    super(key, "SUM");
  }

  @Override
  public List<IAggregatedElement> getPreAggregations(SqlDataSchema schema,
      List<ReachableField> originFields,
      List<String> measureNames) {
    // Only the first measure name and the type of the first origin field are used, though every
    // origin field becomes a field path. Empty lists make get(0) throw.
    return List.of(
        AggregationUtil.createAggregation(measureNames.get(0),
            QfsCollections.map(originFields, ReachableField::toFieldPath),
            ReAggregationUtil.getType(schema, originFields.get(0)),
            "SUM"));
  }
}
