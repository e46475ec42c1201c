package com.syvirel.fwk.filtering;

/**
 * A condition that combines other conditions (<code>AND</code>, <code>OR</code>, <code>NOT</code>).
 */
public interface ILogicalCondition extends ICondition {

	/**
	 * @return The combined conditions
	 */
	public ICondition[] getConditions();

}
