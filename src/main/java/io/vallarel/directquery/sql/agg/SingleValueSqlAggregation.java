/*
 * The SQL expression comes from whichever dialect operator the caller passes to the constructor.
 * getSqlAggregationElements wraps that operator's expression into a single element typed with the
 * aggregation's output type. transformResultingColumn then passes the one result column through a
 * reader that delegates every read unchanged, since the database has already produced the final
 * value. Each nested operator emits the same logic: a conditional on COUNT(DISTINCT field) = 1
 * whose true branch picks a value of the field and whose false branch is NULL.
 */
package io.vallarel.directquery.sql.agg;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.ASqlAggregation;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.vector.IVector;

import java.util.List;

/**
 * Aggregation returning the value of a column when it holds a single distinct value, and null
 * otherwise.
 *
 * <p>The SQL expression is produced by a dialect-specific {@link ISqlOperator}.
 */
public class SingleValueSqlAggregation extends ASqlAggregation {

  /**
   * The operators hold no fields, so one shared instance per dialect serves every aggregation;
   * callers pass the one matching the target database.
   */
  public static final ISqlOperator BIGQUERY_VALUE_OPERATOR = new BigQueryValueOperator();
  public static final ISqlOperator CLICKHOUSE_VALUE_OPERATOR = new ClickhouseValueOperator();
  public static final ISqlOperator DATABRICKS_VALUE_OPERATOR = new DatabricksValueOperator();
  public static final ISqlOperator REDSHIFT_VALUE_OPERATOR = new RedshiftValueOperator();
  public static final ISqlOperator SNOWFLAKE_VALUE_OPERATOR = new SnowflakeValueOperator();
  public static final ISqlOperator TRANSACT_SQL_VALUE_OPERATOR = new TransactSqlValueOperator();
  /** The column to aggregate. */
  private final ISingleColumnFieldDescription column;

  /**
   * Supplies the SQL text; it reads only the first field handed to it, so the aggregation works
   * over a single column.
   */
  private final ISqlOperator valueOperator;

  /**
   * Constructor.
   *
   * @param outputType The output type of this aggregation
   * @param column The column to aggregate
   * @param valueOperator ISqlOperator
   */
  public SingleValueSqlAggregation(
      IFieldType outputType, ISingleColumnFieldDescription column, ISqlOperator valueOperator) {
    super(outputType);

    this.column = column;
    this.valueOperator = valueOperator;
  }

  /**
   * Always returns exactly one element, whose type is the output type via getColumnTypes and whose
   * inputs are all the given fields, though the operator uses only the first.
   */
  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
    // Get the type of column
    final IFieldType expectedType = getColumnTypes().get(0);

    final SqlAggregationElement element =
        new SqlAggregationElement(
            expectedType, sqlFields, this.valueOperator.toSqlExpressionProvider(sqlFields));

    return List.of(element);
  }

  /**
   * Picking one existing value does not change its type, so the single result column keeps the
   * output type.
   */
  public List<IFieldType> getColumnTypes() {
    return List.of(super.getOutputType());
  }

  /**
   * AggregationUtil checks the column count against 1 before index 0 is read; the column is only
   * wrapped, not recomputed.
   */
  @Override
  public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
    AggregationUtil.ensureResultingColumnCount(columns, 1);
    return new SingleValueDirectQueryReader(columns.get(0));
  }

  /** Reader delegating to the underlying values. */
  private static class SingleValueDirectQueryReader implements IArrayReader {

    private final IArrayReader underlyingValues;

    private SingleValueDirectQueryReader(IArrayReader underlyingValues) {
      super();
      this.underlyingValues = underlyingValues;
    }

    @Override
    public boolean isNull(int position) {
      return this.underlyingValues.isNull(position);
    }

    @Override
    public Object read(int position) {
      return this.underlyingValues.read(position);
    }

    @Override
    public boolean readBoolean(int position) {
      return this.underlyingValues.readBoolean(position);
    }

    @Override
    public int readInt(int position) {
      return this.underlyingValues.readInt(position);
    }

    @Override
    public long readLong(int position) {
      return this.underlyingValues.readLong(position);
    }

    @Override
    public double readDouble(int position) {
      return this.underlyingValues.readDouble(position);
    }

    @Override
    public float readFloat(int position) {
      return this.underlyingValues.readFloat(position);
    }

    @Override
    public IVector readVector(int position) {
      return this.underlyingValues.readVector(position);
    }
  }

  /**
   * Emits IF(COUNT(DISTINCT(f)) = 1, ANY_VALUE(f), NULL), with f appended through
   * appendFieldWithCoalesceIfNecessary. For a group holding 5, 5, 5 the distinct count is 1 and
   * the result is 5; for 5, 7 the count is 2 and the result is NULL. Both lists need at least one
   * element, and further fields are ignored.
   */
  public static class BigQueryValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("IF", "(", "COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "= 1", ",", "ANY_VALUE", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ",", "NULL", ")");
    }
  }

  /**
   * Same shape as BigQueryValueOperator, with multiIf as the conditional and any as the picker.
   */
  public static class ClickhouseValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("multiIf", "(", "COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "= 1", ",", "any", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ",", "NULL", ")");
    }
  }

  /**
   * Same shape, using IFF as the conditional and any_value as the picker.
   */
  public static class DatabricksValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("IFF", "(", "COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "= 1", ",", "any_value", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ",", "NULL", ")");
    }
  }

  /**
   * Uses CASE COUNT(DISTINCT(f)) WHEN 1 THEN ANY_VALUE(f) ELSE NULL END, so NULL comes from the
   * ELSE branch rather than a third function argument.
   */
  public static class RedshiftValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("CASE COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "WHEN 1 THEN ", "ANY_VALUE", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", " ELSE NULL END");
    }
  }

  /**
   * Same shape, using IFF and ANY_VALUE.
   */
  public static class SnowflakeValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("IFF", "(", "COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "= 1", ",", "ANY_VALUE", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ",", "NULL", ")");
    }
  }

  /**
   * Uses IIF and picks with MIN instead of an any-value function; when the distinct count is 1
   * every non-null value in the group is equal, so MIN returns that value.
   */
  public static class TransactSqlValueOperator implements ISqlOperator {
    @Override
    public void appendSqlOperation(
        List<? extends ISqlField> fields, List<SqlQueryTableField> tableFields, ISqlAppender out) {
      out.appendSql("IIF", "(", "COUNT", "(", "DISTINCT", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ")", "= 1", ",", "MIN", "(");
      ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), out);
      out.appendSql(")", ",", "NULL", ")");
    }
  }
}
