/*
 * Publishes the current contents of a set of aggregate streamed views to a listener once, as a
 * series of transactions, one per branch head. build takes the snapshot heads, of one branch or of
 * all when the branch is null, sorted by epoch, and chains PublishViewTask completers: the first
 * goes from the initial epoch to the first head, each next one from the previous head's epoch to
 * the next head. Each task opens a listener transaction when created, runs every view's aggregate
 * query on its target version with results forwarded to that stream's listener, and commits or
 * rolls back when it completes. One shared completer tracks the chain; the registration exposes
 * its outcome and cancels it on close.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.impl.Epoch;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Manages publishing aggregate stream content once, and completing the attachment directly.
 */
public class OneTimeAggregateFeeder {

    private final IInternalDatabase database;

    /**
     * Each entry pairs a view, whose underlying aggregate query is run, with the stream id its
     * results are forwarded under; every task publishes all entries.
     */
    private final Map<DatastoreAggStreamedView, StreamingViewId> views;

    private final IAsyncCompositeViewListener listener;

    /**
     * A null branch means heads of every branch are published, in one epoch-ordered sequence.
     */
    private final String branch;

    /**
     * Created already complete; build adds a pending count so the chain runs under it, and its
     * completion, failure or cancellation is what the registration's attachment stage and close
     * act on.
     */
    private final CompletableExecutionStage<Void> completer = CompletableExecutionStage.justComplete();

    /**
     * Publish the contents of all branches for datastore views.
     *
     * @param database The database to listen on.
     * @param views    The views to listen on.
     * @param listener The listener that will receive updates.
     * @param branch   The branch to listen on.
     */
    public static IStreamListenerRegistration publishCurrentState(
            final IInternalDatabase database,
            final Map<DatastoreAggStreamedView, StreamingViewId> views,
            final IAsyncCompositeViewListener listener,
            final String branch) {
        // The chain is built and started before this returns; the registration is the caller's
        // handle to wait for or cancel it.
        return new OneTimeAggregateFeeder(
                database,
                views,
                listener,
                branch).build();
    }

    private IStreamListenerRegistration build() {
        // Heads are published in ascending epoch order. The first step starts from INITIAL_EPOCH,
        // and each later step starts from the previous head's epoch: heads at epochs 3, 7 and 9
        // give steps initial→3, 3→7 and 7→9. At least one head must match.
        final List<IInternalDatabaseVersion> branchHeads = this.getHeadsByAscendingEpoch();
        // Reached when the named branch has no head, or when no heads exist at all and the branch
        // is null.
        if (branchHeads.isEmpty()) {
            throw new IllegalArgumentException("No head found for branch " + this.branch);
        }
        // The execute step publishes head 0 from INITIAL_EPOCH; runWhile then adds one task per
        // iteration and returns an empty list once the last head has been reached.
        final CancellableCountedCompleterWithChildren<?> processChain = CompleterChain.from(this.completer)
                .execute(parentCompleter -> Collections.singletonList(new PublishViewTask(
                        parentCompleter,
                        Epoch.INITIAL_EPOCH,
                        branchHeads.get(0)))).andThen()
                .runWhile(new ICompleterChain.ICompleterActionLoop() {

                    // Index of the head most recently used as a target; it starts at 0 because the
                    // execute step already targets head 0.
                    private int branchHeadIdx = 0;

                    @Override
                    public Collection<CountedCompleter<?>> runIteration(
                            CancellableCountedCompleterWithChildren<?> completer) {
                        // With three heads: index 0 gives a task from head 0 to head 1 and moves
                        // to 1; index 1 gives a task from head 1 to head 2 and moves to 2; at
                        // index 2 the test 2 < 2 fails and an empty list is returned.
                        if (this.branchHeadIdx < branchHeads.size() - 1) {
                            final IInternalDatabaseVersion fromVersion = branchHeads.get(
                                    this.branchHeadIdx);
                            // The pre-increment advances the index and picks the next head in one
                            // step, so the next iteration starts from this target.
                            final IInternalDatabaseVersion toVersion = branchHeads.get(
                                    ++this.branchHeadIdx);
                            return Collections.singletonList(new PublishViewTask(
                                    completer,
                                    fromVersion.getEpoch(),
                                    toVersion));
                        } else {
                            return Collections.emptyList();
                        }
                    }
                }).buildChain();
        // Trigger the processing chain manually.
        this.completer.addToPendingCount(1);
        processChain.compute();
        this.completer.tryComplete();
        final CompletionStage<Void> attachmentProcess = this.completeAttachment();
        return new OneTimeRegistration(completer, attachmentProcess);
    }

