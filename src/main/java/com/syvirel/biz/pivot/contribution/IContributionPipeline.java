package com.syvirel.biz.pivot.contribution;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.selsaren.agg.ITimestamp;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 *
 * An object that manages the contribution of a block of facts.
 *
 */
public interface IContributionPipeline {

	/**
	 * Performs the contribution of facts to be added and facts to be removed.
	 * <p>
	 * If the given parent task is non-null, the given task MAY be spawned as a child
	 * of the parent task and added to the aggregates collectors with this parent task
	 * as the child task output.
	 * <p>
	 * When spawning its child task, this method should also add one to the parent task's
	 * pending count (see {@link CountedCompleter#addToPendingCount(int)}.
	 *
	 * @param partitionId the partition ID of this store partition
	 * @param adds the fact to be added
	 * @param removals the facts to be removed
	 * @param dropConditionsFields the fields used by the drop conditions of the removals
	 * @param version the DB version associated to the contribution
	 * @param parent the parent task if any
	 *
	 * @throws ContributionException if the contribution failed
	 */
	void performContributions(int partitionId, IRecordBlock<? extends IRecordReader> adds, IRecordBlock<? extends IRecordReader> removals, List<int[]> dropConditionsFields, ITimestamp version, CountedCompleter<?> parent)
			throws ContributionException;

	/**
	 * Performs the contribution of pre-aggregated data.
	 * <p>
	 * If the given parent task is non-null, the given task MAY be spawned as a child
	 * of the parent task and added to the aggregates collectors with this parent task
	 * as the child task output.
	 * <p>
	 * When spawning its child task, this method should also add one to the parent task's
	 * pending count (see {@link CountedCompleter#addToPendingCount(int)}.
	 *
	 * @param partitionId the partition ID of this store partition
	 * @param adds the pre-aggregated data to be added
	 * @param version the DB version associated to the contribution
	 * @param parent the parent task if any
	 *
	 * @throws ContributionException if the contribution failed
	 */
	void performPreAggregatedContributions(int partitionId, IAggregateQueryResult adds, ITimestamp version, CountedCompleter<?> parent)
			throws ContributionException;

}
