package com.syvirel.fwk.filtering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * A condition on a value. Its {@link #getType() type} tells its kind (e.g. <code>EQUAL</code>, <code>AND</code>).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ICondition extends IExtendedPluginValue, Serializable {

	/**
	 * @param value A value
	 * @return <code>true</code> if the value meets the condition
	 */
	public boolean evaluate(Object value);

}
