package com.syvirel.biz.pivot.context.drillthrough.impl;

import java.util.Properties;

/**
 * A calculated column computed from a single underlying field.
 */
public abstract class ASimpleCalculatedDrillthroughColumn extends ACalculatedDrillthroughColumn {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the column
	 * @param underlyingFields the underlying field (the first one is used)
	 * @param properties the properties of the column
	 */
	protected ASimpleCalculatedDrillthroughColumn(String name, String underlyingFields, Properties properties) {
		super(name, underlyingFields, properties);
	}

	/**
	 * Evaluates the value of the first underlying field, {@code null} without field.
	 */
	@Override
	public Object evaluate(Object[] values) {
		return evaluate(values.length == 0 ? null : values[0]);
	}

	/**
	 * @param value the value of the underlying field
	 * @return the value of the column
	 */
	protected abstract Object evaluate(Object value);

}
