/*
 * Wraps one boolean as a statistic attribute. getValue boxes it to a Boolean, and equals, hashCode
 * and toString all work on that value, so two instances holding the same flag are equal and hash
 * alike.
 */
package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;

/**
 * A statistic attribute holding a {@code boolean}.
 */
public class BooleanStatisticAttribute implements IStatisticAttribute {

	private static final long serialVersionUID = 1L;

	/** The held value. */
	protected final boolean value;

	/**
	 * Constructor.
	 *
	 * @param value the held value
	 */
	public BooleanStatisticAttribute(final boolean value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only another BooleanStatisticAttribute can be equal, so true here never equals an
		// attribute of another type.
		return obj instanceof BooleanStatisticAttribute && java.util.Objects.equals(getValue(), ((BooleanStatisticAttribute) obj).getValue());
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(getValue());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
