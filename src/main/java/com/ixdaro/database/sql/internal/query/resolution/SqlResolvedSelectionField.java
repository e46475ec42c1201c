package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A field selected by a query, with the columns of the SQL query that hold its values.
 */
@Value
public class SqlResolvedSelectionField implements IResolvedSelectionField {

	/** The name of the field in the result. */
	String fieldAlias;
	/** The type of the field. */
	IFieldType type;
	/** The dictionary of the field, or null if it is not dictionarized. */
	@Nullable
	IWritableDictionary<Object> dictionary;
	/** The columns holding the values of the field, several for a vector read from several columns. */
	List<SqlColumnReference> references;
	/** The reader creator given by the user for the field, or null. */
	@Nullable
	IResponseReaderCreator<?> customReaderCreator;
}
