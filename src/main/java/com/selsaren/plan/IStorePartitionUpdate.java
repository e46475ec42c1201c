package com.selsaren.plan;

/**
 * API to list what has been updated inside a store partition. Used to produce delta and drop the previous content of a store partition.
 *
 */
public interface IStorePartitionUpdate {

	/** Returns the name of the store that is updated */
	public String getStoreName();

	/** Returns the partition ID that is updated. */
	public int getPartitionId();

	/** Signal that a record has been added to the store partition. */
	public void recordAdded(int recordId);

	/** Signal that a record has been deleted from the store partition. */
	public void recordDeleted(int recordId);

	/** Signal that a record has been updated in the store partition. */
	public void recordUpdated(int oldRecordId, int newRecordId);

	/** Signal that a referenced record has been updated in the store partition. */
	public void referencedRecordUpdated(int newRecordId);

	/** Executes some procedure on the partition update. */
	void execute(IProcedure procedure);

	/** Procedure that handles the different kind of partition updates. */
	public interface IProcedure {

		/** Notifies that a record has been added to the partition */
		void recordAdded(int recordId);

		/** Notifies that a record has been deleted from the partition */
		public void recordDeleted(int recordId);

		/** Notifies successive updates, where newRecordId is more recent than oldRecordId. */
		public void recordUpdated(int oldRecordId, int newRecordId);

		/**
		 * Used to notify that the Partition Update has been completely processed through
		 * a {@link IStorePartitionUpdate#execute(com.selsaren.plan.IStorePartitionUpdate.IProcedure)} call.
		 * It may be used, e.g. to process internal aggregations on the partition update or to clean the update.
		 */
		void complete();
	}

	/** @return size of the partition update in memory. */
	int size();

	/** @return the number of records added since last transaction. */
	int getNbRecordsAdded();

	/** @return the number of records updated since last transaction. */
	int getNbRecordsUpdated();

	/** @return the number of records deleted since last transaction. */
	int getNbRecordsDeleted();
}
