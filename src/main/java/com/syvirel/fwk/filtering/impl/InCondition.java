package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Set;

/**
 * Condition met by the values that belong to its set of values.
 */
public class InCondition extends AMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -1427183283770914155L;

	/** Type */
	public static final String TYPE = "IN";

	/**
	 * @param values The accepted values: an array or a collection
	 * @throws IllegalArgumentException if the values are neither an array nor a collection
	 */
	@JsonCreator
	public InCondition(@JsonProperty("matchingParameter") Object values) {
		super(QfsCollections.castToSet(values));
	}

	/**
	 * @return The set of the accepted values
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<Object> getMatchingParameter() {
		return (Set<Object>) parameter;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return getMatchingParameter().contains(value);
	}

}
