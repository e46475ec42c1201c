package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectFieldVisitor;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;

import java.util.List;
import java.util.function.Function;

/**
 * Turns a field selected by a sub query reading unnested vector rows into the field that the
 * wrapping query selects: the elements of a vector are aggregated back into a vector, and any other
 * value, which is the same on all the rows of a vector, is kept once.
 *
 * <p>The transformed field keeps the reference and the alias of the field of the sub query.
 */
public class ArrayAggSelectFieldTransformer implements Function<ISqlSelectField, ISqlSelectField> {

	/** The alias of the sub query. */
	private final SanitizedTableIdentifier subQueryAlias;
	/** Gives the expression aggregating the elements of a vector. */
	private final ArrayAggExpressionProviderFactory arrayAggProviderFactory;
	/** The expression keeping one of the values of a field that is not a vector. */
	private final ConstantSqlExpressionProvider singleValueProvider;

	/**
	 * Constructor.
	 *
	 * @param subQueryAlias the alias of the sub query
	 * @param arrayAggProviderFactory gives the expression aggregating the elements of a vector
	 * @param singleValueProvider the expression keeping one of the values of a field
	 */
	public ArrayAggSelectFieldTransformer(
			final SanitizedTableIdentifier subQueryAlias,
			final ArrayAggExpressionProviderFactory arrayAggProviderFactory,
			final ConstantSqlExpressionProvider singleValueProvider) {
		this.subQueryAlias = subQueryAlias;
		this.arrayAggProviderFactory = arrayAggProviderFactory;
		this.singleValueProvider = singleValueProvider;
	}

	@Override
	public ISqlSelectField apply(final ISqlSelectField subField) {
		final IFieldType type = getType(subField);
		final ISqlField wrappedField =
				ISqlSelectFieldVisitor.switchOnType(
						subField,
						s -> s.getField().deriveWrappingQueryField(this.subQueryAlias, s.getAlias()),
						a -> new SqlQueryField(this.subQueryAlias, a.getAlias()));
		return new SqlAggregatedField(
				subField.getReference(),
				type,
				List.of(wrappedField),
				type.isArray() ? this.arrayAggProviderFactory.apply(subField) : this.singleValueProvider,
				subField.getAlias());
	}

	private static IFieldType getType(final ISqlSelectField field) {
		return ISqlSelectFieldVisitor.switchOnType(
				field,
				s -> s.getField() instanceof SqlQueryTableField
						? ((SqlQueryTableField) s.getField()).getTableColumn().getLocalType()
						: FieldType.nullableAny(),
				SqlAggregatedField::getExpectedType);
	}
}
