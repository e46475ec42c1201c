package com.selsaren.store;

import com.selsaren.plan.IStorePartitionUpdate;

/**
 * Unit of work running on a store partition.
 * <p>
 * Consumes and processes the actions submitted to a store transaction.
 */
public interface IStorePartitionWorkUnit {

	/**
	 * Consumes an action submitted by the client.
	 * @param value Object instance to process, for a given kind of workType
	 * @param workType type of action to submit to the worker, one of
	 *                 {@link WorkType} value
	 * @return <i>true</i> if the object was consumed, <i>false</i> otherwise
	 */
	boolean consume(final Object value, WorkType workType);

	/**
	 * Runs this work unit, processing each work item in turn.
	 * @param txn     the {@link IStorePartitionTransaction store partition
	 *                transaction} to work on
	 * @param impact the {@link IStorePartitionUpdate update impact} this worker
	 *               will record its changes into.
	 */
	void run(IStorePartitionTransaction txn, IStorePartitionUpdate impact);

	/**
	 * Called to signal there was some runtime problem executing a task (raising an
	 * exception).
	 * @param throwable the exception raised by the worker
	 */
	void onWorkerException(Throwable throwable);

	/** Declares that the worker thread will only read. */
	void markReadOnly();

	/** @return {@code true} if the worker thread will only read */
	boolean isReadOnly();

	/**
	 * Possible actions processed through a work unit.
	 */
	enum WorkType {

		/** Insert a new record into a store */
		Add,

		/** Delete an existing record from a store */
		Remove,

		/**
		 * Delete all existing records from a store matching a compiled query
		 */
		RemoveWhere,

		/**
		 * Update all records from a store matching a compiled query
		 * with a given update procedure
		 */
		UpdateWhere,

		/**
		 * Revert a store partition to the given version
		 */
		RevertToVersion,

		/**
		 * Notification work type
		 */
		Notifies,

		/**
		 * Inert place-hold work type
		 */
		Noop
	}
}
