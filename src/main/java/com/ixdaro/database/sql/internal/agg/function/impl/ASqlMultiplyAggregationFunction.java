package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Aggregation function that uses the multiplication operator to do its aggregation.
 */
public abstract class ASqlMultiplyAggregationFunction
		extends
			ASingleInputSqlAggregationFunction {

	public static final String PLUGIN_KEY = "MULTIPLY";

	/**
	 * Creates the multiply {@link ISqlOperator} using the given log function.
	 *
	 * @param logFct
	 *            the log function to use
	 * @return The corresponding {@link ISqlOperator}
	 */
	public static ISqlOperator generateMultiplySqlFunction(final String logFct) {
		// The name is inserted verbatim around ABS(...) and the sum is undone with EXP, so it must
		// name the natural logarithm.
		return new MultiplySqlOperator(logFct);
	}

	protected abstract ISqlOperator getSqlOperator();

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getSingleColumnAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		// Array-typed single columns are rejected, because the generated expression only handles
		// scalars.
		if (column.getType().isArray()) {
			throw unsupportedSourceType(column.getType().getDataType());
		}
		return new SingleInputSingleSqlColumnAggregation(column, getSqlOperator(), outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnsVectorizedAggregation(
			final IMultiColumnVectorFieldDescription column,
			final IFieldType outputType) {
		// Multi-column vectors are never supported by this function.
		throw unsupportedSourceType(column.getType().getDataType());
	}

	/**
	 * {@link ISqlOperator} corresponding to the SQL code used to multiply all the values of a field.
	 * We compute the magnitude and sign separately.
	 * The sign is computed from the number of negative and 0 values (the result is 0 if there is
	 * any value equal to 0, -1 if there is an odd number of negative values, 1 otherwise).
	 * The magnitude is computed by summing the log of the absolute value after we nullify the 0
	 * values.
	 *
	 */
	private static class MultiplySqlOperator implements ISqlOperator {

		private final String logFunction;

		private MultiplySqlOperator(final String logFunction) {
			this.logFunction = logFunction;
		}

		@Override
		public void appendSqlOperation(
				final List<? extends ISqlField> sqlFields,
				final List<SqlQueryTableField> tableField,
				final ISqlAppender appender) {

			// Example with 2, -3, 4: there is no zero, and one negative gives a sum of -1, so the
			// sign is -1. The magnitude is EXP(LN 2 + LN 3 + LN 4) = 24, so the result is -24. Any
			// 0 among the values gives 0.
			appender.appendSql("CASE WHEN SUM (CASE WHEN ");

			// Count number of 0
			ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), tableField.get(0),
					appender);
			// A CASE without ELSE yields NULL for non-matching rows. With no zeros the SUM is
			// NULL, "> 0" is not true, and the sign test runs next.
			appender.appendSql(" = 0 THEN 1 END) > 0 THEN 0 ELSE CASE WHEN SUM (CASE WHEN ");
			// Each negative counts as -1, so the remainder is -1 for an odd count and 0 for an
			// even one, given that the remainder keeps the dividend's sign.
			ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), tableField.get(0),
					appender);
			// Count number of negative
			appender.appendSql(" < 0 THEN -1 END) % 2 < 0 THEN -1 ELSE 1 ");
			// Nullify values that are 0
			appender.appendSql("END * EXP(SUM(", logFunction, "(ABS(NULLIF(");
			// NULLIF turns zeros into NULL, which SUM skips, so the log of 0 is never taken. The
			// result goes through LOG and EXP, so it is floating-point, not exact.
			ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(0), tableField.get(0),
					appender);
			appender.appendSql(", 0))))) END");
		}
	}
}
