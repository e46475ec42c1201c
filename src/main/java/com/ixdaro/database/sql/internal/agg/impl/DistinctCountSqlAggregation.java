/*
 * Collects the distinct values of one column in SQL with an ARRAY_AGG(DISTINCT ...) expression and
 * exposes each result row in Java as a DistinctCountFunction.History seeded with those values. The
 * SQL element is typed as an array of the column's type, because the query returns value lists
 * rather than counts. The decorated array works lazily: each read builds a new set and history for
 * that position, and null checks go straight to the SQL column.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.AReadOnlyDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.chunk.IArrayReader;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQL-based implementation of {@link DistinctCountFunction}.
 *
 */
public class DistinctCountSqlAggregation extends ASqlAggregation {

	/**
	 * Prefix and suffix placed around the single field, so a field x becomes an ARRAY_AGG(DISTINCT
	 * x) expression.
	 */
	public static final ISqlOperator DISTINCT_COUNT_SQL_FUNCTION =
			new SimpleSingleFieldSqlOperator(
					"ARRAY_AGG(DISTINCT ",
					")"
			);

	private final ISingleColumnFieldDescription column;

	public DistinctCountSqlAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		super(outputType);
		this.column = column;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		final IFieldType resultType = this.getResultType();
		return List.of(
				new SqlAggregationElement(
						resultType,
						sqlFields,
						DISTINCT_COUNT_SQL_FUNCTION.toSqlExpressionProvider(sqlFields)
				)
		);
	}

	private IFieldType getResultType() {
		// The element type of the array is the column's own type.
		return FieldType.toArray(this.column.getType());
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		// The SQL column holds arrays of values; the decorator turns each row into a history
		// object instead of a plain number.
		return new DistinctCountDecoratedArray(columns.get(0));
	}

	@Override
	public String toString() {
		return "DistinctCountSqlAggregation(super=" + super.toString() + ", column=" + this.column + ")";
	}

	/**
	 * {@link IDecoratedArray} exposing the SQL values as {@link IHistory} objects.
	 * <p>
	 * Each entry contains the set of values for the key defined by the coordinates.
	 *
	 */
	public static final class DistinctCountDecoratedArray extends AReadOnlyDecoratedArray<Object> {
		/** The underlying array to decorate */
		private final IArrayReader underlying;

		/**
		 * Constructor.
		 *
		 * @param underlying The underlying array to decorate
		 */
		public DistinctCountDecoratedArray(IArrayReader underlying) {
			this.underlying = underlying;
		}

		@Override
		public IHistory getDecoratedValue(int position) {
			// The vector at this position holds the distinct values SQL gathered for that group.
			final Object[] data = underlying.readVector(position).toArray();
			// A set is needed to seed the history; since SQL already applied DISTINCT, an array
			// [a, b] becomes the set {a, b} with the same size.
			final Set<Object> initialValues = new HashSet<>();
			Collections.addAll(initialValues, data);
			return new DistinctCountFunction.History(initialValues);
		}

		@Override
		public boolean isNull(int position) {
			// Answered from the SQL column, so no set is built for null rows.
			return underlying.isNull(position);
		}

	}
}
