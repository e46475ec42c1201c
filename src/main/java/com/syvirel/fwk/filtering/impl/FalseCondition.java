/*
 * Defines a condition that rejects every value; every instance behaves the same, so all compare
 * equal and share one hash.
 */
package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Condition that every value fails to meet.
 */
public class FalseCondition implements ICondition {

	/** Serial version UID */
	private static final long serialVersionUID = -7468722591001187127L;

	/** Type */
	public static final String TYPE = "FALSE";

	/** Shared instance */
	public static final FalseCondition FALSE = new FalseCondition();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object value) {
		return false;
	}

	@Override
	public int hashCode() {
		// Built only from the type, so every instance hashes alike, as equals requires.
		return TYPE.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Any FalseCondition instance, subclasses included, counts as equal.
		return obj instanceof FalseCondition;
	}

	@Override
	public String toString() {
		return TYPE;
	}

}
