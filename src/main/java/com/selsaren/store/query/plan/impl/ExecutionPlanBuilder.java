/*
 * Builds the task graph of a query for multithreaded execution. lastOperation maps each pair of
 * node and partition id to the latest task registered for it. Each new task is made the parent of
 * the earlier tasks it depends on through setAsParent, which raises the new task's pending count
 * so that it runs after them. The order of the add calls therefore fixes the dependency order.
 * Result acceptor tasks wait for the last root-node task of their partition, while empty
 * completion tasks wait for nothing.
 */
package com.selsaren.store.query.plan.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.impl.QueryPartitionTaskCompleter;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IExecutionPlanBuilder} dedicated to be used in multithread.
 * It organize the {@link ACompiledTask} so that all the computations in each thread are organized one after the other by their dependency.
 * <p>
 * The threading is handled by {@link MultiCancellableCountedCompleter}
 *
 */
public class ExecutionPlanBuilder extends SingleThreadExecutionPlanBuilder {

	protected final QueryPartitionTaskCompleter completer;
	/**
	 * A new Pair is built for each lookup, so entries are found only through the equality of the
	 * pair's node and partition id.
	 */
	protected final Map<IPair<ITreeStoreNode, Integer>, ACompiledTask> lastOperation = new HashMap<>();

	public ExecutionPlanBuilder(
			IDatastoreView view,
			IMatchingRowsHolder holder,
			Object[] parameters,
			ICursorFactory cursorFactory,
			QueryPartitionTaskCompleter completer) {
		super(view, holder, parameters, cursorFactory);
		this.completer = completer;
	}

	@Override
	protected CancellableCountedCompleter<Void> getCompleter() {
		return this.completer;
	}

	@Override
	public void addContentTask(
			ITreeStoreNode node,
			IStorePartitionView targetPartition,
			Collection<ICompiledPartitionContentOperation> contentOps) {
		ACompiledTask task = createContentTask(node, targetPartition, contentOps);

		int targetPartitionId = targetPartition.getPartitionId();

		// complete this associated last operation
		setAsParent(task, this.lastOperation.get(new Pair<>(node, targetPartitionId)));

		addTask(node, targetPartitionId, task);
	}

	@Override
	public void addOwnReferenceTask(
			ITreeStoreNode node,
			IStorePartitionView ownerPartition,
			IStorePartitionView targetPartition,
			ICompiledOwnReferenceOperation operation) {
		ACompiledTask task = createOwnReferenceTask(node, ownerPartition, targetPartition, operation);
		final int ownerPartitionId = ownerPartition.getPartitionId();
		IConcreteReference concreteReference = ownerPartition.getConcreteReference(operation.getReferenceId());
		// The target partition id is taken from the owner partition's concrete reference, not from
		// the targetPartition argument.
		final int targetPartitionId = concreteReference.getTargetPartitionId();
		ITreeStoreNode fromNode = operation.getFromNode();

		// complete this temporally related task: the last operation on the target partition
		setAsParent(task, this.lastOperation.get(new Pair<>(fromNode, targetPartitionId)));
		// complete this associated last operation
		setAsParent(task, this.lastOperation.get(new Pair<>(node, ownerPartitionId)));

		// Also registers the task as the last one on fromNode's target partition, so later tasks
		// on that partition wait for this reference walk.
		this.lastOperation.put(new Pair<>(fromNode, targetPartitionId), task);
		addTask(node, ownerPartitionId, task);
	}

	@Override
	public void addIncomingReferenceTask(
			ITreeStoreNode node,
			IStorePartitionView partition,
			Collection<IConcreteReference> refs,
			ICompiledIncomingReferenceOperation operation) {
		ACompiledTask task = createIncomingReferenceTask(node, partition, refs, operation);

		for (IConcreteReference ref : refs) {
			final int fromPartitionId = ref.getOwnerPartitionId();
			ITreeStoreNode fromNode = operation.getFromNode();

			// complete the last operation on the first node
			setAsParent(task, this.lastOperation.get(new Pair<>(fromNode, fromPartitionId)));
			this.lastOperation.put(new Pair<>(fromNode, fromPartitionId), task);
		}
		// Only the first reference is read for the target partition, so refs must not be empty,
		// since iterator().next() throws on an empty collection.
		final int targetPartitionId = refs.iterator().next().getTargetPartitionId();
		// complete the last operation on the node
		setAsParent(task, this.lastOperation.get(new Pair<>(node, targetPartitionId)));

		addTask(node, targetPartitionId, task);
	}

	@Override
	public void addResultAcceptorTask(IStorePartitionView storePartition, IPartitionedResultAcceptor acceptor) {
		// With no task recorded for the root in this partition, lastTask is null and setAsParent
		// adds no dependency.
		ACompiledTask lastTask = this.lastOperation.get(new Pair<>(holder.getRoot(), storePartition.getPartitionId()));
		final CompiledQuery.OnResultPartitionTask acceptorTask = new CompiledQuery.OnResultPartitionTask(
				view,
				this.cursorFactory,
				getCompleterAndIncrementPendingCount(),
				storePartition,
				this.holder,
				acceptor);
		setAsParent(acceptorTask, lastTask);

		this.tasks.add(acceptorTask);
	}

	@Override
	public void addEmptyCompletionTaskForPartition(IStorePartitionView basePartition, IPartitionedResultAcceptor acceptor) {
		// The shared completer's pending count is raised for this task just like for the result
		// acceptor task.
		final CompiledQuery.EmptyCompletionTask acceptorTask = new CompiledQuery.EmptyCompletionTask(
				getCompleterAndIncrementPendingCount(),
				this.cursorFactory,
				basePartition,
				this.holder,
				acceptor);
		// no set as parent as we consider that no work is needed apart from returning (completing) the empty cursor immediately
		this.tasks.add(acceptorTask);
	}

	protected void addTask(ITreeStoreNode node, final int partitionId, ACompiledTask task) {
		// Replaces the previous last task for the pair, and the new task has already been made a
		// parent of the replaced one.
		this.lastOperation.put(new Pair<>(node, partitionId), task);
		this.tasks.add(task);
	}

	protected static void setAsParent(
			CancellableCountedCompleter<?> task,
			MultiCancellableCountedCompleter<?>... children) {
		for (MultiCancellableCountedCompleter<?> child : children) {
			// Null entries are skipped, so a pair with no recorded task adds no pending count.
			if (child != null) {
				child.addParent(task);
				task.addToPendingCount(1);
			}
		}
	}


}
