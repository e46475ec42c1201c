package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.ASumProductSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.type.IFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a sum product in SQL.
 * <p>
 * Such aggregation can use at most one vector field; all the other fields must be regular fields.
 */
public abstract class ASqlSumProductAggregationFunction extends ASqlAggregationFunction {

	private final String key;

	/**
	 * The key is fixed per instance and returned by key(), so the description is built from it.
	 */
	protected ASqlSumProductAggregationFunction(final String key) {
		this.key = key;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public ISqlAggregation createAggregation(
			final List<ISqlFieldDescription> fields,
			final IFieldType outputType) {
		final ExtractedFieldDescriptions extractedFieldDescriptions =
				new ExtractedFieldDescriptions(fields);

		// The constructor already ensures at most one vector across all kinds, so at most one
		// branch can match. The order only matters if that guarantee changes.
		if (extractedFieldDescriptions.hasMultiColumnVectorField()) {
			return getSumProductWithMultiColumnsVectorSqlAggregation(
					extractedFieldDescriptions.getSingleColumnFields(),
					extractedFieldDescriptions.getMultiColumnVectorField(),
					outputType);
		} else if (extractedFieldDescriptions.hasSingleColumnVectorField()) {
			// The native vector is passed apart from the scalar list, and that scalar list never
			// contains it.
			return getSumProductWithNativeVectorSqlAggregation(
					extractedFieldDescriptions.getSingleColumnFields(),
					extractedFieldDescriptions.getSingleColumnVectorField(),
					outputType);
		} else {
			// With no vector only scalars remain. An empty input list reaches this branch with an
			// empty list, because no count is checked here.
			return getSumProductWithoutVectorSqlAggregation(
					extractedFieldDescriptions.getSingleColumnFields(),
					outputType);
		}
	}

	/**
	 * Returns the scalar sum product aggregation.
	 *
	 * @param singleColumnFields
	 *            list of the scalar columns to multiply.
	 * @param outputType
	 *            the output type.
	 * @return the scalar sum product aggregation. The actual implementation will depend on the
	 *         underlying database.
	 */
	protected abstract ASumProductSqlAggregation getSumProductWithoutVectorSqlAggregation(
			List<ISingleColumnFieldDescription> singleColumnFields,
			IFieldType outputType);

	/**
	 * Returns the sum product using one single column vectorized field.
	 *
	 * @param singleColumnFields
	 *            list of the scalar columns to multiply.
	 * @param vectorField
	 *            the vector column.
	 * @param outputType
	 *            the output type.
	 * @return the sum product aggregation using a single column vector. The actual implementation
	 *         will depend on the underlying database.
	 */
	protected abstract ASumProductSqlAggregation getSumProductWithNativeVectorSqlAggregation(
			List<ISingleColumnFieldDescription> singleColumnFields,
			ISingleColumnFieldDescription vectorField,
			IFieldType outputType);

	/**
	 * Returns the sum product aggregation using a vector field defined as a multi-column vectorized
	 * field.
	 *
	 * @param singleColumnFields
	 *            list of the scalar columns to multiply.
	 * @param vectorField
	 *            the multi-column vector field.
	 * @param outputType
	 *            the output type.
	 * @return the sum product aggregation using a vector defined as several scalar column values.
	 *         The actual implementation will depend on the underlying database.
	 */
	protected abstract ISqlAggregation getSumProductWithMultiColumnsVectorSqlAggregation(
			List<ISingleColumnFieldDescription> singleColumnFields,
			IMultiColumnVectorFieldDescription vectorField,
			IFieldType outputType);

	/**
	 * Utility class to determine and store the fields present in the query.
	 */
	private static class ExtractedFieldDescriptions {

		/** Single column scalar fields */
		private final List<ISingleColumnFieldDescription> singleColumnFields;
		/** Single column vectorized column if any */
		private final ISingleColumnFieldDescription singleColumnVectorField;
		/** Multi column vectorized columns if any */
		private final IMultiColumnVectorFieldDescription multiColumnVectorField;

		/**
		 * Constructor.
		 *
		 * @param fields
		 *            the fields to aggregate.
		 */
		public ExtractedFieldDescriptions(final List<ISqlFieldDescription> fields) {
			final List<ISingleColumnFieldDescription> singleFields = new ArrayList<>();
			final List<ISingleColumnFieldDescription> singleColumnVectors = new ArrayList<>();
			final List<IMultiColumnVectorFieldDescription> multiColumnVectors = new ArrayList<>();
			// Each description is dispatched by kind. Single-column ones are split by array type,
			// multi-column vectors get their own list, and the third callback adds to the scalar
			// list.
			fields.forEach(field -> ISqlFieldDescriptionVisitor.switchOnType(field, f -> {
				if (f.getType().isArray()) {
					// Single-column vector field
					singleColumnVectors.add(f);
				} else {
					singleFields.add(f);
				}
				// The visitor needs a return value; forEach discards it.
				return true;
			}, multiColumnVectors::add, singleFields::add));
			// The copy is unmodifiable, and List.copyOf throws if an element is null.
			this.singleColumnFields = List.copyOf(singleFields);
			// If two single-column vectors are present, the constructor throws here, before the
			// combined count below.
			this.singleColumnVectorField = ensureAtMostOneVectorField(singleColumnVectors);
			this.multiColumnVectorField = ensureAtMostOneVectorField(multiColumnVectors);

			// The count adds vectors across kinds, so one single-column vector plus one
			// multi-column vector gives 2 and fails, even though each list alone passed. The array
			// filter also counts array-typed entries added by the third callback.
			final long numVectors = singleColumnFields.stream()
					.filter(f -> f.getType().isArray())
					.count()
					+ singleColumnVectors.size() + multiColumnVectors.size();

			if (numVectors > 1) {
				throw multiVectorException();
			}
		}

		/**
		 * @return {@code true} if {@link ExtractedFieldDescriptions#getSingleColumnVectorField()} is
		 *         not {@code null}.
		 */
		public boolean hasSingleColumnVectorField() {
			return singleColumnVectorField != null;
		}

		/**
		 * @return {@code true} if {@link ExtractedFieldDescriptions#getMultiColumnVectorField()} is
		 *         not {@code null}.
		 */
		public boolean hasMultiColumnVectorField() {
			return multiColumnVectorField != null;
		}

		/**
		 * Returns the only vector field of the list, {@code null} if the list is empty, and throws
		 * if there is more than one.
		 */
		private static <T> T ensureAtMostOneVectorField(final List<T> vectorFields) {
			// More than one element throws and exactly one is returned. An empty list gives null,
			// which the has* methods test.
			if (vectorFields.size() > 1) {
				throw multiVectorException();
			} else if (vectorFields.size() == 1) {
				return vectorFields.get(0);
			}
			return null;
		}

		private static IllegalArgumentException multiVectorException() {
			return new IllegalArgumentException(
					"Cannot do a sum product on more than one vector field.");
		}

		public List<ISingleColumnFieldDescription> getSingleColumnFields() {
			return singleColumnFields;
		}

		public ISingleColumnFieldDescription getSingleColumnVectorField() {
			return singleColumnVectorField;
		}

		public IMultiColumnVectorFieldDescription getMultiColumnVectorField() {
			return multiColumnVectorField;
		}
	}
}
