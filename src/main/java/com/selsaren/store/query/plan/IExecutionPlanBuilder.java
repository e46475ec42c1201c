package com.selsaren.store.query.plan;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.ref.IConcreteReference;

import java.util.Collection;
import java.util.List;

/**
 * Builder of {@link ACompiledTask}.
 */
public interface IExecutionPlanBuilder {

	/**
	 * Add a {@link EmptyContentTask}
	 *
	 * @param node tree store node encoded in the task
	 * @param ordinal ordinal encoded in the task
	 */
	void addEmptyContentTask(ITreeStoreNode node, int ordinal);

	/**
	 * Add a {@link ContentTask}
	 *
	 * @param node tree store node encoded in the task
	 * @param partition partition on which the task must be applied
	 * @param operations operations
	 */
	void addContentTask(ITreeStoreNode node, IStorePartitionView partition, Collection<ICompiledPartitionContentOperation> operations);

	/**
	 * Add a {@link OwnReferenceTask}
	 *
	 * @param node tree store node encoded in the task
	 * @param sourcePartition partition from which the task reads data
	 * @param targetPartition partition on which the task must be applied
	 * @param operations operations
	 */
	void addOwnReferenceTask(ITreeStoreNode node, IStorePartitionView sourcePartition, IStorePartitionView targetPartition, ICompiledOwnReferenceOperation operations);

	/**
	 * Add a {@link IncomingReferenceTask}
	 *
	 * @param node tree store node encoded in the task
	 * @param partition partition on which the task must be applied
	 * @param incomingReferences incoming references encoded in the task
	 * @param operations operations
	 */
	void addIncomingReferenceTask(
		ITreeStoreNode node,
		IStorePartitionView partition,
		Collection<IConcreteReference> incomingReferences,
		ICompiledIncomingReferenceOperation operations);

	/**
	 * Add a {@link ResultAcceptorTask} encoding a result acceptor for the retrieved data from a partition.
	 *
	 * @param partition partition on which the task must be applied
	 * @param acceptor result acceptor
	 */
	void addResultAcceptorTask(IStorePartitionView partition, IPartitionedResultAcceptor acceptor);

	/**
	 * Add a {@link CompletionProcedureTask} with no underlying task to run a
	 * {@link IResultAcceptorCompletionProcedure}.
	 *
	 * @param partition partition on which the task must be applied
	 * @param resultAcceptor the result acceptor
	 */
	void addEmptyCompletionTaskForPartition(IStorePartitionView partition, IPartitionedResultAcceptor resultAcceptor);

	/**
	 * Actually build the set of tasks to run.
	 *
	 * @return tasks to run
	 */
	List<ACompiledTask> build();
}
