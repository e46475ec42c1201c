/*
 * Holds one double as the context value stored under IContextValueDiscreteRange, and bases
 * equality and hashing on that number alone, so two instances with the same double are
 * interchangeable as map keys.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueDiscreteRange;

/**
 * Default {@link IContextValueDiscreteRange}.
 */
public class DiscreteRangeContextValue extends AContextValue implements IContextValueDiscreteRange {

	private static final long serialVersionUID = 1L;

	/** The value. */
	protected final double value;

	/**
	 * @param value the value
	 */
	public DiscreteRangeContextValue(double value) {
		this.value = value;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IContextValueDiscreteRange.class;
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Double.compare rather than == makes NaN equal to NaN and keeps 0.0 apart from -0.0,
		// which agrees with Double.hashCode, so equal instances always hash alike.
		return obj instanceof DiscreteRangeContextValue
				&& Double.compare(value, ((DiscreteRangeContextValue) obj).value) == 0;
	}

	@Override
	public String toString() {
		return "DiscreteRangeContextValue [value=" + value + "]";
	}

}
