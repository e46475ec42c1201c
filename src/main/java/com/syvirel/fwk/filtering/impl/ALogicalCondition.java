package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Arrays;
import java.util.Collection;

/**
 * Base of the logical conditions: holds the combined conditions.
 */
public abstract class ALogicalCondition implements ILogicalCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -4196606221066637011L;

	/** The combined conditions */
	protected final ICondition[] conditions;

	/**
	 * @param conditions The combined conditions
	 */
	protected ALogicalCondition(ICondition[] conditions) {
		this.conditions = conditions;
	}

	/**
	 * @param conditions The combined conditions
	 */
	protected ALogicalCondition(Collection<? extends ICondition> conditions) {
		this(conditions.toArray(new ICondition[conditions.size()]));
	}

	@Override
	public ICondition[] getConditions() {
		return conditions;
	}

	@Override
	public int hashCode() {
		return getType().hashCode() * 31 + Arrays.hashCode(conditions);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(conditions, ((ALogicalCondition) obj).conditions);
	}

	@Override
	public String toString() {
		return getType() + Arrays.toString(conditions);
	}

}
