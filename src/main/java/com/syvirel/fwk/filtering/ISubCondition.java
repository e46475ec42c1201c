package com.syvirel.fwk.filtering;

/**
 * A condition on a part of the value: the {@link #getAccessor() accessor} reads that part, on
 * which the {@link #getCondition() underlying condition} is evaluated.
 */
public interface ISubCondition extends ICondition {

	/**
	 * @return The accessor that reads the part of the value
	 */
	public IAccessor getAccessor();

	/**
	 * @return The condition evaluated on the part of the value
	 */
	public ICondition getCondition();

}
