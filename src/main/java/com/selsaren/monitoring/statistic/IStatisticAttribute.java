package com.selsaren.monitoring.statistic;

import java.io.Serializable;

/**
 * A typed attribute attached to a statistic.
 */
public interface IStatisticAttribute extends Serializable {

	/**
	 * Returns the value of this attribute.
	 *
	 * @return the value, boxed
	 */
	Object getValue();

	/**
	 * Returns the value of this attribute as an int.
	 *
	 * @return the value
	 * @throws IllegalStateException if the value is not an integer number
	 */
	default int asInt() {
		final Object value = getValue();
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return Math.toIntExact(((Number) value).longValue());
		}
		throw new IllegalStateException("The attribute " + value + " is not an integer");
	}

}
