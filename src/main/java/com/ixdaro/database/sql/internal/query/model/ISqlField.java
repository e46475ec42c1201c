package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

/**
 * A column read by a SQL query, qualified by the alias of the table or sub query holding it.
 */
public interface ISqlField {

	/**
	 * @return the alias of the table or sub query holding the column
	 */
	SanitizedTableIdentifier getTableAlias();

	/**
	 * @return the name of the column
	 */
	SanitizedColumnIdentifier getColumn();

	/**
	 * Gives the field under which a query wrapping the query that selects this field reads it.
	 *
	 * @param wrappedQueryAlias the alias of the wrapped query
	 * @param selectionAlias the alias under which the wrapped query selects this field
	 * @return the field as seen from the wrapping query
	 */
	default ISqlField deriveWrappingQueryField(
			final SanitizedTableIdentifier wrappedQueryAlias,
			final SanitizedColumnIdentifier selectionAlias) {
		return new SqlQueryField(wrappedQueryAlias, selectionAlias);
	}
}
