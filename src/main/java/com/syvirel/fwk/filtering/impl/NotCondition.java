package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Condition met by the values that do not meet its condition.
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = NotCondition.TYPE)
public class NotCondition extends ALogicalCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 7016117406409052102L;

	/** Type */
	public static final String TYPE = "NOT";

	/**
	 * @param condition The negated condition
	 */
	public NotCondition(ICondition condition) {
		super(new ICondition[] { condition });
	}

	/**
	 * @param conditions The negated condition, as the single element of an array
	 * @return The condition
	 */
	@JsonCreator
	static NotCondition fromConditions(@JsonProperty("conditions") ICondition[] conditions) {
		return new NotCondition(conditions[0]);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return !conditions[0].evaluate(value);
	}

}
