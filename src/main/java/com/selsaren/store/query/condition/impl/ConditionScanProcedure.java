package com.selsaren.store.query.condition.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.LazyObject;

/**
 * Procedure that is given a condition to execute on the underlying store.
 */
public class ConditionScanProcedure implements IRecordProcedure {

	/** The condition to execute during the scan */
	protected final ICompiledConditionInstance condition;
	/** Contains the set of row Ids matching the condition */
	protected final LazyObject<IBitmap> result;
	/** Counter of calls, used to check for interruption less often */
	protected int callCount;

	/**
	 * Constructor.
	 *
	 * @param condition The condition to execute during the scan
	 * @param maxRow Maximum row, used to size the bitmap
	 */
	public ConditionScanProcedure(final ICompiledConditionInstance condition, int maxRow) {
		this.condition = condition;
		// The bitmap is sized from maxRow and is only obtained through get() when a row matches.
		this.result = ResultMerger.createLazyBitmap(maxRow);
	}

	@Override
	public boolean process(final int row, final IRecordReader record) {
		testInterruption();
		if (this.condition.evaluate(record)) {
			// Row matches the condition, add it to the results
			this.result.get().set(row);
		}
		// Always true: every row of the scan is visited.
		return true;
	}

	/**
	 * Checks for interruption of the current task once every 4096 calls.
	 */
	protected void testInterruption() {
		// The low 12 bits are all set on calls 4096, 8192 and so on (callCount 4095, 8191). The
		// mask test stays valid after callCount wraps to negative values.
		if ((this.callCount & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			CancellationUtils.checkCurrentInterruption();
		}
		this.callCount++;
	}

	/** @return Set of row Ids matching the condition */
	public IBitmap getResult() {
		return this.result.getValue();
	}
}
