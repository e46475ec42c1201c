package com.syvirel.biz.pivot.context;

/**
 * Interface to implement when values {@link IContextValue} are a discrete range points value
 */
public interface IContextValueDiscreteRange extends IContextValue {

	/**
	 * Returns the current context value as a double.
	 * @return value as a double.
	 */
	double getValue();

}
