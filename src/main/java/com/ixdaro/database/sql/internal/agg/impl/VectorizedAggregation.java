package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;
import java.util.stream.Collectors;

import lombok.ToString;

/**
 * SQL aggregation for vector field. Every column is aggregated in SQL depending on the column
 * aggregation function and then the resulting columns are combined to create a single vector field.
 */
@ToString(callSuper = true)
public class VectorizedAggregation extends ASqlAggregation {

	/** Vector field description. */
	private final IMultiColumnVectorFieldDescription column;

	/** SQL operator for the vector element aggregation. */
	private final ISqlOperator sqlOperator;

	/** The associated vector field inner type. */
	private final IFieldType innerType;

	/**
	 * Constructor.
	 *
	 * @param column vector field to aggregate
	 * @param sqlOperator operator for vector elements aggregation
	 * @param vectorType vector field type
	 */
	public VectorizedAggregation(
			IMultiColumnVectorFieldDescription column,
			ISqlOperator sqlOperator,
			IFieldType vectorType) {
		super(vectorType);
		this.column = column;
		this.sqlOperator = sqlOperator;
		// Element type of the vector. Each per-column SQL element is typed with it.
		this.innerType = FieldType.resolveArrayInnerType(column.getType());
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(
			List<SqlQueryTableField> sqlFields) {
		// There must be one SQL field per external column of the vector; a mismatch fails before
		// any element is built.
		AggregationUtil.ensureInputColumnCount(sqlFields, this.column.getExternalColumns().size());
		// Each column is aggregated on its own with the same operator, one element per column, in
		// input order. For example, a vector stored in 3 columns gives 3 elements, and 3 result
		// columns come back.
		return sqlFields.stream()
				.map(
						sqlColumn ->
								new SqlAggregationElement(
										this.innerType,
										List.of(sqlColumn),
										this.sqlOperator.toSqlExpressionProvider(List.of(sqlColumn))))
				.collect(Collectors.toUnmodifiableList());
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// The count must again equal the number of external columns. The reader rebuilds one
		// vector from the columns in their given order, so that order must match the elements
		// above.
		AggregationUtil.ensureResultingColumnCount(columns, this.column.getExternalColumns().size());
		return SqlAggregationUtil.createMultiColumnVectorReader(columns, this.column.getType());
	}
}
