package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ISubCondition;
import com.syvirel.fwk.impl.Property;

/**
 * Condition evaluated on a part of the value, read by an accessor.
 */
public class SubCondition implements ISubCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 5915758546125306716L;

	/** Type */
	public static final String TYPE = "SUB";

	/** The accessor of the part of the value */
	protected final IAccessor accessor;

	/** The condition evaluated on the part of the value */
	protected final ICondition condition;

	/**
	 * @param accessor The accessor of the part of the value
	 * @param condition The condition evaluated on the part of the value
	 */
	public SubCondition(IAccessor accessor, ICondition condition) {
		this.accessor = accessor;
		this.condition = condition;
	}

	/**
	 * @param expression The expression of the {@link Property} of the value on which the condition is evaluated
	 * @param condition The condition evaluated on the property
	 */
	public SubCondition(String expression, ICondition condition) {
		this(new SingleAccessor(new Property(expression)), condition);
	}

	@Override
	public IAccessor getAccessor() {
		return accessor;
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return condition.evaluate(accessor.getValue(value));
	}

	@Override
	public String toString() {
		return accessor + ": " + condition;
	}

}
