package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.impl.CompiledFilterPreviousResult;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.LazyObject;

import java.util.List;

/**
 * Node to merge back the result on the original nodes via a back reference. The reference is a connection between the
 * child store and the current store. This means we know the matching partitions as we have the data.
 * So this join is 1 (store) to 1 (connected store).
 * <blockquote>
 *
 * <pre>
 * store type (id):
 * StoreRoot(0)               Price(1)
 *   [0 Product]-----------[1 Price]
 *         |
 *         [2 Order]
 *
 *         5 5 6 6 9 9
 * Rows   [0,1,0,1,0,1]
 *
 * Query plan :
 *      &lt; Result 9 &gt; -> first row merge  - &lt; root 9 &gt; OK
 *          Filter SELECT (Product) WHERE id = 10 LIMIT 100
 *          &lt; Store products 6 &gt;  NOK
 *              Result 6 (from store &lt; index 0&gt;) -> second row merge  - &lt; Product 6 &gt; NOK
 *                  Filter JOIN (order) WHERE id = 10 LIMIT 100
 *                  &lt; Store order 5 &gt;  NOK
 *                      Result 5 (from store &lt; index 0&gt;)  - &lt; Order 5 &gt; OK
 *                          Filter SELECT (order) WHERE id = 11 LIMIT 0
 *                          &lt; Store order 5 &gt;  OK
 * </pre>
 *
 * </blockquote>
 *
 * Example of plans generated from this class :
 * <ul>
 * <li> book->write->author where write provide the link id-&gt;author. In this case, we start with wanting a book via
 * the write table.
 * We reduce using an index and then merge the results back to the books via the write children index. Finally the
 * result children index merge back with the original table</li>
 * </ul>
 */
public class RowReferenceMerge extends ABackReferenceRows {

    /**
     * Constructor
     *
     * @param fromNode
     *            the from node
     * @param toNode
     *            the to node
     * @param owning
     *            true if the reference belongs to the toNode, false if it is a incoming reference
     * @param referenceId
     *            the referenceId
     * @param isOuterReference
     *            whether the reference is an outer reference
     */
    public RowReferenceMerge(
            ITreeStoreNode fromNode,
            ITreeStoreNode toNode,
            boolean owning,
            int referenceId,
            boolean isOuterReference) {
        super(fromNode, toNode, owning, referenceId, isOuterReference);
    }

    @Override
    public int getCost() {
        // Fixed cost of this merge, whatever the sizes of the stores.
        return 100;
    }

    @Override
    public String toString() {
        return "RowReferenceMerge [with=" + this.fromNode + ", owning=" + this.owning + ", referenceId=" + this.referenceId + "]";
    }

    @Override
    public String getSummary(IQueriedStore queriedStore) {
        if (this.owning) {
            // The reference is looked up by its id among the reference metadata of the queried
            // store.
            IReferenceMetadata reference = queriedStore.getStore().getReferencesMetadata().get(this.referenceId);
            // Gives for example "Merge rows of X via reference Y." or, for an outer reference,
            // "Outer merge rows of X via reference Y."
            return RowReferenceMerge.getOuterSummary(this.isOuterReference, "merge") + " rows of " + reference.getTargetStoreName()
                    + " via reference " + reference.getName() + ".";
        }
        return RowReferenceMerge.getOuterSummary(this.isOuterReference, "merge") + " rows of " + this.fromNode + " via incoming reference " + this.referenceId;
    }

    /**
     * Builds the first words of a summary, prefixed by "Outer" for an outer reference.
     *
     * @param isOuterReference
     *            whether the reference is an outer reference
     * @param firstWord
     *            the first word of the summary
     * @return the beginning of the summary
     */
    protected static String getOuterSummary(boolean isOuterReference, String firstWord) {
        if (isOuterReference) {
            return "Outer " + firstWord;
        }
        // Capitalises the first letter; firstWord must not be empty, or charAt(0) throws.
        return Character.toUpperCase(firstWord.charAt(0)) + firstWord.substring(1);
    }

    @Override
    public ICompiledPartitionOperation compile(int limit) {
        // The owner of the reference decides whether rows are followed from the current store or
        // collected from incoming references.
        if (this.owning) { // we merge based on a join created by the current store
            return new CompiledOwnReferenceRowMerge(limit);
        }
        return new CompiledIncomingReferenceRowMerge(limit);
    }

