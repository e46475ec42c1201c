/*
 * Applies structural update actions to the partitions of a store during a structural transaction,
 * with one visit method per action type. Index updates, setting index dictionaries concurrent, and
 * adding a reference change partitions; every other action type has an empty body. Changes go
 * through the inherited updateEachPartitionInPlace and updateEachBase, which replace a partition
 * base's content, add a reference, or respawn an index base.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.IInternalStorePartitionVersion;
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
import com.ixdaro.store.structure.impl.AUpdateActionVisitor;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ref.IConcreteReferenceFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.AConcreteReferenceBase;
import com.selsaren.util.impl.QfsLists;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

public class PartitionUpdaterVisitor extends AUpdateActionVisitor {

	static final Logger LOGGER = MessagesDatastore.getLogger(PartitionUpdaterVisitor.class);

	public PartitionUpdaterVisitor(
			DatastoreStructuralTransaction datastoreTransaction,
			MetadataRewriteContext context
	) {
		super(datastoreTransaction, context);
	}

	@Override
	public void visit(IUpdateIndexesAction action) {
		String storeName = action.getStoreName();

		// The message is built by a supplier, so the formatting is skipped when info logging is
		// off.
		LOGGER.info(() -> String.format("Executing IUpdateIndexesAction on store %s", storeName));

		// Each partition gets new unique and secondary indexes from the factories of its store
		// internals. The record set object from the previous content is reused as is.
		updateEachPartitionInPlace(storeName, (partitionId, currentPartitionBase) -> {

			StoreInternals newInternals = currentPartitionBase.getStoreInternals();

			IMultiVersionUniqueRecordIndex[] newUniqueIndexes = newInternals.getUniqueIndexesFactory().create(partitionId);
			IMultiVersionSecondaryRecordIndex[] newSecondaryIndexes = newInternals.getSecondaryIndexesFactory().create(partitionId);

			StorePartitionContent previousContent = currentPartitionBase.getContent();
			StorePartitionContent newContent = new StorePartitionContent(
					previousContent.getRecords(),
					newUniqueIndexes,
					newSecondaryIndexes,
					newInternals.getKeyIndexPosition()
			);

			currentPartitionBase.setContent(newContent);
		});
	}

	@Override
	public void visit(IAddStoresAction action) { }

	@Override
	public void visit(ISetIndexDictionariesConcurrentAction action) {
		String storeName = action.getStoreName();
		IReferenceMetadata referenceMetadata = action.getReferenceMetadata().get();

		LOGGER.info(() -> String.format("Set unique index dictionaries concurrent for reference %s on target store %s", referenceMetadata.getName(), storeName));

		// Gives the position, among the unique indexes of the target store, of the index that the
		// reference relies on.
		int indexPosition = AConcreteReferenceBase.findIndexPositionInTargetStore(referenceMetadata);

		// The list has maxPartitionId + 1 slots, so every id from 0 to the maximum can be set
		// directly. For example, a maximum id of 3 gives 4 slots.
		StoreBase newStoreBase = context.getNextStoreBase(storeName);
		int maxPartitionId = newStoreBase.getMaxPartitionId();

		// Get the current dictionaries as a list (a mutable thread-safe list, filled by each partition)
		List<IWritableDictionary<?>> currentDictionaries = Collections.synchronizedList(QfsLists.createList(maxPartitionId+1));

		// Collect the dictionary of the index in each partition

		updateEachPartitionInPlace(storeName, (partitionId, currentPartitionBase) -> {

			IMultiVersionUniqueRecordIndex mvIndex = currentPartitionBase.getContent().getUniqueIndexes()[indexPosition];

			IWritableDictionary<?> dictionary = mvIndex.getDictionary();
			// Each partition writes only its own slot, indexed by partition id.
			currentDictionaries.set(partitionId, dictionary);
		});

		// Convert the current dictionaries
		IPartitionDictionaryFactory dictionaryFactory = action.getDictionaryFactory().get();
		// The converted list is read by partition id below, so it is expected to keep the same
		// slot order as the input.
		List<IWritableDictionary<?>> newDictionaries = dictionaryFactory.convertToConcurrentDictionaries(currentDictionaries);

		// Extracts the unique index base from a partition version
		Function<IInternalStorePartitionVersion, IRecordIndexBase> indexBaseExtractor = PartitionOperationUtil.getIndexExtractor(
				IInternalDatastoreStructure.IndexType.UNIQUE, indexPosition
		);

		// Update each base
		updateEachBase(storeName, indexBaseExtractor,
				(partitionId, currentIndexBase) -> currentIndexBase.spawnWithNewDictionary(newDictionaries.get(partitionId), null));
	}

	@Override
	public void visit(IRebuildIndexDictionaryAction action) { }



	@Override
	public void visit(IAddReferenceAction action) {
		String refName = action.getReferenceName();
		String ownerStoreName = action.getStoreName();

		LOGGER.info(() -> String.format("Adding reference %s on store %s", refName, ownerStoreName));

		IReferenceMetadata metadata = action.getReferenceMetadata().get();

		// Update the partitions in place
		updateEachPartitionInPlace(ownerStoreName, (partitionId, currentPartitionBase) -> {

			// The position is resolved from the partition base's metadata, which must already list
			// the new reference for the factory lookup to find it.
			int refPosition =
					currentPartitionBase.getMetadata().getReferencePosition(refName);
			IConcreteReferenceFactory factory =
					currentPartitionBase.getStoreInternals().getReferenceFactory(refPosition);
			// This check runs only when assertions are enabled.
			assert factory.getMetadata().equals(metadata) : factory.getMetadata() + " != " + metadata;

			// The reference is created at the latest epoch of the epoch mapper and with the target
			// partition derived from this owner partition.
			IMultiVersionConcreteReference mvRef =
					MultiVersionStorePartition.createConcreteReference(
							factory,
							currentPartitionBase.getMetadata(),
							partitionId,
							getEpochMapper().getLatestEpoch()
					);
			currentPartitionBase.setReference(mvRef);
		});
	}

	@Override
	public void visit(IRebindTargetDictionaryAction action) { }

	@Override
	public void visit(IUpdatePartitioningAction action) { }

	@Override
	public void visit(IUpdateFieldsAction action) { }

	@Override
	public void visit(IInitializeFieldAction action) { }

	@Override
	public void visit(IInitializeIndexAction action) { }

	@Override
	public void visit(IInitializeReferenceAction action) { }

}
