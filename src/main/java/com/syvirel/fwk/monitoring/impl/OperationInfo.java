package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IOperationInfo;

import java.util.Arrays;

/**
 * Basic {@link IOperationInfo}.
 */
public class OperationInfo implements IOperationInfo {

	/** The name of the operation */
	protected final String name;

	/** The description of the operation */
	protected final String description;

	/** The names of the parameters */
	protected final String[] parameterNames;

	/** The types of the parameters */
	protected final Class<?>[] parameterTypes;

	/** The type of the result */
	protected final Class<?> returnType;

	/**
	 * @param name The name of the operation
	 * @param description The description of the operation
	 * @param parameterNames The names of the parameters
	 * @param parameterTypes The types of the parameters
	 * @param returnType The type of the result, <code>null</code> for none
	 */
	public OperationInfo(String name, String description, String[] parameterNames, Class<?>[] parameterTypes, Class<?> returnType) {
		if (parameterNames.length != parameterTypes.length) {
			throw new IllegalArgumentException("The operation " + name + " has " + parameterNames.length + " parameter names for "
					+ parameterTypes.length + " parameter types");
		}
		this.name = name;
		this.description = description;
		this.parameterNames = parameterNames;
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	@Override
	public Class<?> getReturnType() {
		return returnType;
	}

	@Override
	public String toString() {
		return name + Arrays.toString(parameterNames) + ": " + description;
	}

}
