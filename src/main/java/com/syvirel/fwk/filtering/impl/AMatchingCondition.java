package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IMatchingCondition;

import java.util.Objects;

/**
 * Base of the matching conditions: holds the matching parameter.
 */
public abstract class AMatchingCondition implements IMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 3424011398958104069L;

	/** The matching parameter */
	protected final Object parameter;

	/**
	 * @param parameter The matching parameter
	 */
	protected AMatchingCondition(Object parameter) {
		this.parameter = parameter;
	}

	@Override
	public Object getMatchingParameter() {
		return parameter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getType(), parameter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Objects.equals(parameter, ((AMatchingCondition) obj).parameter);
	}

	@Override
	public String toString() {
		return getType() + "(" + parameter + ")";
	}

}
