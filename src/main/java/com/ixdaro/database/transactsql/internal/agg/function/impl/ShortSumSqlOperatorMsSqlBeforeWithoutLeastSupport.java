package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * Short sum operator for T-SQL versions without LEAST support.
 * <p/>
 * Sums only the negative values of the field:
 * <pre> SUM(iif(field1 < 0, field1, 0))</pre>
 */
public class ShortSumSqlOperatorMsSqlBeforeWithoutLeastSupport implements ISqlOperator {
	@Override
	public void appendSqlOperation(final List<? extends ISqlField> sqlFields, final List<SqlQueryTableField> sqlAggregatedFields, final ISqlAppender appender) {
		appender.appendSql("SUM(iif(");
		// This has the same shape as the long sum, with the test reversed. Rows 3, -2 and -4 sum
		// as 0 + (-2) + (-4) = -6. Only index 0 of each list is read.
		ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), sqlAggregatedFields.get(0), appender);
		appender.appendSql(" < 0, ");
		ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), sqlAggregatedFields.get(0), appender);
		appender.appendSql(", 0))"); 
	}
}
