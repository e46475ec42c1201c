/*
 * Accepts every value, including null, and exposes one shared instance; any two instances are
 * equal, and the type name supplies the hash and the printed form.
 */
package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Condition that every value meets.
 */
public class TrueCondition implements ICondition {

	/** Serial version UID */
	private static final long serialVersionUID = 5342860374620125393L;

	/** Type */
	public static final String TYPE = "TRUE";

	/** Shared instance */
	public static final TrueCondition TRUE = new TrueCondition();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return true;
	}

	/**
	 * Hashing the constant type name gives every instance the same hash, matching equals, which
	 * accepts any TrueCondition.
	 */
	@Override
	public int hashCode() {
		return TYPE.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrueCondition;
	}

	@Override
	public String toString() {
		return TYPE;
	}

}
