package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;

/**
 * Condition met by the values whose string form matches its regular expression.
 */
public class LikeCondition extends AMatchingCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 8405853484213718493L;

	/** Type */
	public static final String TYPE = "LIKE";

	/**
	 * @param pattern The regular expression, or its {@link Pattern}
	 */
	@JsonCreator
	public LikeCondition(@JsonProperty("matchingParameter") Object pattern) {
		super(pattern instanceof Pattern ? pattern : Pattern.compile(String.valueOf(pattern)));
	}

	/**
	 * @return The compiled regular expression
	 */
	@Override
	public Pattern getMatchingParameter() {
		return (Pattern) parameter;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return value != null && getMatchingParameter().matcher(value.toString()).matches();
	}

	@Override
	public int hashCode() {
		return getMatchingParameter().pattern().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LikeCondition && ((LikeCondition) obj).getMatchingParameter().pattern().equals(getMatchingParameter().pattern());
	}

}
