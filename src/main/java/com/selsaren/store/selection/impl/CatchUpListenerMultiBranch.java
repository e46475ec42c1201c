/*
 * Catches a composite selection listener up across every branch of a multi-version datastore
 * before it passes on live events. getCatchUpProcess builds a completer chain that reads the
 * branch heads sorted by epoch id. It fast-forwards the selections to the oldest head, then runs
 * one delta query between each pair of consecutive heads. On success, deactivate switches the
 * shared state to FORWARDING and reports completion. Until then, or after a failure that sets
 * BLOCKING, the listener callbacks at the end of the class pass nothing to the delegate.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.condition.ICondition;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link ICatchUpListener} that executes the catch-up process on all branches.
 *
 */
public class CatchUpListenerMultiBranch extends ACatchUpListener implements IDelegateCompositeSelectionListener {

	private static final Logger LOGGER = MessagesDatastore.getLogger(CatchUpListenerMultiBranch.class);

	/** The {@link ITransactionPublishingScheduler}. */
	protected final ITransactionPublishingScheduler transactionPublishingScheduler;
	/** The {@link ITransactionManager}. */
	protected final ITransactionManager transactionManager;
	/** An {@link Map} of {@link ICondition conditions} indexed by id. */
	protected final Map<Integer, ICondition> conditions;

	/**
	 * Creates an {@link CatchUpListenerMultiBranch}.
	 *
	 * @param delegate The {@link IAsyncCompositeSelectionListener delegate}.
	 * @param mvDatastoreSchema The {@link IMultiVersionDatastoreSchema}.
	 * @param flatteningInstructions A {@link Map} of field paths.
	 * @param selectionsMetadata A {@link List} of {@link ISelectionMetadata} indexed by selection id.
	 * @param onUpdateFinished A {@link Consumer} called when the update is finished.
	 * @param transactionManager The {@link ITransactionManager}.
	 * @param conditions Maps from a predicate index to a {@link ICondition condition}.
	 * @param transactionPublishingScheduler The {@link ITransactionPublishingScheduler}.
	 */
	public CatchUpListenerMultiBranch(
			final IAsyncCompositeSelectionListener delegate,
			final IMultiVersionDatastoreSchema mvDatastoreSchema,
			final Map<Integer, int[]> flatteningInstructions,
			final List<ISelectionMetadata> selectionsMetadata,
			final Consumer<Exception> onUpdateFinished,
			final ITransactionManager transactionManager,
			final Map<Integer, ICondition> conditions,
			final ITransactionPublishingScheduler transactionPublishingScheduler) {
		super(delegate, mvDatastoreSchema, flatteningInstructions, selectionsMetadata, onUpdateFinished);
		this.conditions = conditions;
		this.transactionPublishingScheduler = transactionPublishingScheduler;
		this.transactionManager = transactionManager;
	}

	@Override
	protected void onDeltaQueryRegularCompletion(final IInternalDatastoreSchemaVersion fromVersion, final IInternalDatastoreSchemaVersion toVersion) {
		// Runs after each delta query between two consecutive heads. The delegate sees every
		// branch step as a commit at the target head's epoch.
		delegate.transactionCommitted(toVersion.getEpoch());
	}

	/**
	 * Fetches the branch heads at start.
	 *
	 * @param branchHeads The list of head store versions.
	 */
	protected void getBranchHeads(List<IInternalDatastoreSchemaVersion> branchHeads) {
		// The given list is appended to, not cleared, so callers pass an empty list;
		// getCatchUpProcess later reads index 0, which needs at least one head.
		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> versionHistory = mvDatastoreSchema.getVersionHistory();
		for (final IHeadInfo<? extends IInternalDatastoreSchemaVersion> headInfo : versionHistory.getHeads().values()) {
			branchHeads.add(headInfo.getVersion());
		}
		// Ascending epoch order puts the oldest head first, where the fast-forward starts. For
		// example, heads with epoch ids 7, 3 and 12 become 3, 7, 12, giving a fast-forward to 3,
		// then deltas 3→7 and 7→12.
		branchHeads.sort(Comparator.comparingLong(IVersion::getEpochId));
	}

