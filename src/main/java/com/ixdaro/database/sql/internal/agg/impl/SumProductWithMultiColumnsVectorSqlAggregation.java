package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An {@link ISqlAggregation} performing a vectorized sum of products between
 * normal columns and vector columns <b>encoded with multiple columns</b>.
 * <p>
 * Here, we want to calculate the product of one column vector that has been
 * transformed into multiple columns, and other scalar columns.
 * In the end, the space that it will operate on is the space of all columns.
 * <p>
 * <code>
 * m_sum_product({A, X}, [B, C, D])
 * </code><br/>
 * is the transformation of <br/>
 * <code>
 * [
 * AX * B,
 * AX * C,
 * AX * D
 * ]
 * </code><br/>
 * where {A, X} is a product of scalar columns.
 * The results are then combined in the Java engine.<br/>
 *
 */
public class SumProductWithMultiColumnsVectorSqlAggregation extends ASqlAggregation {

	private final List<ISingleColumnFieldDescription> scalarColumns;
	private final IMultiColumnVectorFieldDescription vectorColumn;
	private final IFieldType innerType;

	/**
	 * Constructor.
	 *
	 * @param scalarColumns The scalar columns used in the product.
	 * @param vectorColumn The vector column used in the product.
	 * @param outputType The {@link IFieldType} of the output.
	 */
	public SumProductWithMultiColumnsVectorSqlAggregation(
			List<ISingleColumnFieldDescription> scalarColumns,
			IMultiColumnVectorFieldDescription vectorColumn,
			IFieldType outputType) {
		super(outputType);
		this.scalarColumns = scalarColumns;
		this.vectorColumn = vectorColumn;
		// Each SQL element yields one vector component, so elements are typed with the inner type
		// of the output array.
		this.innerType = FieldType.resolveArrayInnerType(outputType);
	}

	/**
	 * Return a list of {@link SqlAggregationElement}s to compute the sum of products for each part of
	 * the vector being calculated.
	 *
	 * @param sqlFields The columns used in the aggregation.
	 * @return A list of {@link SqlAggregationElement}s.
	 */
	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// Every scalar column and every vector component must be present, e.g. 2 scalars and 3
		// components give 5 fields.
		int expectedColumnsCount = this.scalarColumns.size() + this.vectorColumn.getExternalColumns().size();
		AggregationUtil.ensureInputColumnCount(sqlFields, expectedColumnsCount);

		// Fields are matched by external column rather than position, so the order of sqlFields
		// does not matter. A missing column throws.
		final List<SqlQueryTableField> scalarFields = this.scalarColumns.stream()
				.map(f -> f.getExternalColumn())
				.map(c -> getField(sqlFields, c))
				.collect(Collectors.toUnmodifiableList());
		final List<SqlQueryTableField> vectorFields = this.vectorColumn.getExternalColumns().stream()
				.map(c -> getField(sqlFields, c))
				.collect(Collectors.toUnmodifiableList());

		// Builds one element per vector component, in vector column order, as SUM(scalars *
		// component), e.g. SUM(a * x * c1). The result columns follow this same order.
		return vectorFields.stream()
				.map(f -> getSqlForVectorElement(scalarFields, f))
				.collect(Collectors.toUnmodifiableList());
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// One result column per component; they are reassembled into a single vector before UDAF
		// wrapping.
		AggregationUtil.ensureResultingColumnCount(columns, this.vectorColumn.getExternalColumns().size());
		IArrayReader multiColumn = SqlAggregationUtil.createMultiColumnVectorReader(columns, this.vectorColumn.getType());
		return AggregationUdafUtil.createUdafReader(List.of(multiColumn), List.of(outputType));
	}

	private SqlAggregationElement getSqlForVectorElement(
			List<SqlQueryTableField> scalarFields,
			SqlQueryTableField vectorColumn
	) {
		final List<SqlQueryTableField> allFields = new ArrayList<>(scalarFields);
		allFields.add(vectorColumn);
		// The element is nullable if any scalar column is nullable. Only the scalar fields are
		// checked.
		boolean anyNullableScalar = scalarFields.stream()
				.anyMatch(field -> field.getTableColumn().getExternalColumn().isNullable());

		return new SqlAggregationElement(
				anyNullableScalar
						? FieldType.setNullable(this.innerType)
						: this.innerType,
				allFields,
				SumProductSqlAggregation.SUM_PRODUCT_OPERATOR.toSqlExpressionProvider(allFields)
		);
	}

	private SqlQueryTableField getField(
			List<SqlQueryTableField> allFields,
			IExternalColumn column
	) {
		// The first match wins if several fields share an external column. If none matches,
		// IxdaRoRuntimeException is thrown.
		return allFields.stream()
				.filter(f -> f.getTableColumn().getExternalColumn().equals(column))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException("No SQL column corresponding to " + column));
	}

	@Override
	public String toString() {
		return "SumProductWithMultiColumnsVectorSqlAggregation(super=" + super.toString() + ", scalarColumns="
				+ this.scalarColumns + ", vectorColumn=" + this.vectorColumn + ", innerType=" + this.innerType + ")";
	}
}
