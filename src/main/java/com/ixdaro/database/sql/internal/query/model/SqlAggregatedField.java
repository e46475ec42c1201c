package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;
import com.ixdaro.type.IFieldType;

import java.util.List;

import lombok.Value;

/**
 * An expression, usually an aggregation, computed from some columns.
 */
@Value
public class SqlAggregatedField implements ISqlSelectField {

	/** The reference of the column in the result. */
	SqlColumnReference reference;
	/** The type of the value of the expression. */
	IFieldType expectedType;
	/** The columns read by the expression. */
	List<? extends ISqlField> fields;
	/** Writes the expression. */
	ISqlExpressionProvider expressionProvider;
	/** The alias of the column in the result. */
	SanitizedColumnIdentifier alias;

	@Override
	public <R> R accept(final ISqlSelectFieldVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
