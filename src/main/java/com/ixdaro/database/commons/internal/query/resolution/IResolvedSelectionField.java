package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;

/** A field selected by a query, resolved against the schema of the database. */
public interface IResolvedSelectionField {

	/**
	 * Returns the name of the field in the result.
	 *
	 * @return the alias
	 */
	String getFieldAlias();

	/**
	 * Returns the type of the field.
	 *
	 * @return the field type
	 */
	IFieldType getType();

	/**
	 * Returns the dictionary of the values of the field.
	 *
	 * @return the dictionary
	 */
	IWritableDictionary<Object> getDictionary();
}
