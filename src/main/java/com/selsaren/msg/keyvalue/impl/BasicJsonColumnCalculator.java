package com.selsaren.msg.keyvalue.impl;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A basic {@link IColumnCalculator} which implements object-mapping to 
 * Integer|Int|long|Double|Boolean|String
 * 
 * 
 * @param <T> the class of the column
 */
public class BasicJsonColumnCalculator<T> extends AJsonColumnCalculator<T> {

	/**
	 * 
	 * @param columnName  the name of the column
	 * @param path the path of within the JSON object, following RFC6901 (i.e the key is this path to a value within the object hierarchy).
	 * @param clazz the class of the column
	 */
	public BasicJsonColumnCalculator(String columnName, String path, Class<T> clazz) {
		super(columnName, path, clazz);
	}

	/**
	 * Primitive and wrapper classes give the same boxed result. Jackson's asX conversions are
	 * lenient, so a missing or non-convertible node yields a default value instead of an error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected T doCompute(JsonNode node) {
		
		if (clazz.equals(String.class)){
			return (T) node.asText();
		}
		
		if (clazz.equals(int.class)
				||clazz.equals(Integer.class)) {
			return (T) Integer.valueOf(node.asInt());
		}
		
		if (clazz.equals(boolean.class)
				|| clazz.equals(Boolean.class)) {
			return (T) Boolean.valueOf(node.asBoolean());
		}
		
		if (clazz.equals(double.class)
				|| clazz.equals(Double.class)) {
			return (T) Double.valueOf(node.asDouble());
		}
		
		if (clazz.equals(long.class)
				|| clazz.equals(Long.class)) {
			return (T) Long.valueOf(node.asLong());
		}
		
		// Any other class, such as float or BigDecimal, fails when a value is computed, not when
		// the calculator is built.
		throw new UnsupportedOperationException("Type not supported:"+clazz.getName());
	}

}
