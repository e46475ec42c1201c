package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Collections;
import java.util.List;

/**
 * SQL-based implementation of the {@code COUNT} aggregation.
 * 
 */
public class CountSqlAggregation implements ISqlFactorizableAggregation {

	/** The SQL statement used to compute the count */
	public static final String COUNT_SQL = "COUNT(*)";

	/** SQL expression of the {@code COUNT(*)} aggregation */
	private static final ConstantSqlExpressionProvider COUNT_SQL_PROVIDER =
			(fields, sqlGenerator) -> COUNT_SQL;

	/** Element that must be aggregated to calculate a {@code COUNT(*)} */
	public static final SqlAggregationElement COUNT_EXPRESSION = new SqlAggregationElement(
			StandardTypes.NULLABLE_LONG,
			Collections.emptyList(),
			COUNT_SQL_PROVIDER
	);
	
	/** Re-aggregation of already computed counts, as their sum */
	private static final ISqlExpressionProvider SUM_REAGG_EXPRESSION_PROVIDER =
			(fields, appender) -> appender.appendSql(
					"SUM(" + appender.getSqlGenerator().toSql(fields.get(0)) + ")"
			);
	
	/** Instance of this aggregation */
	public static final CountSqlAggregation INSTANCE = new CountSqlAggregation();
	
	/**
	 * Private constructor: only INSTANCE exists.
	 */
	private CountSqlAggregation() { }

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// COUNT(*) needs no column, so sqlFields is ignored.
		return List.of(COUNT_EXPRESSION);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return columns.get(0);
	}

	@Override
	public IFieldType getOutputType() {
		return StandardTypes.NULLABLE_LONG;
	}

	@Override
	public List<IAggregatedElement> getScalingAggregation(
			IAggregatedElement agg,
			List<FieldPath> commonFactorFields,
			List<FieldPath> aggregableFactorFields
	) {
		// A count has no common factors. The only aggregable factor allowed is the "contributors"
		// pseudo-field; anything else throws IllegalArgumentException.
		if (!commonFactorFields.isEmpty()) {
			throw new IllegalArgumentException(
					"Unexpected common factors in Count factorization: " + commonFactorFields
			);
		}
		if (!containsOnlyCountPseudoField(aggregableFactorFields)) {
			throw new IllegalArgumentException(
					"Unexpected aggregable factors in Count factorization: " + aggregableFactorFields
			);
		}
		// The scaling part of a count is itself a plain count.
		return List.of(AggregationUtil.count());
	}

	@Override
	public List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg,
			List<? extends ISqlField> sqlFields
	) {
		// Partial counts are re-aggregated by summing them, not by counting them again. For
		// example, partials 3 and 5 give SUM = 8, whereas COUNT would give 2. Only the first field
		// is read.
		return List.of(new SqlAggregationElement(
				StandardTypes.NULLABLE_LONG,
				sqlFields,
				SUM_REAGG_EXPRESSION_PROVIDER
		));
	}

	/**
	 * @param expressionProvider An {@link ISqlExpressionProvider}
	 * @return {@code true} if the expression corresponds to the SQL translation of a {@code COUNT(*)}, {@code false} otherwise
	 */
	public static boolean isCount(ISqlExpressionProvider expressionProvider) {
		// The providers are lambdas, so equals is identity. Only these two exact instances match;
		// an identical lambda created elsewhere does not.
		return COUNT_SQL_PROVIDER.equals(expressionProvider) || SUM_REAGG_EXPRESSION_PROVIDER.equals(expressionProvider);
	}

	/** Returns {@code true} if the given list of field path contains exactly one element, equal to {@link FieldPath#of(String)} with argument {@code "contributors"}. */
	private static boolean containsOnlyCountPseudoField(final List<FieldPath> fields) {
		// Requires exactly one entry, so duplicates or extra fields fail.
		return fields.size() == 1 && fields.contains(FieldPath.of("contributors"));
	}

	@Override
	public String toString() {
		return "CountSqlAggregation()";
	}
	
}
