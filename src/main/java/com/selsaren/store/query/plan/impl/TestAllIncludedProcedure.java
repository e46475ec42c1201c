package com.selsaren.store.query.plan.impl;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

/**
 * Procedure telling whether all the values it is applied to belong to a set, the includer.
 * Applying it stops at the first value out of the includer.
 */
public class TestAllIncludedProcedure implements TIntProcedure {

	/** The set the values must belong to */
	protected TIntSet includer;

	/** Whether all the values tested since the includer was set belong to it */
	protected boolean allIncluded = true;

	/**
	 * Sets the set the values must belong to, and starts a new test.
	 *
	 * @param includer the set the values must belong to
	 */
	public void setIncluder(final TIntSet includer) {
		this.includer = includer;
		this.allIncluded = true;
	}

	@Override
	public boolean execute(final int value) {
		if (!this.includer.contains(value)) {
			this.allIncluded = false;
			return false;
		}
		return true;
	}

	/**
	 * @return whether all the values tested since the includer was set belong to it
	 */
	public boolean includesAll() {
		return this.allIncluded;
	}

}
