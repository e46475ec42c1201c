/*
 * Produces a SUM of the product of several columns, such as SUM(a * b * c), through a shared
 * operator built from the prefix "SUM(", the suffix ")" and the " * " joiner. The parent class
 * calls getSumProductOperator and getAggregatedType to build the SQL element and to decode the
 * result. Factorization uses two more steps: getScalingAggregation defines a pre-aggregation over
 * the aggregable factor fields under the stored plugin key, and getReAggregationElements
 * multiplies and sums those already aggregated columns, quoting each column identifier.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.MultiFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Aggregation used to implement scalar aggregations which uses a combination like <code>SUM(f_i * g_(jk)
 * ...)</code> where <code>f_i</code> and <code>g_jk</code> are scalar fields.
 *
 */
public class SumProductSqlAggregation extends ASumProductSqlAggregation implements ISqlFactorizableAggregation {

	private static final String PREFIX = "SUM(";
	public static final ISqlOperator SUM_PRODUCT_OPERATOR =
			new MultiFieldSqlOperator(
					PREFIX,
					")",
					JOIN_FIELD_CHARACTER
			);

	/**
	 * Builds the SQL text directly from column identifiers quoted by the generator. For fields p
	 * and q it yields SUM(p * q), each name in the generator's quoting.
	 */
	public static final ConstantSqlExpressionProvider SUM_PRODUCT_RE_AGGREGATION =
			(fields, sqlGenerator) -> fields.stream()
			.map(ISqlField::getColumn)
			.map(SanitizedColumnIdentifier::getIdentifier)
			.map(sqlGenerator::quoteIdentifier)
			.collect(Collectors.joining(JOIN_FIELD_CHARACTER, PREFIX, ")"));

	private final String functionPluginKey;

	private final List<ISingleColumnFieldDescription> columns;
	
	public SumProductSqlAggregation(
			String functionPluginKey,
			List<ISingleColumnFieldDescription> columns,
			IFieldType outputType
	) {
		super(outputType);
		this.functionPluginKey = functionPluginKey;
		this.columns = columns;
	}

	@Override
	protected ISqlOperator getSumProductOperator() {
		return SUM_PRODUCT_OPERATOR;
	}
	
	@Override
	protected IFieldType getAggregatedType() {
		// If any column is an array, the whole product is an array. For example, [scalar, array]
		// gives DOUBLE_ARRAY, while columns that are all scalar give NULLABLE_DOUBLE.
		if (this.columns.stream().anyMatch(c -> c.getType().isArray())) {
			return StandardTypes.DOUBLE_ARRAY;
		}
		return StandardTypes.NULLABLE_DOUBLE;
	}

	@Override
	public List<IAggregatedElement> getScalingAggregation(
			IAggregatedElement agg,
			List<FieldPath> commonFactorFields,
			List<FieldPath> aggregableFactorFields
	) {
		// commonFactorFields is not read; only the aggregable fields feed the new aggregation. Its
		// name appends "_factor", so "pnl" becomes "pnl_factor", and it is typed with the output
		// data type.
		return List.of(
				AggregationUtil.createAggregation(
						agg.getName() + "_factor",
						aggregableFactorFields,
						this.outputType.getDataType(),
						this.functionPluginKey));
	}

	@Override
	public List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg,
			List<? extends ISqlField> sqlFields
	) {
		// Typed with outputType rather than getAggregatedType, because the input is already
		// aggregated columns.
		return List.of(new SqlAggregationElement(
				this.outputType,
				sqlFields,
				SUM_PRODUCT_RE_AGGREGATION)
		);
	}

	@Override
	public String toString() {
		return "SumProductSqlAggregation(super=" + super.toString() + ", functionPluginKey=" + this.functionPluginKey
				+ ", columns=" + this.columns + ")";
	}
	
}
