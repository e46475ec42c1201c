package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

/**
 * Base of the conditions that compare the values to their parameter, in the natural order (numbers
 * of different types compare by value). A <code>null</code> value never meets the condition.
 */
public abstract class AComparisonCondition extends AMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 8087123164770138658L;

	/** The comparator of the values */
	protected static final NaturalOrderComparator COMPARATOR = new NaturalOrderComparator();

	/**
	 * @param parameter The value that the values are compared to
	 */
	protected AComparisonCondition(Object parameter) {
		super(parameter);
	}

	@Override
	public boolean evaluate(Object value) {
		return value != null && accept(COMPARATOR.compare(value, parameter));
	}

	/**
	 * @param comparison The result of the comparison of the value to the parameter
	 * @return <code>true</code> if the comparison meets the condition
	 */
	protected abstract boolean accept(int comparison);

}
