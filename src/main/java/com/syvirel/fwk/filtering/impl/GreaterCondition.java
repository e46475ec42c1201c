package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition met by the values strictly greater than its parameter.
 */
public class GreaterCondition extends AComparisonCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 2262548040637131025L;

	/** Type */
	public static final String TYPE = "GREATER";

	/**
	 * @param value The value that the values are compared to
	 */
	@JsonCreator
	public GreaterCondition(@JsonProperty("matchingParameter") Object value) {
		super(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean accept(int comparison) {
		return comparison > 0;
	}

}
