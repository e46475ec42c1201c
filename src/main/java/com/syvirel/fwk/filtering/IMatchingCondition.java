package com.syvirel.fwk.filtering;

/**
 * A condition that matches a value against a parameter (e.g. <code>EQUAL</code>, <code>IN</code>, <code>GREATER</code>).
 */
public interface IMatchingCondition extends ICondition {

	/**
	 * @return The parameter that values are matched against
	 */
	public Object getMatchingParameter();

}
