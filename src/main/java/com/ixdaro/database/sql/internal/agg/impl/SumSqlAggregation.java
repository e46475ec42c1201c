/*
 * Computes a SQL SUM over one column by handing SUM_SQL_FUNCTION to the single-column parent. It
 * also supports factorized queries. A scaling request with exactly one common factor and no
 * aggregable factor maps to a count, and any other request is rejected. Re-aggregation reuses the
 * sum-product re-aggregation expression over whatever SQL fields it receives.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/** SUM aggregation */
public class SumSqlAggregation extends SingleInputSingleSqlColumnAggregation
		implements ISqlFactorizableAggregation {

	public static final String SUM_SQL_KEYWORD = "SUM";

	/**
	 * Built once from the keyword and shared by every instance through the parent constructor.
	 */
	public static final ISqlOperator SUM_SQL_FUNCTION =
			SimpleSingleFieldSqlOperator.operatorWithBrackets(SUM_SQL_KEYWORD);

	public SumSqlAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		super(column, SUM_SQL_FUNCTION, outputType);
	}

	@Override
	public List<IAggregatedElement> getScalingAggregation(
			IAggregatedElement agg,
			List<FieldPath> commonFactorFields,
			List<FieldPath> aggregableFactorFields) {
		// Only one shape is accepted. Common factors [a] with no aggregable factors yield a count,
		// while [a, b], or any aggregable factor, throws.
		if (aggregableFactorFields.isEmpty() && commonFactorFields.size() == 1) {
			return List.of(AggregationUtil.count());
		} else {
			throw new IllegalArgumentException(
					"Sum must only have a single common factor and no aggregable factor. Common factors: "
							+ commonFactorFields
							+ ". Aggregable factors: "
							+ aggregableFactorFields);
		}
	}

	@Override
	public List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg, List<? extends ISqlField> sqlFields) {
		// The agg argument is ignored. One element typed by outputType covers all given SQL
		// fields.
		return List.of(
				new SqlAggregationElement(
						this.outputType,
						sqlFields,
						SumProductSqlAggregation.SUM_PRODUCT_RE_AGGREGATION));
	}
}
