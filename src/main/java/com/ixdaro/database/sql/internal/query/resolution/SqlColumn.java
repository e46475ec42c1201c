package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.type.IFieldType;

import lombok.Value;

/**
 * A column selected by a resolved SQL query, with the type of its values.
 */
@Value
public class SqlColumn {

	/** The reference of the column. */
	SqlColumnReference reference;
	/** The type of the values of the column. */
	IFieldType type;
}
