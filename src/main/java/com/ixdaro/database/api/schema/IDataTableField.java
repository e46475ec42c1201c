package com.ixdaro.database.api.schema;

import com.ixdaro.type.IFieldType;

/**
 * A field of a table of a database.
 */
public interface IDataTableField {

	/**
	 * Returns the name of the table holding this field.
	 *
	 * @return the table name
	 */
	String getTableName();

	/**
	 * Returns the name of this field.
	 *
	 * @return the field name
	 */
	String getName();

	/**
	 * Returns the type of the values of this field.
	 *
	 * @return the field type
	 */
	IFieldType getType();

	/**
	 * Tells whether the values of this field are dictionarized.
	 *
	 * @return true if they are dictionarized
	 */
	boolean isDictionarized();
}
