package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Collection;

/**
 * Condition met by the values that meet all its conditions (all values meet an empty AND).
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = AndCondition.TYPE)
public class AndCondition extends ALogicalCondition {

	/** Serial version UID */
	private static final long serialVersionUID = 1263462357722385291L;

	/** Type */
	public static final String TYPE = "AND";

	/**
	 * @param conditions The conditions to meet
	 */
	@JsonCreator
	public AndCondition(@JsonProperty("conditions") ICondition... conditions) {
		super(conditions);
	}

	/**
	 * @param conditions The conditions to meet
	 */
	public AndCondition(Collection<? extends ICondition> conditions) {
		super(conditions);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		for (final ICondition condition : conditions) {
			if (!condition.evaluate(value)) {
				return false;
			}
		}
		return true;
	}

}
