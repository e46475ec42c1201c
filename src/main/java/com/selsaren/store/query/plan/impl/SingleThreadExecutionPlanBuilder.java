/*
 * Collects compiled query tasks in a list, in the order the add methods are called, for the caller
 * to run one after another on one thread. Each add method delegates to a protected create method
 * that combines the shared view, matching-rows holder, parameters and cursor factory into a task,
 * so subclasses can change how tasks are made. A node with empty content is not queued at all: an
 * empty bitmap is written straight into the holder. Here getCompleter returns null, so tasks are
 * built without a completer and no pending count is changed. build hands back the accumulated
 * list.
 */
package com.selsaren.store.query.plan.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IExecutionPlanBuilder} returning tasks which have to be executed
 * sequentially by main thread.
 */
public class SingleThreadExecutionPlanBuilder implements IExecutionPlanBuilder {

	protected final IDatastoreView view;
	/**
	 * Shared by every task, and also written directly by addEmptyContentTask, so tasks exchange
	 * matching rows through it.
	 */
	protected final IMatchingRowsHolder holder;
	protected final Object[] parameters;
	protected final ICursorFactory cursorFactory;
	/**
	 * Keeps insertion order, which is the order the tasks are later run in.
	 */
	protected final List<ACompiledTask> tasks;

	public SingleThreadExecutionPlanBuilder(IDatastoreView view, 
			IMatchingRowsHolder holder, 
			Object[] parameters, 
			ICursorFactory cursorFactory) {
		this.view = view;
		this.holder = holder;
		this.parameters = parameters;
		this.cursorFactory = cursorFactory;
		this.tasks = new ArrayList<>();
	}

	protected CancellableCountedCompleter<Void> getCompleter() {
		// Single-threaded execution needs no completer, so each task is given null.
		return null;
	}

	protected CancellableCountedCompleter<Void> getCompleterAndIncrementPendingCount() {
		CancellableCountedCompleter<Void> c = getCompleter();
		// The null check lets subclasses that return a real completer reuse this method; each
		// created task then adds one pending child, so the completer does not finish before that
		// task.
		if (c != null) {
			// increase the pending count to avoid the completer to finish before all its children
			c.addToPendingCount(1);
		}
		return c;
	}

	@Override
	public void addEmptyContentTask(ITreeStoreNode node, int partitionId) {
		// Records zero matching rows for this node and partition right away instead of queuing
		// work, so tasks run later that read the holder see an empty result.
		holder.setMatchingRows(node, partitionId, ResultMerger.createEmptyBitmap());
	}

	@Override
	public void addContentTask(ITreeStoreNode node,
                               IStorePartitionView targetPartition,
                               Collection<ICompiledPartitionContentOperation> contentOps) {
		tasks.add(createContentTask(node, targetPartition, contentOps));
	}

	protected ACompiledTask createContentTask(ITreeStoreNode node,
											  IStorePartitionView targetPartition,
                                              Collection<ICompiledPartitionContentOperation> contentOps) {
		return new ACompiledTask.CompiledPartitionSearchTask(targetPartition, node, holder, contentOps, parameters, getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addOwnReferenceTask(ITreeStoreNode node,
                                    IStorePartitionView ownerPartition,
									IStorePartitionView targetPartition,
                                    ICompiledOwnReferenceOperation operation) {
		tasks.add(createOwnReferenceTask(node, ownerPartition, targetPartition, operation));
	}

	protected ACompiledTask createOwnReferenceTask(ITreeStoreNode node, 
			IStorePartitionView ownerPartition,
			IStorePartitionView targetPartition, 
			ICompiledOwnReferenceOperation operation) {
		return new ACompiledTask.CompiledOwnReferenceTask(ownerPartition, targetPartition, node, holder, operation, getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addIncomingReferenceTask(ITreeStoreNode node,
                                         IStorePartitionView partition,
                                         Collection<IConcreteReference> refs,
                                         ICompiledIncomingReferenceOperation operation) {
		tasks.add(createIncomingReferenceTask(node, partition, refs, operation));
	}

	protected ACompiledTask createIncomingReferenceTask(ITreeStoreNode node, 
			IStorePartitionView partition,
            Collection<IConcreteReference> refs, 
            ICompiledIncomingReferenceOperation operation) {
		// Resolves each reference's owner partition from the owner store name in its metadata and
		// its owner partition id. The list keeps the order of refs, so entry i belongs to the i-th
		// reference in the copy passed below.
		List<IStorePartitionView> ownerPartitions = refs.stream()
				.map(ref -> view.getPartition(ref.getMetadata().getOwnerStoreName(), ref.getOwnerPartitionId()))
				.collect(Collectors.toList());
		// refs is copied into an ArrayList so the task gets an indexed list that lines up with
		// ownerPartitions.
		return new ACompiledTask.CompiledIncomingReferenceTask(partition, 
				ownerPartitions, 
				new ArrayList<>(refs), 
				node, 
				holder, 
				operation, 
				getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addResultAcceptorTask(IStorePartitionView basePartition, IPartitionedResultAcceptor acceptor) {
		// Because tasks run in list order, this task sees only the holder contents written by
		// tasks added before it.
		this.tasks.add(new CompiledQuery.OnResultPartitionTask(view, cursorFactory, null, basePartition, holder, acceptor));
	}
	
	@Override
	public void addEmptyCompletionTaskForPartition(IStorePartitionView basePartition, IPartitionedResultAcceptor acceptor) {
		// Shares the same cursor factory and holder as the result task but is queued as a separate
		// entry for the given partition.
		this.tasks.add(new CompiledQuery.EmptyCompletionTask(null, cursorFactory, basePartition, holder, acceptor));
	}

	@Override
	public List<ACompiledTask> build() {
		// The internal list is returned directly, so tasks added after build also appear in it.
		return this.tasks;
	}
}
