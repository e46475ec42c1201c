package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import lombok.Value;

/**
 * A column selected as it is.
 */
@Value
public class SqlSelectionField implements ISqlSelectField {

	/** The reference of the column in the result. */
	SqlColumnReference reference;
	/** The selected column. */
	ISqlField field;
	/** The alias of the column in the result. */
	SanitizedColumnIdentifier alias;

	@Override
	public <R> R accept(final ISqlSelectFieldVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
