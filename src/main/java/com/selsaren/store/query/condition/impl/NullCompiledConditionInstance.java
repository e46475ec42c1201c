package com.selsaren.store.query.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * A compiled condition instance matching the records whose field is null.
 */
public class NullCompiledConditionInstance implements ICompiledConditionInstance {

	/** The index of the tested field */
	protected final int fieldIndex;

	/**
	 * Constructor.
	 *
	 * @param fieldIndex the index of the tested field
	 */
	public NullCompiledConditionInstance(final int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	@Override
	public boolean evaluate(final IRecordReader r) {
		return r.isNull(this.fieldIndex);
	}

	@Override
	public boolean willNeverMatch() {
		return false;
	}

}
