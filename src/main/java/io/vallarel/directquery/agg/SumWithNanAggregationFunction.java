package io.vallarel.directquery.agg;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.AVectorizableSingleColumnSqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * Sum aggregation function that can handle "NaN" values. "NaN" values are left out of the sum, and
 * "NaN" is returned when no other value remains.
 */
public class SumWithNanAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

  /** Plugin key referencing this class when defining measures in the MDX. */
  public static final String PLUGIN_KEY = "SUM_WITH_NAN";

  /** The SQL operator linked to the aggregation function. */
  public static final ISqlOperator SUM_SQL_FUNCTION = new SumSqlOperator();

  /**
   * This key is the name used for the aggregation when defining measures in MDX.
   */
  @Override
  public Object key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlOperator getSqlOperator() {
    return SUM_SQL_FUNCTION;
  }

  /** Class representing the SQL function applied for computing the SUM_WITH_NAN aggregation. */
  public static class SumSqlOperator implements ISqlOperator {

    @Override
    public void appendSqlOperation(
        final List<? extends ISqlField> fields,
        final List<SqlQueryTableField> tableFields,
        final ISqlAppender appender) {
      // Convert "NaN" values to NULL
      // Apply SUM on the converted values
      // Replace a NULL sum by 'NaN'.
      appender.appendSql("IFNULL", "(");
      // Generated SQL: IFNULL(SUM(IFF(f='NaN', NULL, f)), 'NaN'). Rows 1, 'NaN', 2 give 3;
      // all-'NaN' rows, or no rows, give a NULL sum and so 'NaN'.
      appender.appendSql("SUM", "(");
      appender.appendSql("IFF", "(");
      // The field is written twice, once for the 'NaN' test and once as the kept value. Both must
      // use the same field and table field.
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), appender);
      // NaN is detected by comparing against the string 'NaN'.
      appender.appendSql("='NaN', NULL, ");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), appender);
      appender.appendSql(")), 'NaN')");
    }
  }
}
