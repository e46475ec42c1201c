package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.condition.ICondition;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;

/**
 * {@link ICursorFactory} to filter rows.
 *
 */
public class ConditionCursorFactory extends ACursorFactory {

	protected final IRecordFormat fullFormat;
	protected final ICompiledConditionInstance condition;
	protected final ICondition originalCondition;
	protected final int[] fieldMapping;
	protected final int[] conditionInstructions;

	/**
	 * Constructor.
	 *
	 * @param conditionInstructions flattening instructions to condition
	 * @param selectedFieldsInstructions flattening instructions to select
	 * @param readFormat format of the read data, i.e. format of the result.
	 * @param fullFormat format of data for the condition
	 * @param resultToFullMapping mapping of the fields from the result to the full format
	 * @param originalCondition the original query condition
	 * @param condition the compiled condition instance
	 */
	public ConditionCursorFactory(int[] conditionInstructions, int[] selectedFieldsInstructions,
			IRecordFormat readFormat, IRecordFormat fullFormat,
			int[] resultToFullMapping, ICondition originalCondition,
			ICompiledConditionInstance condition) {
		super(selectedFieldsInstructions, readFormat);
		this.conditionInstructions = conditionInstructions;
		this.fullFormat = fullFormat;
		this.condition = condition;
		this.fieldMapping = resultToFullMapping;
		this.originalCondition = originalCondition;
	}

	@Override
	protected ICursor createCursor(IDatastoreView datastoreView, String storeName, int partitionId, IRowsIterator rows) {
		// A condition that can never match needs no scan; the empty cursor keeps the result
		// format.
		if (this.condition.willNeverMatch()) {
			return new EmptyResultCursor(this.format);
		}

		// Both flatteners fill the full format for this partition. The first fills the fields the
		// condition reads, the second the selected fields. fieldMapping exposes the result fields
		// from the full record.
		return new ConditionCursor(rows, this.format, this.fullFormat, this.fieldMapping, this.condition,
				RecordFlattener.forPartition(datastoreView, storeName, partitionId, this.conditionInstructions, this.fullFormat),
				RecordFlattener.forPartition(datastoreView, storeName, partitionId, this.flatteningInstructions, this.fullFormat));
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [condition= " + this.originalCondition + "]";
	}
}
