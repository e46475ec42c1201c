package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.ISelection;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Transaction content creating an initial content for every existing partition of the store.
 *
 *
 */
public class InitialTransactionContent extends ATransactionContent {
	/**
	 * @param baseStore
	 * The {@link IMultiVersionStore} used to initialize the {@link ITransactionContent}
	 * @param format
	 * The {@link IRecordFormat} of the store referenced by this content.
	 * @param selectionId
	 * The ID of the {@link ISelection} involving this {@link ITransactionContent}.
	 * @param selection
	 * The {@link ISelection} involving this {@link ITransactionContent}
	 */
	public InitialTransactionContent(
			IMultiVersionStore baseStore,
			IRecordFormat format,
			int selectionId,
			ISelection selection) {
		super(baseStore, format, selectionId, selection, null);
	}

	/**
	 * Builds one content for each partition id from 0 to the max partition id inclusive, skipping
	 * ids with no partition. Returns an empty map when the store has no transaction or the max id
	 * is below 0.
	 */
	@Override
	protected Map<Integer, IPartitionTransactionContent> createPartitionContents(
			IMultiVersionStore baseStore,
			IDatastoreSchemaVersion previousVersion) {
		IStoreTransaction storeTransaction = baseStore.getTransaction();
		if (null != storeTransaction) {
			int maxPartitionId = storeTransaction.getMaxPartitionId();
			if (maxPartitionId >= 0) {
				TIntList myAvailablePartitionIds = new TIntArrayList(maxPartitionId);
				Map<Integer, IPartitionTransactionContent> partitionContent = new HashMap<>(maxPartitionId);

				for (int p = 0; p <= maxPartitionId; p++) {
					IMultiVersionStorePartition partition = storeTransaction.getMultiVersionPartition(p);

					if (partition != null) {
						myAvailablePartitionIds.add(p);

						IStorePartitionView partitionView = partition.getTransaction();
						if (null == partitionView) {
							partitionView = partition.getMostRecentVersion();
						}
						// Keyed by partition id. The selection id, flattening instructions and
						// format are shared by every partition, while the workload pool comes from
						// each partition.
						partitionContent.put(
								p,
								new InitialPartitionTransactionContent(
										baseStore.getTransactionContext(),
										baseStore.getMetadata().getName(),
										p,
										this.selectionId,
										null,
										this.flatteningInstructions,
										this.format,
										partition.getMixedWorkloadPool()));
					}
				}
				return partitionContent;
			}
		}
		return Collections.emptyMap();

	}
}
