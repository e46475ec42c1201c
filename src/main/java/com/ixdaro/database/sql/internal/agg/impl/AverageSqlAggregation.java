/*
 * Computes AVG by asking SQL for a SUM and a COUNT of one column, then dividing in Java.
 * getSqlAggregationElements emits the sum first and the count second. transformResultingColumn
 * relies on that order: column 0 is the sum, column 1 the count. It passes both to
 * AAverageDecoratedArray together with the data type of the sum, which is the column type made
 * nullable.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.history.AAverageDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * SQL implementation of the {@code AVG} aggregation.
 * <p>
 * At the SQL level, it needs to be decomposed to {@code SUM} to compute the total and {@code COUNT} 
 * to compute the number of elements.
 * 
 */
public class AverageSqlAggregation extends ASqlAggregation {
	
	private final ISingleColumnFieldDescription column;

	public AverageSqlAggregation(
			ISingleColumnFieldDescription column,
			IFieldType outputType
	) {
		super(outputType);
		this.column = column;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		// Order is part of the contract with transformResultingColumn: sum first, count second.
		return List.of(
				new SqlAggregationElement(
						getSumType(),
						sqlFields,
						SqlSumAggregationFunction.SUM_SQL_FUNCTION.toSqlExpressionProvider(sqlFields)
				),
				new SqlAggregationElement(
						StandardTypes.NULLABLE_LONG,
						sqlFields,
						AVarianceSqlAggregation.COUNT_FUNCTION.toSqlExpressionProvider(sqlFields)
				)
		);
	}

	/**
	 * Nullable because SQL SUM returns NULL when a group has no non-null values. The same type is
	 * used for the SQL element and the Java data type, so the two stay aligned.
	 */
	private IFieldType getSumType() {
		return FieldType.setNullable(this.column.getType());
	}
	
	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 2);
		
		// The sum's data type, not the output type, tells the decorator how to read column 0.
		final int dataType = getSumType().getDataType();
		return AAverageDecoratedArray.getAverageDecoratedArray(
				columns.get(0),
				columns.get(1),
				dataType);
	}

	@Override
	public String toString() {
		return "AverageSqlAggregation(super=" + super.toString() + ", column=" + this.column + ")";
	}

}
