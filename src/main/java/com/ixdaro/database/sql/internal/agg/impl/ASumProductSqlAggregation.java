package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Common part for SQL aggregations that can be expressed as a sum of products.
 * <p>
 * E.g. {@link SumProductSqlAggregation}.
 * 
 */
public abstract class ASumProductSqlAggregation extends ASqlAggregation {

	/**
	 * Separator between the field expressions of a product, e.g. fields a and b give "SUM(a * b)".
	 * Subclasses use it both for the generated SQL and for the re-aggregation SQL.
	 */
	public static final String JOIN_FIELD_CHARACTER = " * ";
	
	protected ASumProductSqlAggregation(IFieldType outputType) {
		super(outputType);
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		return List.of(
				new SqlAggregationElement(
						getAggregatedType(),
						sqlFields,
						getSumProductOperator().toSqlExpressionProvider(sqlFields)
				)
		);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// One element is sent to SQL, so exactly one result column must come back. It is wrapped
		// as a UDAF reader of the aggregated type.
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return AggregationUdafUtil.createUdafReader(columns, List.of(getAggregatedType()));
	}
	
	/** @return The SQL function to use for this aggregation */
	protected abstract ISqlOperator getSumProductOperator();
	
	/** @return The type of the aggregated field */
	protected abstract IFieldType getAggregatedType();

}
