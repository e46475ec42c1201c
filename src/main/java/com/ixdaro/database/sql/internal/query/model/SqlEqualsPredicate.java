package com.ixdaro.database.sql.internal.query.model;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * An equality between two fields, as found in a join condition.
 */
@Value
@AllArgsConstructor
public class SqlEqualsPredicate {

	/** The field of the source side. */
	ISqlField sourceField;
	/** The field of the target side. */
	ISqlField targetField;
	/** Whether two null values must be taken as equal, whatever the types of the fields. */
	boolean forceNullCheck;

	/**
	 * Equality that handles null values according to the types of the fields.
	 *
	 * @param sourceField the field of the source side
	 * @param targetField the field of the target side
	 */
	public SqlEqualsPredicate(final ISqlField sourceField, final ISqlField targetField) {
		this(sourceField, targetField, false);
	}
}
