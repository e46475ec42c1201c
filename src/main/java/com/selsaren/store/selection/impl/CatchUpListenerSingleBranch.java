package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.time.ITimeSupplier;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.ICatchUpListenerSingleBranch;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.util.impl.QfsConcurrency;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for updating an {@link IAsyncCompositeSelectionListener} to catch up with transactions that were
 * not sent to it.<p>
 *
 * This changes the state of the listener from {@link ACatchUpListener.State#CATCHING_UP} to
 * {@link ACatchUpListener.State#FORWARDING}.
 */
public class CatchUpListenerSingleBranch extends ACatchUpListener implements ICatchUpListenerSingleBranch {

	private static final Logger LOGGER = MessagesDatastore.getLogger(ACatchUpListener.class);
	/** The default maximum allowed time, in seconds, to catch up after a fast forward. */
	public static final long DEFAULT_CATCH_UP_MAX_TIME = Duration.ofMinutes(3).getSeconds();
	/** The {@link ITimeSupplier} in use.*/
	protected final ITimeSupplier timeSupplier;
	/** The branch we are listening to. */
	protected final String branch;
	/** The target {@link Duration} before using the transaction manager. */
	protected final Duration catchUpMaxTime;
	/** The most recent epoch we know of. */
	protected volatile IEpoch mostRecentEpoch = null;
	/** The last epoch the delegate listener is up to date with. */
	protected volatile IEpoch lastUpdatedEpoch = null;
	/** The current target of the delta query. */
	protected volatile IEpoch currentTargetEpoch = null;
	/** Whether a fast forward process completed or {@link #setNoFastForwardProcess(IEpoch)} has been called. */
	protected volatile boolean fastForwardFinished = false;
	/** {@code true} iff a transaction was started during the catch up phase. */
	protected volatile boolean inTransaction;
	/** {@code true} iff the delta query is currently executing. */
	protected volatile boolean performingDeltaQuery = false;
	/** When the fast forward process completed. */
	protected long ffFinishedTime = -1;
	/**
	 * For correctness, ensure one thread cannot start a transaction on the listener while another attempts to
	 * {@link #tryToDeactivate() deactivate} the listener.
	 */
	protected final Lock transactionCanStart = new ReentrantLock();
	/** Prevents reading / writing the mutable context of the delta query runner at the same time. */
	protected final Object deltaQueryLock = new Object();
	/** Coordinates the disabling feature with listener deactivation. */
	protected final Object disableLock = new Object();
	/** Lock that should be taken during code that can fail. Read is for failing code, write is for deactivation. */
	protected final ReadWriteLock failingLock = new ReentrantReadWriteLock();
	/** The fast-forward query's {@link ForkJoinTask process}. */
	protected CancellableCountedCompleter<?> fastForwardProcess;
	/** The selection which are not receiving any update from the listener.*/
	protected final Set<Integer> disabledSelections = new HashSet<>();

	/** The {@link ITransactionManager} used to perform operations. */
	protected final ITransactionManager transactionManager;

	/**
	 *
	 * @param delegate The {@link IAsyncCompositeSelectionListener delegate listener} that will be updated.
	 * @param mvDatastoreSchema The {@link IMultiVersionDatastoreSchema schema} of the datastore we are listening to.
	 * @param branch The branch we are listening to.
	 * @param flatteningInstructions The flatten instructions.
	 * @param selectionsMetadata The metadata of the listened selections.
	 * @param inTransaction The value to set {@link #inTransaction} to.
	 * @param onUpdateFinished A callback called when the delta query is finished.
	 * @param transactionManager The {@link ITransactionManager} that may be needed for clean up.
	 * @param timeSupplier Wrapper around time APIs.
	 */
	public CatchUpListenerSingleBranch(
			final IAsyncCompositeSelectionListener delegate,
			final IMultiVersionDatastoreSchema mvDatastoreSchema,
			final String branch,
			final Map<Integer, int[]> flatteningInstructions,
			final List<ISelectionMetadata> selectionsMetadata,
			final boolean inTransaction,
			final Consumer<Exception> onUpdateFinished,
			final ITransactionManager transactionManager,
			final ITimeSupplier timeSupplier) {
		super(delegate, mvDatastoreSchema, flatteningInstructions, selectionsMetadata, onUpdateFinished);
		this.branch = branch;
		this.inTransaction = inTransaction;
		this.timeSupplier = timeSupplier;
		// Property value in seconds; the default is 180. A negative value disables the limit (see
		// isCatchUpMaxTimeExceeded).
		this.catchUpMaxTime = Duration.ofSeconds(
				PropertyRegistry.getLong(
						IxdaRoProperty.CATCH_UP_MAX_TIME_PROPERTY,
						DEFAULT_CATCH_UP_MAX_TIME));
		this.transactionManager = transactionManager;
	}

	@Override
	public boolean isShadowAware() {
		// Shadow transactions are also skipped in transactionStarted and transactionCommitted.
		return false;
	}

	@Override
	public IAsyncCompositeSelectionListener getFastForwardQueryListener(final IEpoch fastForwardEpoch) {
		// Set as the current target so that epochs committed during the fast forward are compared
		// against it in registerNewCommittedDatastoreVersion.
		this.currentTargetEpoch = fastForwardEpoch;
		assert !fastForwardEpoch.isShadow();
		return new DelegateCompositeSelectionListener(CatchUpListenerSingleBranch.this.delegate) {

			@Override
			public void transactionCommitted(final IEpoch epoch) {
				super.transactionCommitted(epoch);
				assert epoch.getId() == fastForwardEpoch.getId();
				CatchUpListenerSingleBranch.this.onFastForwardFinished(epoch);
			}

			@Override
			public Exception onSelfFailure(final Throwable error) {
				final Exception decision = super.onSelfFailure(error);
				// A null decision means the delegate absorbed the failure. The fast forward is
				// then treated as committed and catching up continues.
				if (decision == null) {
					transactionCommitted(fastForwardEpoch);
				} else if (CatchUpListenerSingleBranch.this.interrupt()) {
					LOGGER.fine(() -> this + " was interrupted because of an internal error while fast-forwarding.");
					// On a real failure the fast forward epoch's mark is released only by the call
					// that interrupted the listener.
					unmarkEpoch(fastForwardEpoch);
				}
				return decision;
			}

		};
	}

	@Override
	public void setFastForwardProcess(final CancellableCountedCompleter<?> fastForwardProcess) {
		this.fastForwardProcess = fastForwardProcess;
	}

	@Override
	public void setNoFastForwardProcess(final IEpoch epoch) {
		onFastForwardFinished(epoch);
	}

	/**
	 * Must be called when the fast forward is finished. Will create and <b>run</b> a new {@link DeltaQueryRunner}
	 * if catching up is necessary.
	 *
	 * @param epochCommittedByFastForward The epoch in which the fast forward process operated.
	 */
	protected void onFastForwardFinished(final IEpoch epochCommittedByFastForward) {
		LOGGER.fine(() -> "Fast forward finished for listener " + this.delegate);
		// Selections disabled during the fast forward are reported to the delegate first.
		if (!this.disabledSelections.isEmpty()) {
			doDisable();
		}
		// Set before fastForwardFinished so that tryToDeactivate(), which asserts a non-null
		// lastUpdatedEpoch, never sees the flag without it.
		this.lastUpdatedEpoch = epochCommittedByFastForward;
		boolean runDeltaQuery = false;
		synchronized (this.deltaQueryLock) {
			this.fastForwardFinished = true;
			this.fastForwardProcess = null;
			// Start time for isCatchUpMaxTimeExceeded(), in milliseconds; it stays -1 until then.
			this.ffFinishedTime = this.timeSupplier.currentTimeMillis();
			assert !this.performingDeltaQuery;
			// A non-null most recent epoch means a commit arrived during the fast forward, so a
			// delta query is needed to catch up with it.
			if (this.mostRecentEpoch != null) {
				runDeltaQuery = true;
				this.performingDeltaQuery = true;
			} else {
				/* We may be able to skip the delta query process, if the delta query is not needed. */
				tryToDeactivate();
			}
		}
		// Runs on the calling thread; the runner itself forks the chain of delta queries.
		if (runDeltaQuery) {
			// Run immediately.
			new DeltaQueryRunner(null).compute();
		}
	}

	/**
	 * When catching up it is possible that the initial datastore version we catch up from be the latest datastore
	 * version we are going to catch up to. In that case there is no need to get more information as the other catch up
	 * process will inform us of any update.
	 * <p>
	 * This method will check this and forward from the reception of this notification if the initial datastore version
	 * is indeed the last one.
	 */
	protected void notifyWasNotInTransaction() {
		// If a transactionStarted call holds the lock, a new transaction is opening. Deactivation
		// is then left to that transaction's commit or rollback.
		if (this.transactionCanStart.tryLock()) {
			// We are no longer in a transaction, attempt to deactivate
			try {
				assert this.mostRecentEpoch == null;
				this.inTransaction = false;
				if (this.fastForwardFinished) {
					tryToDeactivate();
				}
			} finally {
				this.transactionCanStart.unlock();
			}
		}
	}

	@Override
	public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
		// Each catchUpListener is associated to only one branch
		if (info.getBranch().equals(branch) && !info.isShadow()) {
			// Taking transactionCanStart orders this flag with tryToDeactivate(), which switches
			// the state while holding the same lock.
			if (this.state == State.CATCHING_UP) {
				this.transactionCanStart.lock();
				try {
					this.inTransaction = true;
					LOGGER.fine(() -> this + " notified of a new transaction for " + (null != epoch ? "epoch "
							+ epoch.getId() : "branch " + info.getBranch()));
				} finally {
					this.transactionCanStart.unlock();
				}
			}
			// Checked after the CATCHING_UP branch, so a switch to FORWARDING in between still
			// forwards the start to the delegate.
			if (this.state == State.FORWARDING) {
				this.inTransaction = true;
				this.delegate.transactionStarted(epoch, info);
			}
		}
	}

	@Override
	public void transactionRolledBack() {
		// A rollback without a started transaction on this branch is ignored.
		if (this.inTransaction) {
			if (this.state == State.FORWARDING) {
				this.inTransaction = false;
				this.delegate.transactionRolledBack();
			} else {
				this.inTransaction = false;
				if (this.fastForwardFinished) {
					// We can check now if the rolled-back transaction was the last one
					tryToDeactivate();
				}
			}
		}
	}

	@Override
	public void transactionCommitted(final IEpoch epoch) {
		// Commits are ignored unless a matching non-shadow transactionStarted was seen on this
		// branch.
		if (this.inTransaction && this.branch.equals(epoch.getBranch())) {
			// Failing to take the read lock means we are being deactivated: nothing to do
			if (this.failingLock.readLock().tryLock()) {
				try {
					if (this.state == State.CATCHING_UP) {
						// Shadow transactions are ignored
						if (!epoch.isShadow()) {
							final IEpoch mostRecentEpoch = this.mostRecentEpoch;
							// Commits on the branch must arrive in increasing epoch order. Each
							// one replaces mostRecentEpoch.
							assert mostRecentEpoch == null || mostRecentEpoch.getId() < epoch.getId();
							registerNewCommittedDatastoreVersion(epoch);
							this.inTransaction = false;
							// Starts a runner only after the fast forward ended and only if none
							// is running. The recheck under deltaQueryLock guarantees at most one
							// DeltaQueryRunner at a time.
							if (this.fastForwardFinished && !this.performingDeltaQuery) {
								boolean runDeltaQuery = false;
								synchronized (this.deltaQueryLock) {
									if (!this.performingDeltaQuery) {
										this.performingDeltaQuery = true;
										runDeltaQuery = true;
									}
								}
								if (runDeltaQuery) {
									// Run immediately.
									new DeltaQueryRunner(null).compute();
								}
							}
						}
					} else if (this.state == State.FORWARDING) {
						this.delegate.transactionCommitted(epoch);
						this.inTransaction = false;
					}
				} finally {
					this.failingLock.readLock().unlock();
				}
			}
		}
	}

	/**
	 * Registers a new epoch in the delta query process.
	 * <p>
	 * Unmarks the now unreachable mostRecentVersion.
	 *
	 * @param mostRecentEpochNew The new mostRecentEpoch.
	 */
	protected void registerNewCommittedDatastoreVersion(final IEpoch mostRecentEpochNew) {
		synchronized (this.deltaQueryLock) {
			final IEpoch mostRecentEpochOld = this.mostRecentEpoch;
			LOGGER.fine(() -> this + " updated the most recent version from "
					+ (mostRecentEpochOld == null ? -1 : mostRecentEpochOld.getId()) + " to " + mostRecentEpochNew.getId());
			this.mostRecentEpoch = mostRecentEpochNew;
			markEpoch(mostRecentEpochNew);
			if (mostRecentEpochOld != null) {
				final long mostRecentVersionEpochIdOld = mostRecentEpochOld.getId();
				final IEpoch currentTargetVersion = this.currentTargetEpoch;
				// With no target yet, 0 is used, so any replaced epoch with a positive id is
				// unmarked immediately.
				final long currentTargetVersionEpochId = currentTargetVersion == null ? 0 : currentTargetVersion.getId();
				/*
				 * If the old version was reached by the delta query, it will eventually be unmarked. Otherwise it is
				 * unmarked here.
				 */
				if (mostRecentVersionEpochIdOld > currentTargetVersionEpochId) {
					unmarkEpoch(mostRecentEpochOld);
				}
			}
		}
	}

	/**
	 * Will deactivate the listener if no transaction is in progress and if the listener has caught up with the most
	 * recent version.
	 *
	 * @return {@code true} iff the listener was deactivated.
	 */
	protected boolean tryToDeactivate() {
		boolean deactivate = false;
		if (this.state == State.CATCHING_UP) {
			if (this.failingLock.readLock().tryLock()) {
				try {
					// Checked again under the read lock because interrupt() may have switched to
					// BLOCKING in between.
					if (this.state == State.CATCHING_UP) {
						assert this.lastUpdatedEpoch != null;
						this.transactionCanStart.lock();
						try {
							// Deactivates only when nothing committed since the last delta query,
							// or the last query reached the most recent epoch, and no transaction
							// is open. Holding transactionCanStart keeps inTransaction from
							// changing between this check and the state switch.
							if ((this.mostRecentEpoch == null || this.mostRecentEpoch.getId() == this.lastUpdatedEpoch.getId())
									&& !this.inTransaction) {
								deactivate = true;
								this.state = State.FORWARDING;
							}
						} finally {
							this.transactionCanStart.unlock();
						}

					}
				} finally {
					this.failingLock.readLock().unlock();
				}
			}
			// Only the thread that performed the state switch runs deactivate(), so it runs once.
			if (deactivate) {
				// Called outside of the transactionCanStart and failingLock locks to avoid deadlocks.
				deactivate();
			}
		}
		return deactivate;
	}

	/**
	 * Finishes the catch up: notifies the selections disabled meanwhile, reports the end of the update and unmarks
	 * the last updated epoch.
	 */
	protected void deactivate() {
		if (!this.disabledSelections.isEmpty()) {
			doDisable();
		}
		this.onUpdateFinished.accept(null); // Nothing to handle
		unmarkEpoch(this.lastUpdatedEpoch);
		// Clearing the epochs makes breakChain() and lastResort() see null and stop any running
		// delta query.
		this.lastUpdatedEpoch = null; // To make sure no further operation can be performed on this catch up listener.
		this.currentTargetEpoch = null; // To make sure no further operation can be performed on this catch up listener.
		this.mostRecentEpoch = null; // To make sure no further operation can be performed on this catch up listener.
		LOGGER.fine(() -> this + " was deactivated.");
	}

	/**
	 * Should be called when an exception becomes uncatchable, to ensure that no further operations take place on this
	 * listener, which will let the controlling object know when the listener is safe to dispose of.
	 *
	 * @return {@code true} iff the listener was deactivated because of this call.
	 */
	protected boolean interrupt() {
		boolean deactivatedByUs = false;
		if (this.state == State.CATCHING_UP) {
			// The write lock waits for every holder of the read lock to finish before switching to
			// BLOCKING.
			this.failingLock.writeLock().lock();
			try {
				if (this.state == State.CATCHING_UP) {
					this.state = State.BLOCKING;
					deactivatedByUs = true;
				}
			} finally {
				this.failingLock.writeLock().unlock();
			}
		}
		// Only the caller that switched the state releases the epoch marks, so each mark is
		// released once.
		if (deactivatedByUs) {
			if (this.lastUpdatedEpoch != null) {
				unmarkEpoch(this.lastUpdatedEpoch);
			}
			if (this.mostRecentEpoch != null && (this.lastUpdatedEpoch == null
					|| this.mostRecentEpoch.getId() != this.lastUpdatedEpoch.getId())) {
				unmarkEpoch(this.mostRecentEpoch);
			}
			this.lastUpdatedEpoch = null; // To make sure no further operation can be performed on this catch up listener.
			this.currentTargetEpoch = null; // To make sure no further operation can be performed on this catch up listener.
			this.mostRecentEpoch = null; // To make sure no further operation can be performed on this catch up listener.
		}
		return deactivatedByUs;
	}

	/**
	 * Will notify the delegate listener of a successful update iff the delta query successfully completed and notify it
	 * of a rollback otherwise.
	 *
	 * @param lastUpdatedEpoch The last epoch that the listener is reflecting.
	 * @param currentTargetEpoch The epoch that the listener will reflect.
	 * @param regularCompletion Whether the delta query reached its target normally.
	 */
	protected void onDeltaQueryCompletion(
			final IEpoch lastUpdatedEpoch,
			final IEpoch currentTargetEpoch,
			final boolean regularCompletion) {
		if (this.failingLock.readLock().tryLock()) {
			try {
				if (this.state != State.CATCHING_UP) {
					// Deactivated prematurely
					LOGGER.finer(() -> this + " will stop because of an unexpected deactivation.");
				} else {
					LOGGER.finer(() -> this + " " + (regularCompletion ? "completed" : "aborted") + " a DeltaQuery from epoch "
							+ lastUpdatedEpoch.getId() + " to epoch " + currentTargetEpoch.getId());
					// An epoch with id 0 is never unmarked here.
					if (regularCompletion && lastUpdatedEpoch.getId() > 0) {
						unmarkEpoch(lastUpdatedEpoch);
					}
					// Update this listener state
					if (regularCompletion) {
						this.lastUpdatedEpoch = currentTargetEpoch;
					} else {
						// The target was not reached: the next delta query starts again from the last
						// updated epoch. The target's mark is released here unless the target is still
						// the most recent epoch, whose mark is released as such.
						synchronized (this.deltaQueryLock) {
							if (this.mostRecentEpoch == null || this.mostRecentEpoch.getId() != currentTargetEpoch.getId()) {
								unmarkEpoch(currentTargetEpoch);
							}
							this.currentTargetEpoch = lastUpdatedEpoch;
						}
					}

					// Notify delegate listener of the end of the update phase:
					if (regularCompletion) {
						this.delegate.transactionCommitted(currentTargetEpoch);
					}

					if (!this.disabledSelections.isEmpty()) {
						doDisable();
					}
				}
			} finally {
				this.failingLock.readLock().unlock();
			}
		} /*
			 * else we are currently being deactivated, we won't be able to do anything anyway so might as well do
			 * nothing.
			 */
		if (!regularCompletion) {
			this.delegate.transactionRolledBack();
		}
	}

	@Override
	protected void onDeltaQueryRegularCompletion(
	        final IInternalDatastoreSchemaVersion lastUpdatedVersion,
	        final IInternalDatastoreSchemaVersion currentTargetVersion) {
		onDeltaQueryCompletion(lastUpdatedVersion.getEpoch(), currentTargetVersion.getEpoch(), true);
	}

	@Override
	protected void onDeltaQueryExceptionalCompletion() {
		onDeltaQueryCompletion(this.lastUpdatedEpoch, this.currentTargetEpoch, false);
	}

	@Override
	public void recordsAddedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		// While catching up, record events are dropped because the delta queries supply the data.
		// Events are forwarded only in FORWARDING mode within a started transaction.
		if (this.state == State.FORWARDING && this.inTransaction) {
			this.delegate.recordsAddedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsDeletedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		if (this.state == State.FORWARDING && this.inTransaction) {
			this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
		}
	}

	@Override
	public void recordsUpdatedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parent) {
		if (this.state == State.FORWARDING && this.inTransaction) {
			this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
		}
	}

	@Override
	public void partitionDroppedAsync(
			final int selectionId,
			final int partitionId,
			final List<int[]> valuesByField,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		if (this.state == State.FORWARDING && this.inTransaction) {
			this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
		}
	}

	@Override
	public void disabled(final int selectionId) {
		if (this.state == State.CATCHING_UP) {
			// Ids no longer in selectionIdToStoreId were already reported to the delegate and are
			// ignored.
			if (this.selectionIdToStoreId.containsKey(selectionId)) {
				// Telling the delegate listener it is disabled is delayed
				// until all delta query updates are processed. Keep track of
				// selection that are disabled during the catch up phase
				LOGGER.finer(() -> this + " notified that selection " + selectionId + " was disabled.");
				synchronized (this.disableLock) {
					this.disabledSelections.add(selectionId);
				}
			}
		} else if (this.state == State.FORWARDING) {
			this.delegate.disabled(selectionId);
		}
	}

	/**
	 * Marks the given epoch in the version history so that its versions are kept.
	 *
	 * @param epoch The epoch to mark.
	 */
	private void markEpoch(final IEpoch epoch) {
		this.mvDatastoreSchema.getVersionHistory().markEpoch(epoch.getId());
	}

	/**
	 * Reverts the effect of {@link #markEpoch(IEpoch)}.
	 *
	 * @param epoch The epoch to unmark.
	 */
	private void unmarkEpoch(final IEpoch epoch) {
		this.mvDatastoreSchema.getVersionHistory().unmarkEpoch(epoch.getId());
	}

	@SuppressWarnings("deprecation")
	protected void doDisable() {
		final HashSet<Integer> disabledSelectionsCopy;
		// The ids are copied and cleared under disableLock, and the delegate is notified outside
		// it. They are also removed from selectionIdToStoreId, so disabled() will not queue them
		// again.
		synchronized(this.disableLock) {
			disabledSelectionsCopy = new HashSet<>(this.disabledSelections);
			for (final int selectionId : this.disabledSelections) {
				this.selectionIdToStoreId.remove(Integer.valueOf(selectionId));
			}
			this.disabledSelections.clear();
		}
		// Notify disabled but do it outside of lock
		for (final int selectionId : disabledSelectionsCopy) {
			this.delegate.disabled(selectionId);
			LOGGER.log(Level.FINE, this + " disabled selection " + selectionId);
		}

	}

	@Override
	public Exception onSelfFailure(final Throwable error) {
		// While catching up, the failure is absorbed by interrupting the listener. It reaches the
		// delegate only if the listener is already forwarding or was stopped elsewhere.
		if (this.state == State.CATCHING_UP && interrupt()) {
			LOGGER.fine(() -> this + " was deactivated because of an internal error.");
			return null;
		}
		return this.delegate.onSelfFailure(error);
	}

	@Override
	public String toString() {
		// Each volatile field is read once so that the null check and getId() use the same value.
		final IEpoch lastUpdatedVersion = this.lastUpdatedEpoch;
		final IEpoch currentTargetVersion = this.currentTargetEpoch;
		final IEpoch mostRecentVersion = this.mostRecentEpoch;
		return "CatchUpListenerSingleBranch [delegate = " + this.delegate
				+ ", lastUpdatedEpochId = " + (lastUpdatedVersion == null ? -1 : lastUpdatedVersion.getId())
				+ ", currentTargetVersion epoch = "
				+ (currentTargetVersion == null ? -1 : currentTargetVersion.getId())
				+ ", mostRecentVersion = " + (mostRecentVersion == null ? -1 : mostRecentVersion.getId())
				+ ", onFastForwardFinished = " + this.fastForwardFinished
				+ ", inTransaction = " + this.inTransaction + "]";
	}

	/**
	 * Runs delta queries until the listener has caught up with the most recent epoch. When catching up takes longer
	 * than {@link CatchUpListenerSingleBranch#catchUpMaxTime catchUpMaxTime}, a last delta query is performed in a
	 * maintenance operation.
	 */
	protected class DeltaQueryRunner extends CancellableCountedCompleter<Void> {

		/** The catch up listener targeted by this delta query. */
		protected final transient CatchUpListenerSingleBranch catchUpListener = CatchUpListenerSingleBranch.this;

		/**
		 * Constructor.
		 *
		 * @param completer A completer, if necessary.
		 */
		protected DeltaQueryRunner(final CountedCompleter<?> completer) {
			super(completer);
		}

		@Override
		public void computeSafely() {
			final AtomicBoolean lastResort = new AtomicBoolean(false);
			final CountedCompleter<?> deltaQueryProcess = CompleterChain.from(this)
					.runWhile(completer -> {
						// Checked before each round, so the chain repeats delta queries until the
						// listener reaches the most recent epoch or is stopped.
						if (breakChain()) {
							return Collections.emptyList();
						}
						// The chain stops here, and its final step runs the remaining delta query
						// inside a maintenance operation.
						if (isCatchUpMaxTimeExceeded()) {
							lastResort.set(true);
							return Collections.emptyList();
						}

						return getDeltaQueryCompleters(completer);
					}).andThen().execute(completer -> Collections.singleton(new CancellableCountedCompleter<Void>(completer) {
						@Override
						protected void computeSafely() {
							final CatchUpListenerSingleBranch catchUpListener = CatchUpListenerSingleBranch.this;
							if (lastResort.get()) {
								DeltaQueryRunner.this.lastResort();
							}
							if (catchUpListener.state == State.FORWARDING) {
								LOGGER.fine(() -> catchUpListener + " successfully forwarded all updates to the listener " + catchUpListener.delegate);
							}
						}
					}))
					.buildChain();
			// Raises the pending count so this runner does not complete as soon as computeSafely
			// returns. It completes only after the chain built from it has run.
			addToPendingCount(1);
			// Outside a fork/join worker, fork() would queue on the JDK common pool, so the chain
			// is submitted to QFSPools.commonPool() instead.
			if (ForkJoinTask.inForkJoinPool()) {
				deltaQueryProcess.fork();
			} else {
				QFSPools.commonPool().submit(deltaQueryProcess);
			}
		}

		/**
		 * Checks if the delta queries steps of this listener are finished.
		 *
		 * @return {@code true} iff the chain of delta queries should stop at this point.
		 */
		protected boolean breakChain() {
			IEpoch lastUpdatedVersion = null;
			IEpoch mostRecentVersion = null;
			if (this.catchUpListener.failingLock.readLock().tryLock()) {
				try {
					lastUpdatedVersion = this.catchUpListener.lastUpdatedEpoch;
					mostRecentVersion = this.catchUpListener.mostRecentEpoch;
				} finally {
					this.catchUpListener.failingLock.readLock().unlock();
				}
			}
			// A null epoch here means the listener was deactivated or interrupted, since both
			// clear these fields. It also happens when the read lock could not be taken because
			// interrupt() holds the write lock. Either way the chain must stop.
			if (lastUpdatedVersion != null && mostRecentVersion != null) {

				synchronized (this.catchUpListener.deltaQueryLock) {
					// registerNewCommittedDatastoreVersion updates mostRecentEpoch under the same
					// deltaQueryLock. A commit is therefore either seen by this equality check or
					// arrives after it and finds this runner already finished.
					if (lastUpdatedVersion.getId() == mostRecentVersion.getId()) {
						// The delta query lock orders this check with a concurrent transaction commit:
						// - if the commit comes after, tryToDeactivate() returns true and everything deactivates
						// - if it comes before, mostRecentVersionEpochId is updated and we will notice it here
						if (CatchUpListenerSingleBranch.this.tryToDeactivate() || this.catchUpListener.inTransaction
								|| this.catchUpListener.state != State.CATCHING_UP) {
							// Cleared before stopping so that the next commit on the branch can
							// start a new DeltaQueryRunner. Otherwise transactionCommitted would
							// never run one again.
							this.catchUpListener.performingDeltaQuery = false;
							return true;
						}
					} else {
						// More stuff to handle
						return false;
					}
				}
			} else {
				// We have been deactivated meanwhile, stop this operation:
				assert this.catchUpListener.state == State.BLOCKING;
				return true;
			}

			return false;
		}

		/**
		 * Checks if catching up with the version is taking too long.
		 *
		 * @return {@code true} iff the {@link CatchUpListenerSingleBranch#catchUpMaxTime catchUpMaxTime} was set and
		 * exceeded.
		 */
		protected boolean isCatchUpMaxTimeExceeded() {
			if (!this.catchUpListener.catchUpMaxTime.isNegative()) {
				// For example, a fast forward ending at 1000 ms and a current time of 181000 ms
				// give 180 s. That is at least the default 180 s, so the limit is reached.
				final Duration timeSinceFastForwardEnded = Duration
						.ofMillis(this.catchUpListener.timeSupplier.currentTimeMillis()
								- this.catchUpListener.ffFinishedTime);
				if (timeSinceFastForwardEnded.compareTo(this.catchUpListener.catchUpMaxTime) >= 0) {
					LOGGER.fine(() -> this.catchUpListener + " could not catch up with the most recent version in "
							+ timeSinceFastForwardEnded.toString().substring(2).toLowerCase()
							+ " (max allowed time: " + this.catchUpListener.catchUpMaxTime.getSeconds()
							+ "s). Will now perform a last delta query in a maintenance operation.");
					return true;
				}
			}
			return false;
		}

		/**
		 * Gets the {@link ForkJoinTask operations} to fork and/or call to do the delta query.
		 *
		 * @param parent The parent {@link CountedCompleter task}, if any.
		 * @return The operations to execute.
		 */
		protected Collection<CountedCompleter<?>> getDeltaQueryCompleters(
				final CountedCompleter<?> parent) {
			if (this.catchUpListener.failingLock.readLock().tryLock()) {
				final IEpoch lastUpdatedEpoch;
				final IEpoch currentTargetEpoch;
				try {
					lastUpdatedEpoch = this.catchUpListener.lastUpdatedEpoch;
					// The target is published before the query runs.
					// registerNewCommittedDatastoreVersion then leaves epochs at or below it
					// marked, and onDeltaQueryCompletion unmarks them once the query reaches them.
					this.catchUpListener.currentTargetEpoch = this.catchUpListener.mostRecentEpoch;
					currentTargetEpoch = this.catchUpListener.currentTargetEpoch;
				} finally {
					this.catchUpListener.failingLock.readLock().unlock();
				}

				// breakChain() returned false just before, so the two epochs differ and the target
				// is strictly ahead.
				assert lastUpdatedEpoch.getId() < currentTargetEpoch.getId();

				return this.catchUpListener.getDeltaQueryCompleters(
						getSchemaVersion(lastUpdatedEpoch),
						getSchemaVersion(currentTargetEpoch),
						this.catchUpListener.branch, parent);
			} else {
				// We have been deactivated meanwhile, stop this operation:
				assert this.catchUpListener.state == State.BLOCKING;
				return Collections.emptyList();
			}
		}

		/**
		 * Runs the last delta query synchronously inside a maintenance operation, then tries to
		 * deactivate.
		 */
		protected void lastResort() {
			this.catchUpListener.transactionManager.performMaintenanceOperation(() -> {
						IEpoch lastUpdatedEpoch = null;
						IEpoch currentTargetEpoch = null;
						if (this.catchUpListener.failingLock.readLock().tryLock()) {
							try {
								lastUpdatedEpoch = this.catchUpListener.lastUpdatedEpoch;
								this.catchUpListener.currentTargetEpoch = this.catchUpListener.mostRecentEpoch;
								currentTargetEpoch = this.catchUpListener.currentTargetEpoch;
							} finally {
								this.catchUpListener.failingLock.readLock().unlock();
							}
						}
						// Skips the query if the listener was deactivated or interrupted
						// meanwhile.
						if (lastUpdatedEpoch != null && currentTargetEpoch != null) {
							assert lastUpdatedEpoch.getId() < currentTargetEpoch.getId();
							final Collection<CountedCompleter<?>> operations = this.catchUpListener.getDeltaQueryCompleters(
									getSchemaVersion(lastUpdatedEpoch),
									getSchemaVersion(currentTargetEpoch),
									this.catchUpListener.branch, null);
							QfsConcurrency.safeInvokeAll(operations);
							CatchUpListenerSingleBranch.this.tryToDeactivate();
						}
					}
			);
			// Cleared after the maintenance operation returns, so a later commit can start a new
			// runner.
			this.catchUpListener.performingDeltaQuery = false;
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			final CatchUpListenerSingleBranch catchUpListener = CatchUpListenerSingleBranch.this;
			try {
				// A null result means the delegate absorbed the failure, so a fresh runner retries
				// from the current state. Otherwise the listener is interrupted.
				if (catchUpListener.delegate.onSelfFailure(ex) == null) {
					// Start a new delta query
					new DeltaQueryRunner(null).compute();
				} else if (CatchUpListenerSingleBranch.this.interrupt()) {
					// The listener is deactivated entirely.
					LOGGER.fine(() -> this
							+ " was deactivated because of an internal failure while running a delta query.");
				}
			} catch (final Throwable t) {
				LOGGER.log(Level.FINE, "Suppressed an exception encountered while treating a failing delta query:", t);
				// Errors raised while handling the failure are attached to the original exception,
				// which stays the one reported.
				ex.addSuppressed(t);
			}
			return super.onExceptionalCompletion(ex, caller);
		}

		private IInternalDatastoreSchemaVersion getSchemaVersion(final IEpoch epoch) {
			return (IInternalDatastoreSchemaVersion) CatchUpListenerSingleBranch.this.mvDatastoreSchema
					.getVersionHistory().getVersion(epoch.getBranch(), epoch.getId());
		}
	}

}
