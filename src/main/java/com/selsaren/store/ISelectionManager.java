package com.selsaren.store;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.IListenersExceptionsHandler;

import java.util.Collection;

/**
 * Interface describing an object that handles {@link #getListeners()} listeners of changes over multiple
 * {@link IStore}s and will be notified of the beginning, end and cancellation of a transaction so that
 * it can provide selections to its registered listeners.
 */
public interface ISelectionManager {

	/** @return the list of the registered listeners. */
	public Collection<IContinuousCompositeSelection> getListeners();

	/**
	* Returns a listener to attach to the stores, to react to changes.
	*
	* @return the listener described above.
	*/
	public ISelectionChangeListener getSelectionChangeListener();

	/**
	 * Handler for exceptions raised by listeners during notification.
	 */
	public IListenersExceptionsHandler getListenersExceptionsHandler();

	/**
	 * Adds a composite listener to those returned by getListeners.
	 */
	public void register(IContinuousCompositeSelection listener);

	/**
	 * Overload for a plain continuous selection. register only takes composite listeners.
	 */
	public void unregister(IContinuousSelection listener);

	/**
	 * Removes a composite listener added through register.
	 */
	public void unregister(IContinuousCompositeSelection listener);

	/**
	 * First step in the listener update process: it retrieves the information about the new version, computes
	 * the needed difference and prepares the listeners to receive updates that depend on these differences.
	 *
	 * @param storeIds ids of the stores that will be modified by the commit
	 * @param commitEpoch {@link IEpoch} of the commit
	 * @param transactionInformation the information of the transaction
	 */
	public void fireTransactionStarted(int[] storeIds, IEpoch commitEpoch, ITransactionInformation transactionInformation);

	/**
	 * Second step in the listener update process: it checks whether there actually is something to send to the listeners
	 * and does so.
	 *
	 * @param storeIds ids of the stores that will be modified by the commit
	 * @param update <code>true</code> if a listener's update is needed, <code>false</code> otherwise
	 */
	public void fireUpdate(int[] storeIds, boolean update);

	/**
	 * Final step after fireTransactionStarted and fireUpdate, when the transaction commits with
	 * the given epoch.
	 */
	public void fireTransactionCommitted(int[] storeIds, IEpoch epoch);

	/**
	 * Alternative final step when the transaction is rolled back instead of committed.
	 */
	public void fireTransactionRolledback(int[] storeIds);

	/**
	 * A {@link FunctionalInterface functional interface} that listens to selection changes.
	 *
	 * @see #getSelectionChangeListener()
	 */
	@FunctionalInterface
	public interface ISelectionChangeListener {

		/** Invoked whenever the selection is updated. */
		public void onSelectionChanged();
	}

}
