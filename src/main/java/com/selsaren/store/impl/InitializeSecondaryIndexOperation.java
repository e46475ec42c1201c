/*
 * Rebuilds the secondary index at indexPosition for each given store partition version. For each
 * version it takes the rewritten partition base, clears that index's transaction, and indexes
 * every record of the version through a reader on the new base. It then commits the index under
 * the rewritten epoch and records the result as a sub-version.
 */
package com.selsaren.store.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.ixdaro.store.structure.impl.VersionedSchemaUpdates;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.ISecondaryRecordIndexTransaction;
import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetReader;

import java.util.List;

/**
 * This rewrite operation creates a secondary index on an existing datastore.
 */
public class InitializeSecondaryIndexOperation extends VersionedSchemaUpdates.ARewriteVersionOperation {

	/**
	 * The position of the index to create
	 */
	protected final int indexPosition;

	/**
	 * Constructor.
	 *
	 * @param indexPosition The position of the index to create and initialize.
	 * @param versionContext Context to leverage to build new version trees.
	 */
	public InitializeSecondaryIndexOperation(
			int indexPosition,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
		super(versionContext);
		this.indexPosition = indexPosition;
	}

	@Override
	public void rewrite(final List<? extends IInternalStorePartitionVersion> partitionVersions) {
		for (final IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			final StorePartitionBase newPartitionBase = this.versionContext.getRewrittenBase(partitionVersion.getBase());
			final IMultiVersionSecondaryRecordIndex mvIndex =
					newPartitionBase.getContent().getSecondaryIndexes()[indexPosition];
			final ISecondaryRecordIndexTransaction indexTransaction =
					mvIndex.getOrCreateTransaction();
			// Clearing first means the version's records are indexed into an empty transaction
			// rather than on top of whatever entries the transaction already held.
			indexTransaction.deindexAll();

			final IRecordSetReader recordReader = getRecordSetReaderOnNewBase(partitionVersion);

			// The reader must be moved to the row before index is called, because index reads the
			// record's fields through it. Returning true keeps the scan going over every record.
			partitionVersion.getRecords().scan((row, record) -> {
				recordReader.setRow(row);
				indexTransaction.index(recordReader, row);
				return true;
			});

			// The commit uses the epoch rewritten from the source version, so the new index
			// version matches the rewritten tree. It is registered under
			// SecondaryIndexKey(indexPosition).
			final IEpoch newEpoch = this.versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			final ISecondaryRecordIndexVersion newIndexVersion = mvIndex.commit(newEpoch);
			this.versionContext.recordSubVersion(
					newIndexVersion,
					partitionVersion,
					new DatastoreVersionKeys.SecondaryIndexKey(this.indexPosition));
		}
	}
}
