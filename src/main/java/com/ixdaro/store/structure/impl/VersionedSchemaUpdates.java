package com.ixdaro.store.structure.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.ixdaro.store.structure.IAddReferenceAction;
import com.ixdaro.store.structure.IAddStoresAction;
import com.ixdaro.store.structure.IInitializeFieldAction;
import com.ixdaro.store.structure.IInitializeIndexAction;
import com.ixdaro.store.structure.IInitializeReferenceAction;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IRebindTargetDictionaryAction;
import com.ixdaro.store.structure.IRebuildIndexDictionaryAction;
import com.ixdaro.store.structure.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.store.structure.IUpdateFieldsAction;
import com.ixdaro.store.structure.IUpdateIndexesAction;
import com.ixdaro.store.structure.IUpdatePartitioningAction;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.DatastoreStructuralTransaction;
import com.selsaren.store.impl.InitializeReferenceOperation;
import com.selsaren.store.impl.InitializeSecondaryIndexOperation;
import com.selsaren.store.impl.InitializeUniqueIndexOperation;
import com.selsaren.store.impl.MetadataRewriteContext;
import com.selsaren.store.impl.PartitionOperationUtil;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A visitor to update the structure of internal data representation in a datastore when its structure (updates on the schema) changes.
 */
public class VersionedSchemaUpdates extends AUpdateActionVisitor {

	static final Logger LOGGER = MessagesDatastore.getLogger(VersionedSchemaUpdates.class);

	protected final List<IDatastoreSchemaVersion> heads;

	/** Version context to create and check versions in the datastore during the update of the schema. */
	protected final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext;

	public VersionedSchemaUpdates(
			DatastoreStructuralTransaction datastoreTransaction,
			MetadataRewriteContext context,
			Collection<? extends IDatastoreSchemaVersion> heads,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
		super(datastoreTransaction, context);

		// Heads are sorted by ascending epoch id, so new-store versions are committed in epoch
		// order. The resulting list is unmodifiable.
		this.heads = heads.stream()
				.sorted(Comparator.comparingLong(IVersion::getEpochId))
				.collect(Collectors.toUnmodifiableList());

		this.versionContext = versionContext;
	}

	@Override
	public void visit(IAddStoresAction action) {
		createVersionsOfNewStores();
	}

	@Override
	public void visit(IInitializeIndexAction action) {
		// Any constant other than UNIQUE or SECONDARY falls to the default branch and throws.
		final IInternalDatastoreStructure.IndexType type = action.getType().get();
		switch (type) {
			case UNIQUE:
				initializeUniqueIndex(action);
				break;
			case SECONDARY:
				initializeSecondaryIndex(action);
				break;
			default:
				throw new UnsupportedOperationException("Unknown type of index " + type.name());
		}
	}

	@Override
	public void visit(IInitializeReferenceAction action) {
		final String ownerStoreName = action.getStoreName();
		LOGGER.info(() -> String.format("Initializing reference %s on store %s", action.getReferenceName(), ownerStoreName));
		InitializeReferenceOperation initReferenceOperation = new InitializeReferenceOperation(action.getReferenceMetadata().get(), versionContext);
		forEachPartition(ownerStoreName, initReferenceOperation);
	}

	@Override
	public void visit(IAddReferenceAction action) {
		// Do nothing
	}

	@Override
	public void visit(ISetIndexDictionariesConcurrentAction action) {
		// Do nothing
	}

	@Override
	public void visit(IUpdateFieldsAction action) {
		// Do nothing
	}

	@Override
	public void visit(IUpdateIndexesAction action) {
		// Do nothing
	}

	@Override
	public void visit(IRebuildIndexDictionaryAction action) {
		// Do nothing
	}

	@Override
	public void visit(IRebindTargetDictionaryAction action) {
		// Do nothing
	}

	@Override
	public void visit(IInitializeFieldAction action) {
		// Do nothing
	}

	@Override
	public void visit(IUpdatePartitioningAction action) {
		// Registers every sub-partition version recorded during repartitioning in the rewrite
		// context, with its parent version and key.
		action.getPartitionVersions().forEach(
				subPartitionVersion -> versionContext.recordSubVersion(
						subPartitionVersion.getPartitionVersion(),
						subPartitionVersion.getParentVersion(),
						subPartitionVersion.getKey()));
	}