    /**
     * The attachment stage comes from the shared completer's completion.
     */
    private CompletionStage<Void> completeAttachment() {
        return this.completer.toCompletableStage().whenComplete((nothing, error) -> {
            if (error != null) {
                throw new IxdaRoRuntimeException("Transaction error", error);
            }
        });
    }

    private List<IInternalDatabaseVersion> getHeadsByAscendingEpoch() {
        // snapshotHeads maps branch names to head versions; the filter keeps every entry when
        // branch is null, and sorting by epoch id makes publication run from oldest to newest
        // head.
        return this.database.getVersionAccessor()
                .snapshotHeads()
                .entrySet()
                .stream()
                .filter(e -> this.branch == null || this.branch.equals(e.getKey()))
                .map(Map.Entry::getValue)
                .sorted(Comparator.comparingLong(IVersion::getEpochId))
                .collect(Collectors.toList());
    }

    private OneTimeAggregateFeeder(final IInternalDatabase database,
                                   final Map<DatastoreAggStreamedView, StreamingViewId> views,
                                   final IAsyncCompositeViewListener listener,
                                   final String branch) {
        this.database = database;
        this.views = views;
        this.listener = listener;
        this.branch = branch;
    }

    /**
     * One publication step: it spans from an epoch to a target head version and makes up one
     * listener transaction.
     */
    private final class PublishViewTask extends CancellableCountedCompleter<Void> {

        private final transient IEpoch fromVersion;
        private final transient IInternalDatabaseVersion toVersion;

        public PublishViewTask(final CountedCompleter<?> completer,
                               final IEpoch fromVersion,
                               final IInternalDatabaseVersion toVersion) {
            super(completer);
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            // The transaction info takes the target head's branch, and transactionStarted is
            // called here in the constructor, so the listener sees the start when the task is
            // created, before it computes.
            final TransactionInformation transactionInfo = new TransactionInformation(this.toVersion.getEpoch()
                    .getBranch(),
                    false);
            listener.transactionStarted(this.fromVersion, transactionInfo);
        }

        @Override
        protected void computeSafely() {
            // The task passes itself as the acceptor's task and as the argument of each runAsync
            // call.
            this.publishContentForViews(this);
        }

        @Override
        protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
            // After regular completion the transaction is committed at the target head's epoch.
            super.onRegularCompletion(caller);
            listener.transactionCommitted(this.toVersion.getEpoch());
        }

        @Override
        public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
            // The listener decides the outcome: a null result means the failure was absorbed and
            // the transaction is committed; otherwise it is rolled back. Either way the shared
            // completer is then cancelled with that result, which ends the attachment.
            final Exception rethrownError = listener.onSelfFailure(ex);
            // Commit or roll back the current transaction.
            if (rethrownError == null) {
                listener.transactionCommitted(this.toVersion.getEpoch());
            } else {
                listener.transactionRolledBack();
            }
            // Stop the attachment process.
            OneTimeAggregateFeeder.this.completer.cancel(rethrownError);
            return super.onExceptionalCompletion(ex, caller);
        }

        private void publishContentForViews(final PublishViewTask task) {
            // All views are published inside this one task, so their results share its listener
            // transaction.
            views.forEach((k, v) -> this.publishView(task, k, v));
        }

        private void publishView(
                final PublishViewTask task, final DatastoreAggStreamedView view,
                final StreamingViewId streamId) {
            // Each view's aggregate query runs without parameters on the target version's query
            // runner.
            task.getToVersion()
                    .getQueryRunner()
                    .aggregateQuery(view.getUnderlyingQuery())
                    .withoutParameters()
                    .withAcceptor(new ListenerForwardingAggregateResultAcceptor(
                            streamId,
                            listener.getAggregateListener(streamId),
                            task))
                    .runAsync(task);
        }

        public IEpoch getFromVersion() {
            return this.fromVersion;
        }

        public IInternalDatabaseVersion getToVersion() {
            return this.toVersion;
        }

    }

    @RequiredArgsConstructor
    private static final class OneTimeRegistration implements IStreamListenerRegistration {

        /**
         * The feeder's shared completer; cancelling it stops the whole publication chain.
         */
        private final CancellableCountedCompleter<?> parentCompleter;

        @Getter
        private final CompletionStage<Void> attachmentProcess;

        /**
         * compareAndSet makes sure only the first close cancels, even when close is called again
         * or from several threads.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);

        @Override
        public void close() {
            if (this.closed.compareAndSet(false, true)) {
                this.parentCompleter.cancel(true);
            }
        }

    }

}
