package com.syvirel.fwk.monitoring;

/**
 * Describes an operation of a {@link IMonitoredComponent}: a public method of the component.
 */
public interface IOperationInfo {

	/**
	 * @return The name of the operation, which is the name of the method
	 */
	public String getName();

	/**
	 * @return The description of the operation
	 */
	public String getDescription();

	/**
	 * @return The names of the parameters
	 */
	public String[] getParameterNames();

	/**
	 * @return The types of the parameters
	 */
	public Class<?>[] getParameterTypes();

	/**
	 * @return The type of the result, <code>null</code> for none
	 */
	public Class<?> getReturnType();

}
