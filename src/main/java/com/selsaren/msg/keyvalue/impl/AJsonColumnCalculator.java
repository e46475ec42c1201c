package com.selsaren.msg.keyvalue.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.KeyValueEntry;

/**
 *
 * @param <T> the class of the column
 */
public abstract class AJsonColumnCalculator<T> implements IColumnCalculator<KeyValueEntry<?>> {

	protected String columnName;
	protected final String path;
	protected Class<T> clazz;

	/**
	 *
	 * @param columnName the name of the column
	 * @param path the path of within the JSON object, following RFC6901 (i.e the key is this path to a value within the object hierarchy).
	 * @param clazz the class of the column
	 */
	protected AJsonColumnCalculator(String columnName, String path, Class<T> clazz) {
		this.columnName = columnName;
		this.path = path;
		this.clazz = clazz;
	}

	@Override
	public T compute(IColumnCalculationContext<KeyValueEntry<?>> context) {
		// The entry value must be a JsonNode, or this cast throws ClassCastException.
		JsonNode rootNode = (JsonNode) context.getContext().getValue();
		// The stored path has no leading slash; prefixing "/" turns "a/b" into the JSON Pointer
		// "/a/b". Jackson's at() gives a missing node, not null, when nothing matches, so
		// doCompute always receives a node.
		JsonNode node = rootNode.at( "/" + path );
		return doCompute(node);
	}

	/**
	 * Actually produces the result from the evaluated node.
	 * @param node the node to compute the result from
	 * @return the computed value
	 */
	protected abstract T doCompute(JsonNode node);

	@Override
	public String getColumnName() {
		return this.columnName;
	}

}
