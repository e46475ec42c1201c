package com.selsaren.plan;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Defines a Partition Transaction Content on which it is possible to :
 * <ul>
 * <li>Retrieve a {@link IPartitionTransactionContentReader} on the contents</li>
 * <li>Publish the content of the transaction to the given listeners
 * {@link #publishToListeners(Collection, CountedCompleter)}</li>
 * </ul>
 *
 */
public interface IPartitionTransactionContent extends ITransactionContent {

	/**
	 * Returns the ID of the partition.
	 *
	 * @return the ID of the partition
	 *
	 */
	public int getPartitionId();

	/**
	 * Returns the Thread pool assigned to this partition.
	 *
	 * @return The Thread pool assigned to this partition
	 */
	IMixedWorkloadPool getPartitionPool();


	/**
	 * Creates a {@link IPartitionTransactionContentReader} on this Content.
	 *
	 * @return a reader
	 */
	IPartitionTransactionContentReader createReader();


	/**
	 * Publish the transaction's content to the selection's listeners
	 *
	 * @param listeners
	 *            listeners to publish to.
	 * @param parent
	 *            parent completer
	 */
	void publishToListeners(Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final CountedCompleter<?> parent);


}
