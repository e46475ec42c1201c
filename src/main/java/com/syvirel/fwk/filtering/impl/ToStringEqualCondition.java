package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition met by the values whose {@link Object#toString() string form} equals its parameter.
 */
public class ToStringEqualCondition extends AMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 6050981727001567917L;

	/** Type */
	public static final String TYPE = "TOSTRINGEQUAL";

	/**
	 * @param value The string that the string form of the values must equal
	 */
	@JsonCreator
	public ToStringEqualCondition(@JsonProperty("matchingParameter") String value) {
		super(value);
	}

	@Override
	public String getMatchingParameter() {
		return (String) parameter;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return value == null ? parameter == null : value.toString().equals(parameter);
	}

}
