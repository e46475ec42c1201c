package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Condition met by the values equal to its parameter.
 */
public class EqualCondition extends AMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -8466012522014599219L;

	/** Type */
	public static final String TYPE = "EQUAL";

	/**
	 * @param value The value that the values must equal
	 */
	@JsonCreator
	public EqualCondition(@JsonProperty("matchingParameter") Object value) {
		super(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return Objects.equals(parameter, value);
	}

}
