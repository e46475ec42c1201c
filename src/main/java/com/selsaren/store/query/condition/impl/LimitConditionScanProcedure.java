package com.selsaren.store.query.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * Procedure that performs an early return when a row limit is reached.
 * To be used during scans that will visit only a subset of the data.
 * Not suitable to be used when limit is not strictly positive, {@link ConditionScanProcedure} should be used instead.
 */
public class LimitConditionScanProcedure extends ConditionScanProcedure {
	/** Row limit at which the scan should be interrupted */
	protected final int limit;
	/** Number of rows already found */
	protected int rowsFound;

	/**
	 * Constructor.
	 *
	 * @param condition The condition to execute during the scan
	 * @param limit Positive row limit at which the scan should be interrupted
	 * @param maxRow Maximum row, used to size the bitmap
	 */
	public LimitConditionScanProcedure(final ICompiledConditionInstance condition, int limit, int maxRow) {
		super(condition, maxRow);
		// With 0, rowsFound < limit is already false after the first row, so the scan would stop
		// at once. Unlimited scans use ConditionScanProcedure.
		assert limit != 0;
		this.limit = limit;
		this.rowsFound = 0;
	}

	@Override
	public boolean process(final int row, final IRecordReader record) {
		testInterruption();
		if (this.condition.evaluate(record)) {
			// Row matches the condition, add it to the results
			this.result.get().set(row);
			// Only matches count toward the limit. With limit 3, the call that records the third
			// match returns false and ends the scan.
			this.rowsFound++;
		}
		// return false once the limit is reached, to stop the scan
		return this.rowsFound < this.limit;
	}
}
