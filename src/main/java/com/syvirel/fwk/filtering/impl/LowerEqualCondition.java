package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition met by the values lower than or equal to its parameter.
 */
public class LowerEqualCondition extends AComparisonCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -554727018850135717L;

	/** Type */
	public static final String TYPE = "LOWEREQUAL";

	/**
	 * @param value The value that the values are compared to
	 */
	@JsonCreator
	public LowerEqualCondition(@JsonProperty("matchingParameter") Object value) {
		super(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean accept(int comparison) {
		return comparison <= 0;
	}

}
