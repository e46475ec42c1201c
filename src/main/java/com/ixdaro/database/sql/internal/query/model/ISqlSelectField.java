package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import javax.annotation.Nullable;

/**
 * An expression of the {@code SELECT} clause of a SQL query.
 */
public interface ISqlSelectField {

	/**
	 * @return the reference identifying the column of this expression in the result
	 */
	SqlColumnReference getReference();

	/**
	 * @return the alias under which the expression is selected, or null
	 */
	@Nullable
	SanitizedColumnIdentifier getAlias();

	/**
	 * Calls the method of the visitor that matches the kind of this field.
	 *
	 * @param visitor the visitor
	 * @return the result of the visitor
	 */
	<R> R accept(ISqlSelectFieldVisitor<R> visitor);
}