    /**
     * Implementation of {@link RowReferenceMerge} when the reference is owned by the current store (ie: book record
     * belongs to the store and has a details{order details} field)
     */
    public class CompiledOwnReferenceRowMerge extends ACompiledBackReferenceRows implements
            ICompiledOwnReferenceOperation {

        /**
         * Constructor
         *
         * @param limit
         *            the limit
         */
        public CompiledOwnReferenceRowMerge(int limit) {
            super(limit);
        }

        @Override
        public IBitmap proceed(IStorePartitionView ownerPartition, IStorePartitionView targetPartition, IMatchingRowsHolder holder) {
            // get partition select
            int toPartitionId = ownerPartition.getPartitionId();

            // query current store to find out which row are result
            IBitmap currentMatchRows = holder.getMatchingRows(RowReferenceMerge.this.toNode, toPartitionId);
            // The to node must have been processed for this partition before this merge runs.
            assert currentMatchRows != null : "The node must have been processed";

            // Optimistic empty optimisation : if the current store returned no rows, don't need to make a back reference
            if (currentMatchRows.isEmpty()) {
                // The shared empty bitmap is read-only, so callers must not write to the returned
                // result.
                return ResultMerger.createEmptyBitmap();
            }

            // check if the user asked for an early stop
            CancellationUtils.checkCurrentInterruption();

            // get all refs from this table to result store
            IConcreteReference concreteReference = ownerPartition.getConcreteReference(RowReferenceMerge.this.referenceId);

            // the partition selected by the reference
            int fromPartition = concreteReference.getTargetPartitionId();
            // rows of the previous store matching this partition. They are linked in the current store.
            IBitmap withRows = holder.getMatchingRows(RowReferenceMerge.this.fromNode, fromPartition);

            // do the filtering to result store rows
            return CompiledFilterPreviousResult.filterViaOwnReference(currentMatchRows, withRows, concreteReference, targetPartition, this.limit,
                    RowReferenceMerge.this.isOuterReference);
        }

        @Override
        public int getReferenceId() {
            return RowReferenceMerge.this.referenceId;
        }

    }

    /**
     * Implementation of {@link RowReferenceMerge} when the reference is owned by a lookup store (ie: order record
     * belongs to the lookup store and has a book{book} field)
     */
    public class CompiledIncomingReferenceRowMerge extends ACompiledBackReferenceRows implements
            ICompiledIncomingReferenceOperation {

        /**
         * Constructor
         *
         * @param limit
         *            the limit
         */
        public CompiledIncomingReferenceRowMerge(int limit) {
            super(limit);
        }

        @Override
        public IBitmap proceed(IStorePartitionView partition,
                List<IStorePartitionView> ownerPartitions,
                List<IConcreteReference> incomingReferences,
                IMatchingRowsHolder holder) {

            // get partition select
            int toPartitionId = partition.getPartitionId();

            // query current store to find out which row are result
            IBitmap currentMatchRows = holder.getMatchingRows(RowReferenceMerge.this.toNode, toPartitionId);
            // The to node must have been processed for this partition before this merge runs.
            assert currentMatchRows != null : "The node must have been proccessed";

            // Optimistic empty optimisation : if the current store returned no rows, don't need to make a back reference
            if (currentMatchRows.isEmpty()) {
                // The shared empty bitmap is read-only, so callers must not write to the returned
                // result.
                return ResultMerger.createEmptyBitmap();
            }

            // a lazy object which construct the bitmap only if the user requires it
            LazyObject<IBitmap> result = ResultMerger.createLazyBitmap(partition.getRecords().size());

            // merge each partition of owner store together
            for (int i = 0, end = ownerPartitions.size(); i < end; i++) {
                IStorePartitionView ownerPartition = ownerPartitions.get(i);

                // check if the user asked for an early stop
                CancellationUtils.checkCurrentInterruption();

                // get match rows for given partition
                IBitmap withRows = this.getFromRows(holder, ownerPartition.getRecords(), ownerPartition.getPartitionId());

                // do the filtering of rows of previous store
                CompiledFilterPreviousResult.searchIncomingReference(withRows, incomingReferences.get(i), partition, result);
            }

            // keep only the rows also matched by the current node, up to the limit
            return ResultMerger.limitRows(result.getValue().and(currentMatchRows), this.limit);
        }

    }

}
