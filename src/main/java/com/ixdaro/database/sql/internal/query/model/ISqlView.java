package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import javax.annotation.Nullable;

/**
 * Something a SQL query reads rows from: a table or a sub query.
 */
public interface ISqlView {

	/**
	 * @return the alias under which the view is referenced, or null if it has none
	 */
	@Nullable
	SanitizedTableIdentifier getAlias();
}
