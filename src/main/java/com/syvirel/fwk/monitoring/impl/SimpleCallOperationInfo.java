package com.syvirel.fwk.monitoring.impl;

/**
 * Operation without parameters.
 */
public class SimpleCallOperationInfo extends OperationInfo {

	/**
	 * @param name The name of the operation
	 * @param description The description of the operation
	 * @param returnType The type of the result, <code>null</code> for none
	 */
	public SimpleCallOperationInfo(String name, String description, Class<?> returnType) {
		super(name, description, new String[0], new Class<?>[0], returnType);
	}

	/**
	 * Operation without result.
	 *
	 * @param name The name of the operation
	 * @param description The description of the operation
	 */
	public SimpleCallOperationInfo(String name, String description) {
		this(name, description, null);
	}

}
