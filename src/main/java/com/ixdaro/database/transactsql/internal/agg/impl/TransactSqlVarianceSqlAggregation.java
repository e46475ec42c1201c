package com.ixdaro.database.transactsql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.impl.AVarianceSqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Aggregation type to translate the different Variance related
 * aggregation functions into SQL query field
 * computations for TransactSql
 */
public class TransactSqlVarianceSqlAggregation extends AVarianceSqlAggregation {
/**
 * VARP is the population variance of the values that are not null, so multiplying it by their
 * count gives the sum of squared deviations. For values 1, 2, 3 and null, VARP is 2/3, and 3 × 2/3
 * = 2, which matches (1-2)² + 0 + (3-2)².
 */
public final static ISqlOperator M2_SQL_FUNCTION = (fields, tables, appender) -> {
	COUNT_FUNCTION.appendSqlOperation(fields, tables, appender);
	SimpleSingleFieldSqlOperator.operatorWithBrackets(" * VARP").appendSqlOperation(fields, tables, appender);
};
	
	public TransactSqlVarianceSqlAggregation(final ISingleColumnFieldDescription column, final IFieldType outType) {

		super(
			// Converts Xi to Sum(Xi)
			SqlSumAggregationFunction.SUM_SQL_FUNCTION,
			// Converts Σ Xi² - (1/N) * (Σ Xi)² to N * ( 1/N Σ Xi² - (1/N)² * (Σ Xi)² ) to N * Var(X)
			M2_SQL_FUNCTION, outType);
	
	}
}
