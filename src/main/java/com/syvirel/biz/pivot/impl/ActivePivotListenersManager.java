package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the notification of observers to external modifications of active pivots.
 *
 */
public class ActivePivotListenersManager {

	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotListenersManager.class);

	/** The id of the pivot managed by this class */
	private final String pivotId;

	/** The list of registered transaction listeners */
	private final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;

	/** The current task to notify the listeners */
	private volatile NotifyListenersAction currentAction;

	public ActivePivotListenersManager(String pivotId) {
		this.pivotId = pivotId;
		// The copy-on-write list lets callers register or remove listeners through getListeners
		// while a notification is iterating.
		this.listeners = new CopyOnWriteArrayList<>();
	}

	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return listeners;
	}

	/**
	 * Synchronously wait the notification of the latest action
	 */
	public void awaitNotificationAction() {
		// Read once because compute clears the field concurrently when it finishes.
		final NotifyListenersAction action = currentAction;
		if (action != null) {
			action.join();
		}
	}

	protected boolean isActionFinished(final NotifyListenersAction action) {
		return action.info.getActivePivotVersion().areNotificationsDone();
	}

	/**
	 * Notify registered listeners on an external modification of the pivot
	 *
	 * @param info info of the transaction
	 * @return the task executing the notifications
	 */
	public ForkJoinTask<?> notifyListeners(IActivePivotTransactionInfo info) {
		final NotifyListenersAction prevAction = currentAction;
		// Only one notification runs at a time. A call made before the previous action is done
		// throws instead of queuing.
		if (prevAction != null && !prevAction.isDone()) {
			throw new IllegalStateException("Another action is currently being executed: " + prevAction);
		}

		// Create the new action
		final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners = new ArrayList<>(getListeners());
		NotifyListenersAction action = new NotifyListenersAction(listeners, info);

		// Share the processing task to allow asynchronous processing
		info.setProcessingTask(action);

		currentAction = action;

		QfsThreadPool.submitOrFork(QFSPools.commonPool(), action);
		return action;
	}

	protected class NotifyListenersAction extends RecursiveAction {
		private static final long serialVersionUID = 1L;

		protected final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;
		protected final IActivePivotTransactionInfo info;

		/** Basic constructor */
		public NotifyListenersAction(List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners,
				IActivePivotTransactionInfo info) {
			this.listeners = listeners;
			this.info = info;
		}

		@Override
		protected void compute() {
			final String pivotId = ActivePivotListenersManager.this.pivotId;
			final IActivePivotTransactionInfo info = this.info;
			final List<ITransactionListener<? super IActivePivotTransactionInfo>> listenersSnapshot = new ArrayList<>(this.listeners);

			try {
				for (ITransactionListener<? super IActivePivotTransactionInfo> listener : listenersSnapshot) {
					try {
						// Only Exceptions are contained per listener. An Error skips the remaining
						// listeners, but the finally block still runs.
						listener.transactionCommitted(pivotId, info.getId(), info);
					} catch (Exception t) {
						// Catch any exception so that the other listeners are still notified
						LOGGER.log(Level.WARNING, "Unexpected error when processing commit actions", t);
					}
				}
			} finally {
				// Clearing and completion happen even on failure, so a failed action never blocks
				// the next notifyListeners call.
				ActivePivotListenersManager.this.currentAction = null;
				info.notifyProcessingTaskCompletion(this);
			}
		}

		@Override
		public String toString() {
			return "NotifyListenersAction [listeners=" + listeners + ", info=" + info + "]";
		}
	}
}
