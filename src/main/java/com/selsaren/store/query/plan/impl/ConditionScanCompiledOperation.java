/*
 * Finds the rows of one partition whose records satisfy a compiled condition by scanning the
 * records. Each search instantiates the condition for the partition id and the parameters. If that
 * instance can never match, an empty bitmap is returned and no scan runs. Otherwise a scan
 * procedure visits the records together with the incoming filter and collects the matching rows.
 * No partition selector is offered.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.condition.impl.ConditionScanProcedure;
import com.selsaren.store.query.condition.impl.LimitConditionScanProcedure;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordFormat;

/**
 * Search the existing record of a partition for positions containing data matching the provided {@link ICompiledCondition}
 * and return them as an {@link IBitmap}.
 *
 */
public class ConditionScanCompiledOperation implements ICompiledPartitionContentOperation {

	protected final ICompiledCondition condition;
	protected final int[] fields;
	/**
	 * A value of 0 means no limit, as the procedure choice in search shows.
	 */
	protected final int limit;

	public ConditionScanCompiledOperation(ICompiledCondition condition, int[] fields, int limit) {
		super();
		this.condition = condition;
		this.fields = fields;
		this.limit = limit;
	}
	
	@Override
	public IBitmap search(
			IStorePartitionView target,
			IBitmap filter,
			Object[] parameters) {
		final ICompiledConditionInstance conditionInstance = this.condition.createInstance(
				target.getPartitionId(),
				parameters);

		if (conditionInstance.willNeverMatch()) {
			return ResultMerger.createEmptyBitmap();
		} else {
			int maxRow = target.getRecords().size();
			// A limit of 0 selects the unbounded procedure and any other value selects the limited
			// one; both receive the record count as maxRow.
			final ConditionScanProcedure proc = this.limit == 0
					? new ConditionScanProcedure(conditionInstance, maxRow)
					: new LimitConditionScanProcedure(conditionInstance, this.limit, maxRow);
			// The incoming filter is handed to scan along with the procedure, and the result is
			// read from the procedure afterwards.
			target.getRecords().scan(proc, filter);
			return proc.getResult();
		}
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		return null;
	}
	
	@Override
	public boolean isContentOperation() {
		return true;
	}

}
