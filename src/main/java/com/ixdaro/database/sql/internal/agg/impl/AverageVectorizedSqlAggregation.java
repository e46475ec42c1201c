package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.history.AAverageDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An {@link ISqlAggregation} performing a vectorized average on multi-column fields.
 * <p>
 * Here, we want to calculate the average of one column vector that has been transformed into multiple columns 
 * at the SQL level. In the end, the space that it will operate on is the combination of all the columns.
 * To compute it, we:
 * <ol>
 *     <li>sum each column and count the number of elements</li>
 *     <li>for each vector row, calculate the average using the above values</li>
 * </ol>
 * <p>
 * <code>m_avg([c1, c2, c3])</code> is the transformation of 
 * <code>[avg(c1), avg(c2), avg(c3)]</code> to <code>[sum(c1), sum(c2), sum(c3), count(*)]</code>. The results are
 * then combined in the Java engine to go from <code>[sum(c1), sum(c2), sum(c3), count(*)]</code> to 
 * <code>[sum(c1) / count, sum(c2) / count, sum(c3) / count]</code>.
 * 
 */
public class AverageVectorizedSqlAggregation extends ASqlAggregation {

	private final IMultiColumnVectorFieldDescription column;

	public AverageVectorizedSqlAggregation(IMultiColumnVectorFieldDescription column, IFieldType outputType) {
		super(outputType);
		this.column = column;
	}

	/**
	 * Return a list of {@link SqlAggregationElement}s to compute accurate numbers for the different parts of the vector
	 * being averaged.
	 * @param sqlFields The columns used in the aggregation.
	 * @return A list of {@link SqlAggregationElement}s.
	 */
	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// Expects one SQL field per external column of the vector.
		AggregationUtil.ensureInputColumnCount(sqlFields, this.column.getExternalColumns().size());

		final List<SqlAggregationElement> expressions = new ArrayList<>();
		// Adds one SUM per vector component, in field order, typed by entry i of getColumnTypes().
		// For 3 columns this gives [SUM(c1), SUM(c2), SUM(c3), COUNT(*)], which is 4 elements.
		for (int i = 0; i <  sqlFields.size(); i++) {
			final SqlQueryTableField sqlColumn = sqlFields.get(i);
			final IFieldType expectedType = this.getColumnTypes().get(i);
			expressions.add(
					new SqlAggregationElement(
							expectedType,
							List.of(sqlColumn),
							SqlSumAggregationFunction.getSumSqlProvider(sqlColumn)
					)
			);
		}
		// COUNT must stay last, because transformResultingColumn reads it at index vectorSize.
		expressions.add(CountSqlAggregation.COUNT_EXPRESSION);
		return expressions;
	}

	/**
	 * Returns vectorSize nullable doubles followed by one nullable long, e.g. [D, D, D, L] for 3
	 * columns. The loop above reads only the first vectorSize entries.
	 */
	private List<IFieldType> getColumnTypes() {
		final List<IFieldType> fieldTypes = IntStream.range(0, this.column.getExternalColumns().size())
				.mapToObj(i -> StandardTypes.NULLABLE_DOUBLE)
				.collect(Collectors.toList());
		fieldTypes.add(StandardTypes.NULLABLE_LONG);
		return Collections.unmodifiableList(fieldTypes);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		final int vectorSize = this.column.getExternalColumns().size();
		// Expects vectorSize sums plus one count, e.g. 3 + 1 = 4 columns.
		AggregationUtil.ensureResultingColumnCount(columns, vectorSize + 1);

		// The first vectorSize sum columns are joined into one double vector. Each of its
		// components is then divided by the shared count column.
		final IArrayReader vector = new DoubleVectorArrayReader(
				new DoubleArrayReader(columns.subList(0, vectorSize))
		);
		final int type = Types.TYPE_DOUBLE_ARRAY;
		return AAverageDecoratedArray.getAverageDecoratedArray(
				vector,
				columns.get(vectorSize),
				type
		);
	}

	@Override
	public String toString() {
		return "AverageVectorizedSqlAggregation(super=" + super.toString() + ", column=" + this.column + ")";
	}
}
