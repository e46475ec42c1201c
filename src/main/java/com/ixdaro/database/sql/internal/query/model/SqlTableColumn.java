package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.type.IFieldType;

import lombok.Value;

/**
 * A column of an external table, with the type that its field has in the schema.
 */
@Value
public class SqlTableColumn {

	/** The table holding the column. */
	ISqlDataTable table;
	/** The column of the external table. */
	IExternalColumn externalColumn;
	/** The type of the field read from the column. */
	IFieldType localType;
}
