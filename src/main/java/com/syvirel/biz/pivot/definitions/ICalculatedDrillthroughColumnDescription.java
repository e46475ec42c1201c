package com.syvirel.biz.pivot.definitions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Definition of a calculated column for the drillthrough result set of a cube query.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className")
public interface ICalculatedDrillthroughColumnDescription extends IPluginDefinition{

	/**
	 * Separator of the underlying fields.
	 */
	String SEPARATOR = ",";

	/**
	 * @return the name of the column.
	 */
	String getName();

	/**
	 * @return the {@link #SEPARATOR separated} underlying fields.
	 */
	String getUnderlyingFields();
}
