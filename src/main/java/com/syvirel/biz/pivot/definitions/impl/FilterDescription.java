/*
 * Holds one filter condition as a description: validate rejects a missing condition, clone passes
 * the same condition object to a new instance, and equality and hashing depend on the condition
 * alone.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import java.util.Objects;

/**
 * Default {@link IFilterDescription}: a condition on the facts.
 */
public class FilterDescription implements IFilterDescription {

	private static final long serialVersionUID = 1L;

	/** The condition. */
	protected ICondition condition;

	/**
	 * Creates a description without condition.
	 */
	public FilterDescription() {
	}

	/**
	 * @param condition the condition
	 */
	public FilterDescription(ICondition condition) {
		this.condition = condition;
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	@Override
	public void setCondition(ICondition condition) {
		this.condition = condition;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The parameters are ignored and only a null condition fails, so an instance made with the
		// no-argument constructor fails until setCondition is called.
		if (condition == null) {
			throw new DescriptionException("The condition of a filter must not be null.");
		}
	}

	/**
	 * @return a copy sharing the (immutable) condition
	 */
	@Override
	public IFilterDescription clone() {
		return new FilterDescription(condition);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(condition);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test lets a subclass instance with an equal condition compare equal. Two
		// descriptions with null conditions are equal, and both hash to 0.
		return obj instanceof FilterDescription && Objects.equals(condition, ((FilterDescription) obj).condition);
	}

	@Override
	public String toString() {
		return "FilterDescription [condition=" + condition + "]";
	}

}
