package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;

import java.util.function.Function;

/**
 * Gives, for a field selected by a query reading unnested vector rows, the expression that
 * aggregates the elements back into a vector.
 *
 * <p>The expression reads two fields: the element, then the index of the element in the vector.
 */
@FunctionalInterface
public interface ArrayAggExpressionProviderFactory
		extends Function<ISqlSelectField, ConstantSqlExpressionProvider> {
}
