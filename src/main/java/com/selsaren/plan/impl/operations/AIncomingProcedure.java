/*
 * Abstract base for cancellable counted-completer tasks that act on a reference into a target
 * partition on behalf of an owner partition transaction. It holds the transaction, reference,
 * consumer and target partition for its subclasses.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.plan.impl.APartitionUpdateConsumer;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.ref.IConcreteReferenceTransaction;

import java.util.concurrent.CountedCompleter;

abstract class AIncomingProcedure<C extends APartitionUpdateConsumer<?>> extends CancellableCountedCompleter<Void> {
	private static final long serialVersionUID = 51000L;
	protected final IStorePartitionTransaction ownerTransaction;
	protected final IRecordSetTransaction targetPartitionRecordSetTransaction;
	protected final IMultiVersionStorePartition targetPartition;
	protected final IConcreteReferenceTransaction reference;
	protected final C consumer;

	protected AIncomingProcedure(
			IStorePartitionTransaction ownerTransaction,
			IMultiVersionStorePartition targetPartition,
			IConcreteReferenceTransaction concreteReference,
			C consumer,
			CountedCompleter<?> parent) {
		// Passing the parent ties this task's completion to the parent's pending count.
		super(parent);
		this.ownerTransaction = ownerTransaction;
		this.targetPartition = targetPartition;
		// Called once at construction. If the target partition has no transaction yet,
		// getOrCreateTransaction may create one, so targetPartition must not be null.
		this.targetPartitionRecordSetTransaction = targetPartition.getOrCreateTransaction().getRecords();
		this.reference = concreteReference;
		this.consumer = consumer;

	}

}
