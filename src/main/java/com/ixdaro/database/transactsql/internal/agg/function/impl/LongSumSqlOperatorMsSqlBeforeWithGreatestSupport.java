package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * Long sum operator for T-SQL versions without GREATEST support.
 * <p/>
 * Sums only the positive values of the field:
 *  <pre> SUM(iif(field1 > 0, field1, 0))</pre>
 */
public class LongSumSqlOperatorMsSqlBeforeWithGreatestSupport implements ISqlOperator {
	@Override
	public void appendSqlOperation(final List<? extends ISqlField> sqlFields, final List<SqlQueryTableField> sqlAggregatedFields, final ISqlAppender appender) {
		appender.appendSql("SUM(iif(");
		// The field is written twice, once in the test and once as the kept value. Rows 3, -2 and
		// 5 therefore sum as 3 + 0 + 5 = 8. Only index 0 of each list is read.
		ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), sqlAggregatedFields.get(0), appender);
		appender.appendSql(" > 0, ");
		ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), sqlAggregatedFields.get(0), appender);
		appender.appendSql(", 0))"); 
	}
}
