package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Variance aggregation, computed by the database as three partial results: the number of the
 * values that are not null, the sum of the values and the sum of their squared deviations (M2).
 * They are combined into the aggregated value, and can be merged with other partial results.
 */
public abstract class AVarianceSqlAggregation extends ASqlAggregation {

	/** The types of the partial results: count, sum, M2. */
	private static final List<IFieldType> PARTIAL_TYPES =
			List.of(StandardTypes.NULLABLE_LONG, StandardTypes.NULLABLE_DOUBLE, StandardTypes.NULLABLE_DOUBLE);

	/** Writes the number of the values that are not null, the only ones that the variance and the average read. */
	protected static final ISqlOperator COUNT_FUNCTION = SimpleSingleFieldSqlOperator.operatorWithBrackets("COUNT");

	/** Writes the sum of the values. */
	private final ISqlOperator sumFunction;
	/** Writes the sum of the squared deviations. */
	private final ISqlOperator m2Function;

	/**
	 * Constructor.
	 *
	 * @param sumFunction writes the sum of the values
	 * @param m2Function writes the sum of the squared deviations
	 * @param outputType the type of the aggregated values
	 */
	protected AVarianceSqlAggregation(
			final ISqlOperator sumFunction,
			final ISqlOperator m2Function,
			final IFieldType outputType) {
		super(outputType);
		this.sumFunction = sumFunction;
		this.m2Function = m2Function;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		// The order of the elements is the order of PARTIAL_TYPES.
		return List.of(
				new SqlAggregationElement(
						PARTIAL_TYPES.get(0), sqlFields, COUNT_FUNCTION.toSqlExpressionProvider(sqlFields)),
				new SqlAggregationElement(
						PARTIAL_TYPES.get(1), sqlFields, this.sumFunction.toSqlExpressionProvider(sqlFields)),
				new SqlAggregationElement(
						PARTIAL_TYPES.get(2), sqlFields, this.m2Function.toSqlExpressionProvider(sqlFields)));
	}

	@Override
	public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, PARTIAL_TYPES.size());
		return AggregationUdafUtil.createUdafReader(columns, PARTIAL_TYPES);
	}
}
