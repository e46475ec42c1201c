package com.syvirel.fwk.filtering.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Collection;

/**
 * Condition met by the values that meet at least one of its conditions (no value meets an empty OR).
 */
@QuartetExtendedPluginValue(intf = ILogicalCondition.class, key = OrCondition.TYPE)
public class OrCondition extends ALogicalCondition {

	/** Serial version UID */
	private static final long serialVersionUID = -5218592566541405893L;

	/** Type */
	public static final String TYPE = "OR";

	/**
	 * @param conditions The conditions, one of which must be met
	 */
	@JsonCreator
	public OrCondition(@JsonProperty("conditions") ICondition... conditions) {
		super(conditions);
	}

	/**
	 * @param conditions The conditions, one of which must be met
	 */
	public OrCondition(Collection<? extends ICondition> conditions) {
		super(conditions);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		for (final ICondition condition : conditions) {
			if (condition.evaluate(value)) {
				return true;
			}
		}
		return false;
	}

}
