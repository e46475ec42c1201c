package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.JITPrimitiveAggregatesRetrieval;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The base result acceptor. the only thing it does is dispatching the query result to the right
 * visible partition (if any). It does not do any merging.
 */
public class JITQueryResultAcceptor implements IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> {

    protected final JITPrimitiveAggregatesRetrieval parentRetrieval;

    protected final AtomicReferenceArray<IPrimitiveRetrieval> retrievals;

    public JITQueryResultAcceptor(
            final JITPrimitiveAggregatesRetrieval parentRetrieval,
            final IPrimitiveRetrieval[] retrievals) {
        this.parentRetrieval = parentRetrieval;
        // The array is copied into an AtomicReferenceArray. Slots cleared by onResult on one
        // thread are then visible to completeOtherPartitions on another.
        this.retrievals = new AtomicReferenceArray<>(retrievals);
    }

    @Override
    public void onResult(final int storePartitionId,
                         final IInternalAggregatesRetrievalResult result) {
        final IPrimitiveRetrieval retrieval;
        // A partition id past the array, or one whose slot was already cleared, is accepted only
        // if its result is null or empty. A non-empty result there throws.
        if (storePartitionId < this.retrievals.length()
                && (retrieval = this.retrievals.get(storePartitionId)) != null) {
            // There is only one result to expect for each partition, so we can clear the reference
            this.retrievals.set(storePartitionId, null);
            retrieval.tryComplete(result);
        } else if (result != null && !result.isEmpty()) {
            throw new IllegalStateException("Unexpected result in partition " + storePartitionId);
        }
    }

    /**
     * When this is called, we know that no more calls to {@link IPartitionedGenericResultAcceptor#onResult} can be made,
     * and the remaining (non-null) {@link #retrievals} correspond to partitions that never produced a result.
     * These we need to complete with {@code null} (or to {@linkplain IPrimitiveRetrieval#completeExceptionally(Throwable) fail} if the
     * given throwable is non-{@code null}).
     *
     * @param t the throwable if any, {@code null} if no exception.
     */
    protected void completeOtherPartitions(final Throwable t) {
        // Fail/complete any remaining non-null retrieval
        final int numPartitions = this.retrievals.length();
        // Slots already cleared by onResult are null and skipped. A partition that received its
        // result is therefore not completed a second time here.
        for (int p = 0; p < numPartitions; p++) {
            final IPrimitiveRetrieval retrieval = this.retrievals.get(p);
            if (retrieval != null) {
                if (t == null) {
                    retrieval.tryComplete(null);
                } else {
                    retrieval.completeExceptionally(t);
                }
            }
        }
    }


    @Override
    public void complete() {
        completeOtherPartitions(null);
    }

    @Override
    public void completeExceptionally(final Throwable ex) {
        // The compareAndSet lets only the first failure cancel the parent and fail the remaining
        // partitions. Later failures, or failures after another stop, do nothing here.
        if (this.parentRetrieval.getStoppedFlag().compareAndSet(false, true)) {
            // Cancel the parent retrieval
            this.parentRetrieval.cancel(ex);
            completeOtherPartitions(ex);
        }
    }
}
