package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition met by the values strictly lower than its parameter.
 */
public class LowerCondition extends AComparisonCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 6930488727140016374L;

	/** Type */
	public static final String TYPE = "LOWER";

	/**
	 * @param value The value that the values are compared to
	 */
	@JsonCreator
	public LowerCondition(@JsonProperty("matchingParameter") Object value) {
		super(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean accept(int comparison) {
		return comparison < 0;
	}

}
