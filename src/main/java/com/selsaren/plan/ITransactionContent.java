package com.selsaren.plan;

import java.util.Collection;

/**
 * Provides access to the content added during a transaction, to be used when performing the query plans associated to
 * the transaction.
 * Promises to provide access only to the partitions that really have content and to provide them in a way that only the
 * fields needed by the queries will be streamed (in particular the other projected fields will not be streamed).
 *
 */
public interface ITransactionContent {

	/** @return Set of IDs of the partitions having content. */
	Collection<Integer> getAvailablePartitionIds();

	/**
	 * @param partitionId the partition ID for which to retrieve the content.
	 * @return the content of the asked partition. Returns null if no content.
	 */
	IPartitionTransactionContent getPartitionContent(int partitionId);

	/** @return The action's selection ID */
	public int getSelectionId();
}