	protected void initializeUniqueIndex(IInitializeIndexAction action) {
		assert action.getType().get() == IInternalDatastoreStructure.IndexType.UNIQUE : action;

		LOGGER.info(
				() -> String.format(
						"Initializing unique index on store %s with fields: %s",
						action.getStoreName(),
						action.getFieldNames()));

		// getAsInt throws if the action carries no index position.
		InitializeUniqueIndexOperation initUniqueIndexOperation = new InitializeUniqueIndexOperation(action.getPosition().getAsInt(), versionContext);
		forEachPartition(action.getStoreName(), initUniqueIndexOperation);
	}

	protected void initializeSecondaryIndex(IInitializeIndexAction action) {
		assert action.getType().get() == IInternalDatastoreStructure.IndexType.SECONDARY : action;

		LOGGER.info(
				() -> String.format(
						"Initializing secondary index on store %s with fields: %s",
						action.getStoreName(),
						action.getFieldNames()));

		final InitializeSecondaryIndexOperation initReferenceOperation = new InitializeSecondaryIndexOperation(action.getPosition().getAsInt(), versionContext);
		forEachPartition(action.getStoreName(), initReferenceOperation);
	}

	/**
	 * For each partition id of the store's bases, collects that partition from every previous
	 * store version, oldest epoch first, and passes the list to the operation.
	 */
	protected void forEachPartition(String storeName, final ARewriteVersionOperation action) {

		final List<? extends IInternalStoreVersion> previousStoreVersions = context.getPreviousStoreVersions(storeName);

		// The second callback argument is not used; only the partition id matters here.
		context.forEachBase(storeName, IStorePartitionView::getPartitionId, (partitionId, ignored) -> {

			// Take all sub partition versions associated to the current partition id
			final List<IInternalStorePartitionVersion> previousPartitionVersions = previousStoreVersions.stream()
					.filter(storeVersion -> partitionId <= storeVersion.getMaxPartitionId())
					.map(storeVersion -> storeVersion.getPartition(partitionId))
					.filter(Objects::nonNull)
					.sorted(Comparator.comparingLong(IVersion::getEpochId))
					.collect(Collectors.toList());

			// Triggers the mechanics of version rewriting.
			action.rewrite(previousPartitionVersions);
		});
	}

	/**
	 * For every head, commits each new store at the head's rewritten epoch and records the result
	 * as a sub-version keyed by store name. Example: 2 heads and 3 new stores give 6 commits. With
	 * no new store it returns before logging.
	 */
	protected void createVersionsOfNewStores() {
		final Set<Integer> newStoreIds = datastoreTransaction.getNewStoreIds();
		if (newStoreIds.isEmpty()) {
			return;
		}

		LOGGER.info(() -> "Creating versions of the new stores");

		final IEpochMapper epochMapper = getEpochMapper();

		for (final IDatastoreSchemaVersion dsv : heads) {
			// Commits go under the rewritten epoch of the head, not the head's own epoch.
			final IEpoch newEpoch = epochMapper.getRewrittenEpoch(dsv.getEpoch());
			for (final Integer id : newStoreIds) {
				final IMultiVersionStore mvStore = datastoreTransaction.getStore(id);
				// One commit per store per head. Swapping the loops would change the commit order
				// within a store.
				final IInternalStoreVersion newVersion = mvStore.commit(newEpoch);
				final String storeName = mvStore.getMetadata().getName();
				versionContext.recordSubVersion(newVersion, dsv, new DatastoreVersionKeys.VersionStoreKey(storeName));
			}
		}
	}

	/**
	 * Operation responsible of rewriting the store partition versions.
	 */
	public abstract static class ARewriteVersionOperation {

		/**
		 * Shared context that maps previous record set bases to their rewritten ones.
		 */
		protected final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext;

		protected ARewriteVersionOperation(IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
			this.versionContext = versionContext;
		}

		/**
		 * Rewrite the versions of the previous partition into a version of another base.
		 * @param previousPartitionVersions Versions of the previous partitions.
		 */
		protected abstract void rewrite(List<? extends IInternalStorePartitionVersion> previousPartitionVersions);

		/**
		 * Get a {@link IRecordSetReader reader} on the rewritten base associated to the given partition version.
		 * @param previousPartition Version of the previous partition we want a reader on the new base for.
		 * @return A record set reader on the new base.
		 */
		protected IRecordSetReader getRecordSetReaderOnNewBase(IInternalStorePartitionVersion previousPartition) {
			// The record set base originating the partition.
			final IRecordSetBase previousRecordSetBase = PartitionOperationUtil.getRecordSetBase(previousPartition);

			// The actual record set base of the new partition under creation.
			final IRecordSetBase newRecordSetBase = versionContext.getRewrittenBase(previousRecordSetBase);
			// A fresh reader is created on each call, on the base that replaces the one the given
			// partition came from.
			return newRecordSetBase.createRecordSetReader();
		}
	}

}