	protected void deactivate() {
		// The state changes before onUpdateFinished runs, so events that arrive from the callback
		// onward are already forwarded; null is passed as the exception.
		state = State.FORWARDING;
		onUpdateFinished.accept(null);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, this + " caught up with current epoch for all branches.");
		}
	}

	protected void deactivateOnFailure() {
		// In BLOCKING every listener callback below does nothing, and onUpdateFinished is not
		// called on this path.
		state = State.BLOCKING;
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, this + " could not catch up.");
		}
	}

	protected CountedCompleter<?> getCatchUpProcess() {
		// A root completer with no parent; the cast selects the constructor overload that takes a
		// parent completer.
		return new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {

			@Override
			public void computeSafely() {
				final CatchUpListenerMultiBranch outer = CatchUpListenerMultiBranch.this;

				// First fetch the current heads

				final List<IInternalDatastoreSchemaVersion> branchHeads = new ArrayList<>();
				// The chain has two stages: a single FastForward to the oldest head, then a loop
				// of delta queries walking through the later heads in order.
				final CountedCompleter<?> catchUpProcess = CompleterChain.from(this)
						.execute(completer -> {
							getBranchHeads(branchHeads);

							// Then, initialize the state for the FastForward.
							return Collections.singleton(new FastForward(
									outer.conditions,
									outer.flatteningInstructions,
									selectionsMetadata,
									branchHeads.get(0),
									outer.delegate,
									outer.transactionPublishingScheduler,
									completer));
						})
						.andThen()
						.runWhile(new ICompleterChain.ICompleterActionLoop() {

							// Index of the head the next delta query starts from; it lives in this
							// loop object, so it persists across iterations.
							private int branchHeadIdx = 0;

							@Override
							public Collection<CountedCompleter<?>> runIteration(final CancellableCountedCompleterWithChildren<?> completer) {
								// With three heads, the first iteration queries heads 0→1 and the
								// second 1→2. On the third the index is 2, equal to size − 1, so
								// no completers are returned.
								if (this.branchHeadIdx < branchHeads.size() - 1) {
									final IInternalDatastoreSchemaVersion fromVersion = branchHeads.get(this.branchHeadIdx);
									// The pre-increment makes this query's target the start of the
									// next one. The delta is computed on the branch of the target
									// head.
									final IInternalDatastoreSchemaVersion toVersion = branchHeads.get(++this.branchHeadIdx);
									return outer.getDeltaQueryCompleters(fromVersion, toVersion, toVersion.getEpoch().getBranch(), completer);
								} else {
									return Collections.emptyList();
								}
							}
						})
						.buildChain();

				// Increment the pending count by one and call compute() directly.
				addToPendingCount(1);
				// Because the chain is built from this completer, the extra pending count keeps it
				// from completing before the chain finishes. Calling compute() runs the chain on
				// the current thread instead of forking it.
				catchUpProcess.compute();
			}

			@Override
			protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
				/* We have caught up so we can use the regular process to forward the messages. */
				CatchUpListenerMultiBranch.this.deactivate();
				super.onRegularCompletion(caller);
			}

			@Override
			public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
				// A null result from the delegate's onSelfFailure takes the same deactivate path
				// as success, including onUpdateFinished. Any other result leaves the listener in
				// BLOCKING.
				if (CatchUpListenerMultiBranch.this.delegate.onSelfFailure(ex) == null) {
					CatchUpListenerMultiBranch.this.deactivate();
				} else {
					CatchUpListenerMultiBranch.this.deactivateOnFailure();
				}
				return super.onExceptionalCompletion(ex, caller);
			}
		};
	}

	// @formatter:off
	@Override public void transactionStarted(final IEpoch epoch, final ITransactionInformation transactionInformation) { if (this.state == State.FORWARDING) { this.delegate.transactionStarted(epoch, transactionInformation); } }
	/**
	 * Each callback here, including transactionStarted above, forwards only in FORWARDING. Events
	 * arriving before catch-up ends, or after a failure, are not passed to the delegate.
	 */
	@Override public void transactionRolledBack() { if (this.state == State.FORWARDING) { this.delegate.transactionRolledBack(); } }
	@Override public void transactionCommitted(final IEpoch epoch) { if (this.state == State.FORWARDING) { this.delegate.transactionCommitted(epoch); } }
	@Override public void recordsAddedAsync(final int selectionId, final int logicalPartitionId, final IRecordBlock<? extends IRecordReader> membership, final CountedCompleter<?> parent) { if (this.state == State.FORWARDING) { this.delegate.recordsAddedAsync(selectionId, logicalPartitionId, membership, parent); } }
	@Override public void recordsDeletedAsync(final int selectionId, final int logicalPartitionId, final IRecordBlock<? extends IRecordReader> membership, final CountedCompleter<?> parent) { if (this.state == State.FORWARDING) { this.delegate.recordsDeletedAsync(selectionId, logicalPartitionId, membership, parent); } }
	@Override public void recordsUpdatedAsync(final int selectionId, final int logicalPartitionId, final IRecordBlock<? extends IRecordReader> addedMembership, final IRecordBlock<? extends IRecordReader> removedMembership, final CountedCompleter<?> parent) { if (this.state == State.FORWARDING) { this.delegate.recordsUpdatedAsync(selectionId, logicalPartitionId, addedMembership, removedMembership, parent); } }
	/**
	 * Same FORWARDING check as the callbacks above; a dropped partition is passed on only once
	 * catch-up has succeeded.
	 */
	@Override public void partitionDroppedAsync(final int selectionId, final int partitionId, final List<int[]> indexableOrdinalConstraints, final IRecordBlock<? extends IRecordReader> membership, final CountedCompleter<?> parent) {
		if (this.state == State.FORWARDING) { this.delegate.partitionDroppedAsync(selectionId, partitionId, indexableOrdinalConstraints, membership, parent); }
	}
	// @formatter:on
}
