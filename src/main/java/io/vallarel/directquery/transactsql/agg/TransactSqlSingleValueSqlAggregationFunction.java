/*
 * Builds the TransactSQL VALUE aggregation over exactly one input field, and exposes it to lookups
 * under the key SINGLE_VALUE_NULLABLE.
 */
package io.vallarel.directquery.transactsql.agg;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.impl.ASqlAggregationFunction;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import io.vallarel.directquery.sql.agg.SingleValueSqlAggregation;

import java.util.List;

/** TransactSql aggregation operator that returns a single value */
public class TransactSqlSingleValueSqlAggregationFunction extends ASqlAggregationFunction {

  @Override
  public ISqlAggregation createAggregation(final List<ISqlFieldDescription> fields,
      final IFieldType outputType) {
    // The count check runs before fields.get(0) below, so the code only reads the single expected
    // input.
    AggregationUtil.ensureInputColumnCount(fields, 1);
    // A single-column field passes its column to the TransactSQL value operator, and any other
    // field kind is rejected with UnsupportedOperationException.
    if (fields.get(0) instanceof ISingleColumnFieldDescription) {
      return new SingleValueSqlAggregation(
          outputType,
          (ISingleColumnFieldDescription) fields.get(0),
          SingleValueSqlAggregation.TRANSACT_SQL_VALUE_OPERATOR);
    } else {
      throw new UnsupportedOperationException("Cannot do VALUE aggregation on a multi column field.");
    }
  }

  @Override
  public Object key() {
    return "SINGLE_VALUE_NULLABLE";
  }
}
