package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A table of a database.
 */
public interface IDataTable {

	/**
	 * Returns the name of this table.
	 *
	 * @return the table name
	 */
	String getName();

	/**
	 * Returns the names of the key fields of this table, empty if it has no key.
	 *
	 * @return the key field names
	 */
	List<String> getKeyFieldNames();

	/**
	 * Returns the fields of this table, in their order.
	 *
	 * @return the fields
	 */
	List<? extends IDataTableField> getFields();

	/**
	 * Returns a field of this table.
	 *
	 * @param name the name of the field
	 * @return the field
	 * @throws NotFoundException if the table has no such field
	 */
	default IDataTableField getField(final String name) {
		return getFields().stream()
				.filter(f -> f.getName().equals(name))
				.findFirst()
				.orElseThrow(() -> new NotFoundException(
						"No field " + name + " in table " + getName() + ", fields are " + getFieldNames()));
	}

	/**
	 * Returns the names of the fields of this table, in their order.
	 *
	 * @return the field names
	 */
	default List<String> getFieldNames() {
		return getFields().stream().map(IDataTableField::getName).collect(Collectors.toList());
	}

	/**
	 * Tells whether this table has a field.
	 *
	 * @param name the name of the field
	 * @return true if the table has a field of that name
	 */
	default boolean hasField(final String name) {
		return getFields().stream().anyMatch(f -> f.getName().equals(name));
	}
}
