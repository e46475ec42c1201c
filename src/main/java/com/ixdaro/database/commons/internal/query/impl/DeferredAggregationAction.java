package com.ixdaro.database.commons.internal.query.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

import java.util.Arrays;

/**
 * {@link BoundedAction} which accumulates copy and aggregation operations among all the
 * columns and executes them once over all at once.
 */
public class DeferredAggregationAction extends BoundedAction {
	
	/**
	 * Upper task threshold beyond which the aggregator will launch all the combiners.
	 */
	static final int TASK_THRESHOLD = 1024 * 16;
	
	/**
	 * The copy list.
	 */
	int[] copy = new int[1 << 6];
	/**
	 * The copy list size.
	 */
	int copyCount = 0;

	/**
	 * The aggregation list.
	 */
	int[] aggregation = new int[1 << 6];
	/**
	 * The aggregation list size.
	 */
	int aggregationCount = 0;
	
	final IAggregateStoreBinding binding;
	
	public DeferredAggregationAction(IAggregateStoreBinding binding) {
		this.binding = binding;
	}
	
	public boolean copy(int row, int projectionRow) {
		// Each operation takes two ints, so the array doubles once the pair count reaches half its
		// length. It starts with 64 ints, which is 32 pairs.
		if (copyCount >= (copy.length >>> 1)) {
			copy = Arrays.copyOf(copy, copy.length << 1);
		}

		copy[copyCount << 1] = row;
		copy[(copyCount << 1) + 1] = projectionRow;
		
		// Returns true once the count before this addition has reached TASK_THRESHOLD. The list
		// keeps growing if the caller carries on adding.
		return copyCount++ >= TASK_THRESHOLD;
	}
	
	public boolean aggregate(int row, int projectionRow) {
		if (aggregationCount >= (aggregation.length >>> 1)) {
			aggregation = Arrays.copyOf(aggregation, aggregation.length << 1);
		}

		aggregation[aggregationCount << 1] = row;
		aggregation[(aggregationCount << 1) + 1] = projectionRow;
		
		return aggregationCount++ >= TASK_THRESHOLD;
	}
	
	@Override
	public void execute(int from, int to) throws Exception {
		// Every column binding receives the same copy and aggregation lists, and within each
		// column the copies run before the aggregations.
		for (int b = from; b < to; b++) {
			binding.getColumnBindings()[b].copy(copy, copyCount);
			binding.getColumnBindings()[b].aggregate(aggregation, aggregationCount);
		}
	}
	
	@Override
	public int getSize() {
		return binding.getColumnBindings().length;
	}
	
	@Override
	public int getThreshold() {
		return 1;
	}
	
}
