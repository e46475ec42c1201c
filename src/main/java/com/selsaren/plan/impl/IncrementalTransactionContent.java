/*
 * Builds, keyed by partition id, the content describing what the store's current transaction did
 * to each partition. createPartitionContents walks ids 0 through the transaction's max partition
 * id. It pairs each live partition with its update impact and each dropped partition with that
 * partition's most recent version. With no transaction or a negative max id, the result is an
 * empty map.
 */
package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.ISelection;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncrementalTransactionContent extends ATransactionContent {

	protected final IDatastoreSchemaVersion previousVersion;

	public IncrementalTransactionContent(
			IMultiVersionStore baseStore,
			IRecordFormat format,
			int selectionId,
			ISelection selection,
			IDatastoreSchemaVersion previousVersion) {
		super(baseStore, format, selectionId, selection, previousVersion);
		this.previousVersion = previousVersion;
	}

	@Override
	protected Map<Integer, IPartitionTransactionContent> createPartitionContents(IMultiVersionStore baseStore, IDatastoreSchemaVersion previousVersion) {
        final IStoreTransaction storeTransaction = baseStore.getTransaction();
        // Without a store transaction there is nothing to describe, so the empty map at the end is
        // returned.
        if (null != storeTransaction) {

            // Copy the dropped partitions as entries are removed at each iteration
            final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPairs = new TIntObjectHashMap<>(storeTransaction.getDroppedPartitions());

            // Create the contents
            final int maxPartitionId = storeTransaction.getMaxPartitionId();
            // A negative max id means there are no partition ids to walk.
            if (maxPartitionId >= 0) {

                final TIntList myAvailablePartitionIds = new TIntArrayList(maxPartitionId);
                final Map<Integer, IPartitionTransactionContent> partitionContents = new HashMap<>(maxPartitionId);

                // Example: with max id 2, partition 0 updated, partition 1 live but unchanged, and
                // partition 2 gone but dropped, the map is {0: incremental content, 1: null, 2:
                // drop content}. An id with neither a live partition nor a drop gets no entry.
                for (int partitionId = 0; partitionId <= maxPartitionId; partitionId++) {
                    final IMultiVersionStorePartition partition = storeTransaction.getMultiVersionPartition(partitionId);
                    // Removing the id from the copy marks its drop as handled, so after the loop
                    // only drops with ids above maxPartitionId would remain.
                    final IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPairs.remove(partitionId);
                    final IPair<List<int[]>, IStorePartitionVersion> versionedPair;
                    if (pair == null) {
                        versionedPair = null;
                    } else {
                        // The dropped partition is read at its most recent version; the int-array
                        // list is passed on unchanged.
                        versionedPair = new Pair<List<int[]>, IStorePartitionVersion>(pair.getLeft(), pair.getRight().getMostRecentVersion());
                    }

                    if (partition != null) {
                        final IStorePartitionTransaction partitionTransaction = partition.getTransaction();
                        final IStorePartitionUpdate partitionUpdate;
                        if (partitionTransaction != null) {
                            partitionUpdate = partitionTransaction.getImpact();
                        } else {
                            partitionUpdate = null;
                        }

                        // A missing partition transaction or impact counts as size 0.
                        final int updateSize = partitionUpdate != null ? partitionUpdate.size() : 0;
                        final boolean createContent;
                        if (pair != null || updateSize > 0) {
                            // Dropped partition or potentially updates present
                            createContent = true;
                        } else {
                            // Nothing happened with this partition
                            createContent = false;
                        }

                        final IncrementalPartitionTransactionContent partitionContent;
                        if (createContent) {
                            // Here previousVersion is the method parameter, which shadows the
                            // field, so the value does not depend on the field having been
                            // assigned.
                            partitionContent = new IncrementalPartitionTransactionContent(
                                previousVersion,
                                baseStore.getTransactionContext(),
                                baseStore.getMetadata().getName(),
                                partitionId,
                                selectionId,
                                partition,
                                flatteningInstructions,
                                format,
                                partition.getMixedWorkloadPool(),
                                partitionUpdate,
                                versionedPair);
                        } else {
                            // A live partition with no change still gets a key, mapped to null.
                            partitionContent = null;
                        }

                        // Save the partition content
                        partitionContents.put(partitionId, partitionContent);

                    } else if (pair != null) {
                        // The partition only got dropped
                        final DropPartitionTransactionContent partitionContent = new DropPartitionTransactionContent(
                            previousVersion,
                            baseStore.getMetadata().getName(),
                            partitionId,
                            selectionId,
                            format,
                            flatteningInstructions,
                            versionedPair);

                        partitionContents.put(partitionId, partitionContent);
                        myAvailablePartitionIds.add(partitionId);
                    }
                }
                // With assertions enabled, a leftover drop means its id was above maxPartitionId
                // and the assertion fails; with assertions disabled, such drops are left out of
                // the result.
                assert droppedPairs.isEmpty() : "This code assume maxPartitionId is never decremented: " + baseStore.getMetadata().getName();
                return partitionContents;
            }
        }
        return Collections.emptyMap();
    }

}
