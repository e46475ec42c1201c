package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.ixdaro.store.structure.impl.VersionedSchemaUpdates;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.KeyConstraintViolationException;

import java.util.Arrays;
import java.util.List;

/**
 * This rewrite operation creates a unique index on an existing datastore.
 *
 */
public class InitializeUniqueIndexOperation extends VersionedSchemaUpdates.ARewriteVersionOperation {

	/**
	 * The position of the index to create
	 */
	protected final int indexPosition;

	/**
	 * Constructor.
	 * @param indexPosition The position of the index to create and initialize.
	 * @param versionContext Context to leverage to build new version trees.
	 */
	public InitializeUniqueIndexOperation(
			final int indexPosition,
			final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
		super(versionContext);
		this.indexPosition = indexPosition;
	}

	@Override
	public void rewrite(final List<? extends IInternalStorePartitionVersion> partitionVersions) {
		for (final IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			final StorePartitionBase newPartitionBase = this.versionContext.getRewrittenBase(partitionVersion.getBase());
			final IStoreMetadata storeMetadata = newPartitionBase.getMetadata();
			final IMultiVersionUniqueRecordIndex mvIndex =
					newPartitionBase.getContent().getUniqueIndexes()[indexPosition];
			final IUniqueRecordIndexTransaction indexTransaction = mvIndex.getOrCreateTransaction();
			// The transaction is cleared so the scan below rebuilds the whole unique index for
			// this partition version.
			indexTransaction.deindexAll();

			final IRecordSetReader recordReader = getRecordSetReaderOnNewBase(partitionVersion);

			// Any IxdaRoRuntimeException raised by the scan is reported as a duplicate key,
			// with the cause kept. It is thrown before the commit, so nothing is committed for
			// this partition version, while earlier versions in the loop stay committed.
			try {
				partitionVersion.getRecords().scan((row, record) -> {
					recordReader.setRow(row);
					final int previousRow = indexTransaction.index(recordReader, row);
					// Integer.MAX_VALUE means no earlier row holds this key. Any other value is
					// the row already holding it, which makes a duplicate.
					if (previousRow != Integer.MAX_VALUE) {
						final int[] uniqueFields = storeMetadata.getUniqueFields()[indexPosition].toArray();
						// Both conflicting records are carried: the one being scanned and the one
						// at the earlier row.
						throw new KeyConstraintViolationException(
								record,
								partitionVersion.getRecords().read(previousRow),
								storeMetadata,
								newPartitionBase.getStoreInternals().getDictionaryProvider(),
								uniqueFields,
								partitionVersion.getPartitionId());
					}
					return true;
				});
			} catch (IxdaRoRuntimeException exception) {
				// We couldn't index the records, because there was at least one violated key constraint
				final int[] uniqueFields = storeMetadata.getUniqueFields()[indexPosition].toArray();
				// Field indexes are turned into names only for the error message.
				final String[] fieldNames = new String[uniqueFields.length];
				for (int i = 0; i < uniqueFields.length; i++) {
					fieldNames[i] = storeMetadata.getStoreFormat().getRecordFormat().getFieldName(uniqueFields[i]);
				}
				throw new IllegalArgumentException(
					"Could not add an unique index on fields "
						+ Arrays.toString(fieldNames)
						+ ": the store "
						+ storeMetadata.getName()
						+ " contains records that share the same values on the given fields.",
					exception);
			}
			final IEpoch newEpoch = versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			final IInternalUniqueRecordIndexVersion newIndexVersion = mvIndex.commit(newEpoch);
			versionContext.recordSubVersion(
					newIndexVersion,
					partitionVersion,
					new DatastoreVersionKeys.UniqueIndexKey(indexPosition));
		}
	}

}
