package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition met by the values greater than or equal to its parameter.
 */
public class GreaterEqualCondition extends AComparisonCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -3795317950466468021L;

	/** Type */
	public static final String TYPE = "GREATEREQUAL";

	/**
	 * @param value The value that the values are compared to
	 */
	@JsonCreator
	public GreaterEqualCondition(@JsonProperty("matchingParameter") Object value) {
		super(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean accept(int comparison) {
		return comparison >= 0;
	}

}
