package com.selsaren.store.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.ixdaro.store.structure.impl.VersionedSchemaUpdates;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.query.impl.DeltaQuery;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.AConcreteReferenceBase;
import com.selsaren.store.ref.impl.AConcreteReferenceTransaction;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * This rewrite operation initializes a reference on each rewritten store partition version.
 */
public class InitializeReferenceOperation extends VersionedSchemaUpdates.ARewriteVersionOperation {
	/**
	 * The metadata of the reference to create.
	 */
	protected final IReferenceMetadata refMetadata;

	/**
	 * Constructor.
	 *
	 * @param refMetadata The metadata of the reference to create.
	 * @param versionContext Context to leverage to build new version trees.
	 */
	public InitializeReferenceOperation(
			IReferenceMetadata refMetadata,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
		super(versionContext);
		this.refMetadata = refMetadata;
	}

	@Override
	public void rewrite(final List<? extends IInternalStorePartitionVersion> partitionVersions) {
		// Keyed by identity, this holds, for each multi-version reference, the last partition
		// version fed into it. It lets a later version sharing the same reference be applied as a
		// delta instead of a full scan.
		final Map<IMultiVersionConcreteReference, IStorePartitionVersion> previousVersions = new IdentityHashMap<>();

		// List order matters: each partition version after the first for a given reference is
		// applied as a delta against the one visited just before it for that reference.
		for (final IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			// Retrieve the current version of the multi-version reference to update.
			final StorePartitionBase currentPartitionBase = this.versionContext.getRewrittenBase(partitionVersion.getBase());
			final String refName = this.refMetadata.getName();
			// The position is read from the rewritten base's metadata, where the new reference
			// exists. It may differ from the position in the old store metadata.
			final int newRefPosition = currentPartitionBase.getMetadata().getReferencePosition(refName);
			final IMultiVersionConcreteReference mvRef = currentPartitionBase.getReferences().get(newRefPosition);
			final AConcreteReferenceTransaction<?> refTransaction = (AConcreteReferenceTransaction<?>) mvRef.getOrCreateTransaction();
			// The transaction is rebased before any record is fed to it, so owner notifications
			// land on the rewritten base.
			updateReferenceTransactionWithCurrentBase(this.versionContext, partitionVersion, refTransaction);

			// put returns the previously mapped version, so null means this reference has not been
			// visited yet.
			final IStorePartitionVersion previousPartitionVersion = previousVersions.put(mvRef, partitionVersion);
			if (previousPartitionVersion == null) {
				// First time visiting this reference
				initializeReference(partitionVersion, refTransaction);
			} else {
				// Update the reference with the delta if it's not the first partition version.
				updateReference(partitionVersion, previousPartitionVersion, refTransaction);
			}

			// Commit the changes.
			final IEpoch newEpoch = this.versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			// One commit per partition version, under its rewritten epoch, so each rewritten
			// version gets its own reference version recorded under the reference name.
			final IConcreteReferenceVersion newRefVersion = mvRef.commit(newEpoch);
			this.versionContext.recordSubVersion(
					newRefVersion,
					partitionVersion,
					new DatastoreVersionKeys.VersionReferenceKey(refName));
		}
	}

	/**
	 * This method takes the previous reference base on top of which a transaction was created, and replaces it with
	 * its rewritten version.
	 *
	 * @param versionContext The context holding the rewritten bases.
	 * @param partitionVersion The store partition version being rewritten.
	 * @param refTransaction The reference transaction whose base is replaced.
	 */
	@SuppressWarnings("unchecked")
	protected static <B extends AConcreteReferenceBase> void updateReferenceTransactionWithCurrentBase(
			final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext,
			final IInternalStorePartitionVersion partitionVersion,
			final AConcreteReferenceTransaction<B> refTransaction) {
		final String refName = refTransaction.getMetadata().getName();

		// The old metadata has no reference with this name, so there is no previous base to swap
		// in. The transaction keeps the base it was created with.
		if (isNewReference(refName, partitionVersion)) {
			// The reference was created in this history version.
			return;
		}

		// The old store metadata is used here, because the previous base lives at the reference's
		// old position.
		final int previousRefPosition = partitionVersion.getStoreMetadata().getReferencePosition(refName);

		final AConcreteReferenceBase previousRefBase = (AConcreteReferenceBase) partitionVersion.getConcreteReference(previousRefPosition).getBase();
		final B newRefBase = (B) versionContext.getRewrittenBase(previousRefBase);
		refTransaction.updateBase(newRefBase);
	}

	/**
	 * Determines if the given reference is a new one in this store partition version.
	 *
	 * @param refName The name of the reference.
	 * @param partitionVersion The current store partition version.
	 *
	 * @return Whether this is a new reference
	 */
	protected static boolean isNewReference(
			final String refName,
			final IInternalStorePartitionVersion partitionVersion) {
		// True only when no reference in the old store metadata carries this name.
		return !partitionVersion.getStoreMetadata()
				.getReferencesMetadata()
				.stream()
				.anyMatch(refMetadata -> refName.equals(refMetadata.getName()));
	}

	/**
	 * Initializes the reference by iterating through all records within the partition, and notifying
	 * the reference the owner has been updated.
	 *
	 * @param partitionVersion The store partition version whose records are scanned.
	 * @param refTransaction The reference transaction to notify.
	 */
	protected void initializeReference(
			final IInternalStorePartitionVersion partitionVersion,
			final IConcreteReferenceTransaction refTransaction) {
		// The reader is built on the rewritten base, while the rows come from the old version's
		// records.
		final IRecordSetReader recordReader = getRecordSetReaderOnNewBase(partitionVersion);
		partitionVersion.getRecords().scan((row, record) -> {
			recordReader.setRow(row);
			refTransaction.ownerUpdated(recordReader, row);
			return true;
		});
	}

	/**
	 * Updates the reference by iterating through the delta between the previous and the
	 * current partition, and notifying the reference the owner has been updated.
	 *
	 * @param newPartitionVersion The current store partition version.
	 * @param previousPartitionVersion The previous store partition version.
	 * @param refTransaction The reference transaction to notify.
	 */
	protected void updateReference(
			final IInternalStorePartitionVersion newPartitionVersion,
			final IStorePartitionVersion previousPartitionVersion,
			final IConcreteReferenceTransaction refTransaction) {
		final IRecordSetReader recordReader = getRecordSetReaderOnNewBase(newPartitionVersion);
		final IStorePartitionUpdate update = DeltaQuery.between(
				previousPartitionVersion,
				newPartitionVersion);
		update.execute(new IStorePartitionUpdate.IProcedure() {
			@Override
			public void recordAdded(final int row) {
				recordReader.setRow(row);
				refTransaction.ownerUpdated(recordReader, row);
			}

			@Override
			public void recordDeleted(final int row) {
				// Nothing to do.
			}

			@Override
			public void recordUpdated(final int deletedRow, final int addedRow) {
				// An update is handled as a delete followed by an add, so only the added row is
				// fed to the reference.
				recordDeleted(deletedRow);
				recordAdded(addedRow);
			}

			@Override
			public void complete() {
				// Nothing to do.
			}
		});
	}
}
