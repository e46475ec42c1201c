/*
 * Applies schema update actions directly to the stores that produced them, one visit method per
 * action type, with several action types needing no work here. Field updates, index dictionary
 * rebuilds and reference dictionary rebinds each spawn a replacement for every partition's base
 * through updateEachBase, while field initialization fills a column inside the existing bases. A
 * partitioning change runs in two parallel passes: a read pass computes, for each previous record
 * set version, which rows go to which new partition, and a write pass builds the new partitions
 * and replays every epoch oldest first. Both passes share the rewrite context, which supplies the
 * previous versions and the post-update base of each previous base, plus a set of dropped bases.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ChunkCursor;
import com.ixdaro.database.commons.internal.query.DictionarizedToPlainCursorAdapter;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.IAddReferenceAction;
import com.ixdaro.store.structure.IAddStoresAction;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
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
import com.ixdaro.store.structure.graph.IndexKey;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.impl.IdentityHashSet;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.index.ISecondaryRecordIndexTransaction;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.ColumnarRecordSet;
import com.selsaren.store.impl.DatastoreStructuralTransaction;
import com.selsaren.store.impl.MetadataRewriteContext;
import com.selsaren.store.impl.MultiVersionStorePartition;
import com.selsaren.store.impl.PartitionOperationUtil;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreBase;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.impl.StorePartitionBase;
import com.selsaren.store.impl.StorePartitionContent;
import com.selsaren.store.impl.StorePartitionVersion;
import com.selsaren.store.impl.arrays.AArrayCursorWithDefaultValue;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.NoConditionCursorFactory;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IVersionedRecordProcedure;
import com.selsaren.store.record.IVersionedRecordReader;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.selection.ISelection;

import gnu.trove.list.TIntList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The {@link IUpdateActionVisitor visitor} handling in-place schema updates, that is to say in the
 * same stores, on which the updates were produced.
 *
 */
public class InPlaceSchemaUpdates extends AUpdateActionVisitor {

	/** Logger. */
	/* package-private */ static final Logger LOGGER = MessagesDatastore.getLogger(InPlaceSchemaUpdates.class);

	/**
	 * Constructor.
	 * 
	 * @param datastoreTransaction   the datastore transaction driving the whole schema update
	 * @param context                the context of the schema update
	 */
	public InPlaceSchemaUpdates(
			final DatastoreStructuralTransaction datastoreTransaction,
			final MetadataRewriteContext context) {
		super(datastoreTransaction, context);
	}
	
	@Override
	public void visit(IAddStoresAction action) {
		// Nothing to do in place for this action.
	}

	/**
	 * Spawns every record set base of the store into the new record format, applying the per-field
	 * chunk transformations and marking the fields the predicate reports as initialized.
	 */
	@Override
	public void visit(IUpdateFieldsAction action) {
		final String storeName = action.getStoreName();
		LOGGER.info(() -> String.format("Executing IUpdateFieldsAction on %s", storeName));

		// These values are fetched once here, so the per-partition lambda below captures the same
		// objects for every base.
		final IRecordFormat newRecordFormat = action.getRecordFormat().get();
		final IAllocationSettings[] newAllocationSettings = action.getAllocationSettings().get();
		final Map<Integer, ICellFunction> chunkTransformations = action.getChunkTransformations();
		final IntPredicate initializedFieldPredicate = action.getInitializedFieldPredicate();
		
		this.updateEachBase(
				storeName,
				PartitionOperationUtil::getRecordSetBase,
				(currentRecordSetBase) -> currentRecordSetBase.spawnToNewFormat(
						newRecordFormat,
						newAllocationSettings,
						chunkTransformations,
						initializedFieldPredicate));
	}

	@Override
	public void visit(IUpdateIndexesAction action) {
		// Nothing to do in place for this action.
	}

	@Override
	public void visit(IInitializeIndexAction action) {
		// Nothing to do in place for this action.
	}

	@Override
	public void visit(IAddReferenceAction action) {
		// Nothing to do in place for this action.
	}

	@Override
	public void visit(IInitializeReferenceAction action) {
		// Nothing to do in place for this action.
	}

	@Override
	public void visit(ISetIndexDictionariesConcurrentAction action) {
		// Nothing to do in place for this action.
	}

	@Override
	public void visit(IRebuildIndexDictionaryAction action) {
		// On each partition, rebuild the dictionary of the targeted index
		final String storeName = action.getStoreName();
		final IndexKey indexKey = action.getIndexKey();
		LOGGER.info(() -> String.format("Rebuilding index dictionary of store %s on fields: %s", storeName, indexKey.getFields()));

		// The index is looked up in the previous metadata because the bases being rebuilt are the
		// previous ones, whose index positions follow the old schema.
		final IStoreMetadata previousStoreMetadata = this.getPreviousStoreMetadata(storeName);

		// Find the index matching the requested fields in the previous metadata.

		final IInternalDatastoreStructure.IndexType indexType = action.getIndexType();
		final TIntList[] indexFieldPositions = this.getIndexFieldPositions(previousStoreMetadata, indexType);
		final IRecordFormat recordFormat = previousStoreMetadata.getStoreFormat().getRecordFormat();
		// Matching is done on the set of field names, so an index on (b, a) is found for a key
		// listing {a, b}.
		final int previousIndexPosition = this.getIndexPosition(indexKey, indexFieldPositions, recordFormat);

		// Field names are kept in the index's own field order, because buildIndexPointTransformer
		// pairs its transformers with point coordinates by position.
		final List<String> indexFieldNames = IntStream.of(indexFieldPositions[previousIndexPosition].toArray())
				.mapToObj(recordFormat::getFieldName)
				.collect(Collectors.toList());

		final Function<
		IInternalStorePartitionVersion,
		IRecordIndexBase> indexBaseExtractor = PartitionOperationUtil.getIndexExtractor(indexType, previousIndexPosition);

		// Each partition gets its own new dictionary, chosen by the partition id, plus a point
		// transformer built from that action and the ordered field names.
		this.updateEachBase(storeName, indexBaseExtractor, (partitionId, currentIndexBase) -> {
			final BiConsumer<int[], int[]> pointTransformer = this.buildIndexPointTransformer(action, indexFieldNames);
			return currentIndexBase.spawnWithNewDictionary(action.getNewDictionary(partitionId), pointTransformer);
		});
	}

	@Override
	public void visit(IRebindTargetDictionaryAction action) {
		// Update the dictionary of the targeted references
		final String ownerStoreName = action.getStoreName();
		final String referenceName = action.getReferenceName();
		LOGGER.info(() -> String.format("Updating the dictionary used by the reference %s in store %s", referenceName, ownerStoreName));

		final IntFunction<IWritableDictionary<?>> indexDictionaryProvider = action::getNewDictionary;

		// Bases are reached per owner partition, but the dictionary is chosen by the reference's
		// target partition id, so owners in different partitions that point to the same target
		// partition get the same dictionary.
		this.updateEachBase(
				ownerStoreName,
				partition -> PartitionOperationUtil.getReferenceBase(partition, referenceName),
				(currentReferenceBase) -> {
					final IWritableDictionary<?> newIndexDictionary = indexDictionaryProvider.apply(
							currentReferenceBase.getTargetPartitionId());
					return currentReferenceBase.spawnWithNewTargetIndexDictionary(newIndexDictionary);
				});
	}

	/**
	 * Side-effect: indicates the deleted partitions to the {@link MetadataRewriteContext} and unregisters
	 * the store from it.
	 */
	@Override
	public void visit(IUpdatePartitioningAction action) {
		final String storeName = action.getStoreName();
		LOGGER.info(() -> String.format("Updating partitioning of store %s", storeName));

		// Epoch ids are sorted ascending so that both passes below replay the store's history from
		// oldest to newest.
		final List<? extends IInternalStoreVersion> previousStoreVersions = this.context.getPreviousStoreVersions(storeName);
		final List<Long> epochIds = previousStoreVersions.stream()
				.map(IVersion::getEpochId)
				.sorted()
				.collect(Collectors.toList());

		// A synchronized identity set is needed because the parallel read tasks add to it
		// concurrently and bases are compared by identity.
		final Set<IRecordSetBase> droppedBases = Collections.synchronizedSet(IdentityHashSet.create());

		final IStoreMetadata newMetadata = action.getStoreMetadata().get();

		// Read pass: maps each previous record set version to bitmaps of its newly added rows,
		// keyed by new partition id.
		final Map<
		IInternalRecordSetVersion,
		Map<Integer, ? extends IBitmap>> newPartitionIdForEachRecord = this.getNewPartitionIdForEachRecord(
				newMetadata,
				epochIds,
				droppedBases);

		// Only new partition ids that receive at least one row from some version are collected, so
		// a partition no record maps to is never created.
		final Collection<Integer> rewrittenPartitionIds = newPartitionIdForEachRecord.values().stream()
				.map(Map::keySet)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());

		final StoreInternals newInternals = action.getStoreInternals().get();
		// Write pass: returns each committed new partition version with the previous epoch id it
		// replays.
		final Map<StorePartitionVersion, Long> newPartitionVersions = this.createNewPartitionVersions(
				newMetadata,
				newInternals,
				rewrittenPartitionIds,
				newPartitionIdForEachRecord,
				epochIds,
				droppedBases);

		// Record each new partition version with the store version of the same epoch as its parent
		newPartitionVersions.forEach((partitionVersion, previousEpochId) -> {
			// The parent is the previous store version with the same epoch id; orElseThrow fails
			// if no store version exists at that epoch.
			final IStoreVersion parentVersion = previousStoreVersions.stream()
					.filter(storeVersion -> storeVersion.getEpochId() == previousEpochId)
					.findAny()
					.orElseThrow();
			action.recordPartitionVersion(partitionVersion, parentVersion);
		});

		// Update the context to take into account deleted partitions
		this.context.getPreviousStorePartitionBases(storeName).stream()
		.mapToInt(StorePartitionBase::getPartitionId)
		.distinct()
		.filter(previousPartitionId -> !rewrittenPartitionIds.contains(previousPartitionId))
		.forEach(deletedPartitionId -> this.context.indicatePartitionHasBeenDeleted(storeName, deletedPartitionId));

		// Unregister the store from the context
		this.context.unregisterStore(storeName);
	}

	@Override
	public void visit(IInitializeFieldAction action) {
		final String storeName = action.getStoreName();
		final String fieldName = action.getFieldName();
		LOGGER.info(() -> String.format("Initializing field %s in store %s", fieldName, storeName));

		final IStoreMetadata storeMetadata = action.getStoreMetadata().get();
		final ISelection selection = action.getSelection();
		// Builds a cursor factory that reads every row of a partition, flattened to the selected
		// fields, in the selection's format.
		final IRecordFormat selectionFormat = SchemaHelper.getFormat(selection.getFields(), storeMetadata);
		final int[] flatteningInstructions = FlattenInstructionCreator.createInstructions(storeMetadata, selection);
		final NoConditionCursorFactory cursorFactory = new NoConditionCursorFactory(flatteningInstructions, selectionFormat);

		final IRecordFormat recordFormat = storeMetadata.getStoreFormat().getRecordFormat();
		final int fieldIndex = recordFormat.getFieldIndex(fieldName);
		// Values this predicate accepts are written as the field's default rather than stored
		// explicitly.
		final Predicate<Object> useDefault = (value) -> recordFormat.useDefault(fieldIndex, value);
		final Object defaultValue = recordFormat.getDefault(fieldIndex);

		final IDictionaryProvider selectedFieldsDictionaries = action.getSelectedFieldsDictionaries().get();

		final IWritableDictionary<Object> fieldDictionary = action.getFieldDictionary().get();

		// Each chunk of the new column is written through a cursor that applies the default rule
		// and encodes values with the field dictionary.
		final Function<IChunk<?>, IArrayCursor> chunkWriterFactory = chunk -> AArrayCursorWithDefaultValue.create(
				new ChunkCursor(chunk),
				useDefault,
				defaultValue,
				fieldDictionary);

		final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure = action.getProcedure();
		// The procedure is initialized once with the selection format before any partition is
		// processed.
		procedure.init(selectionFormat);

		// Unlike the other visits, the bases are updated in place instead of being spawned.
		this.updateEachBaseInPlace(
				storeName,
				PartitionOperationUtil::getRecordSetBase,
				(partitionId, currentRecordSetBase) -> {
					// One cursor per partition; the adapter turns its dictionary-encoded values
					// back into plain values before they reach the procedure.
					final ICursor cursor = cursorFactory.createAllRowsCursor(datastoreTransaction, storeName, partitionId);
					final DictionarizedToPlainCursorAdapter selectedRecords = new DictionarizedToPlainCursorAdapter(
							cursor,
							selectedFieldsDictionaries);
					currentRecordSetBase.initializeColumn(
							fieldIndex,
							selectedRecords,
							procedure,
							chunkWriterFactory);
				});
	}

	/**
	 * Gets the fields positions of the requested index type on the given store metadata.
	 * 
	 * @param storeMetadata  the metadata from where to get the fields
	 * @param indexType      the index type to focus on
	 * 
	 * @return  an array in which an element at index i contains the positions of the ordered fields of the i'th index
	 */
	private TIntList[] getIndexFieldPositions(
			final IStoreMetadata storeMetadata,
			final IInternalDatastoreStructure.IndexType indexType) {
		// Only unique and secondary indexes are handled; any other type throws
		// UnsupportedOperationException.
		switch (indexType) {
		case UNIQUE:
			return storeMetadata.getUniqueFields();
		case SECONDARY:
			return storeMetadata.getSecondaryFields();
		default:
			throw new UnsupportedOperationException(indexType.toString());
		}
	}

	/**
	 * Returns the position of the first index whose field names, as a set, equal the key's fields;
	 * throws IllegalArgumentException when none matches.
	 */
	private int getIndexPosition(
			final IndexKey indexKey,
			final TIntList[] indexFieldPositions,
			final IRecordFormat recordFormat) {
		final Set<String> fields = indexKey.getFields();
		return IntStream.range(0, indexFieldPositions.length)
				.filter(i -> {
					final Set<String> indexFields = IntStream.of(indexFieldPositions[i].toArray())
							.mapToObj(recordFormat::getFieldName)
							.collect(Collectors.toSet());
					return indexFields.equals(fields);
				})
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Cannot find the index for " + indexKey));
	}

	/**
	 * Builds one field transformer per index field, in index order, and returns a function that
	 * maps each coordinate of an input point through the transformer at the same position.
	 */
	private BiConsumer<int[], int[]> buildIndexPointTransformer(
			final IRebuildIndexDictionaryAction action,
			final List<String> indexFieldNames) {
		final IntUnaryOperator[] transformers = indexFieldNames.stream()
				.map(action::createFieldTransformer)
				.toArray(IntUnaryOperator[]::new);

		final BiConsumer<int[], int[]> pointTransformer = (input, output) -> {
			// The point arity must equal the field count; output must have room for at least
			// input.length values.
			assert transformers.length == input.length : action.getIndexKey();
			final int end = input.length;
			for (int i = 0; i < end; i++) {
				output[i] = transformers[i].applyAsInt(input[i]);
			}
		};
		return pointTransformer;
	}

	/**
	 * Runs one task per previous partition and blocks until every task is done, then returns the
	 * shared identity map filled by those tasks.
	 */
	private Map<IInternalRecordSetVersion, Map<Integer, ? extends IBitmap>> getNewPartitionIdForEachRecord(
			final IStoreMetadata newMetadata,
			final List<Long> epochIds,
			final Set<IRecordSetBase> droppedBases) {

		final IPartitioning newPartitioning = newMetadata.getPartitioning();
		final Map<Integer, Set<IInternalStorePartitionVersion>> previousPartitionVersionsByPartitionId =
				this.context.getPreviousStorePartitionVersions(newMetadata.getName());

		final Map<
		IInternalRecordSetVersion,
		Map<Integer, ? extends IBitmap>> newPartitionIdForEachRecord = Collections.synchronizedMap(new IdentityHashMap<>());

		// The sync's pending count is raised once per submitted task, so invoke below waits for
		// all of them.
		final CompletionSync readingSync = new CompletionSync();

		previousPartitionVersionsByPartitionId.forEach((partitionId, partitionVersions) -> {
			final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(readingSync) {
				private static final long serialVersionUID = 600L;

				@Override
				protected void computeSafely() {
					// Single-element arrays act as mutable locals the lambdas can update: the base
					// seen at the previous epoch and that version's row count.
					final ColumnarRecordSet[] previousRecordSetBase = { null };
					final int[] previousVersionSize = { 0 };

					/* Iterate over the partition versions in epoch order.
					 * A missing partition version means the partition does not exist at that epoch.
					 */
					epochIds.stream()
					.map(epochId -> partitionVersions.stream()
							.filter(partitionVersion -> partitionVersion.getEpochId() == epochId)
							.findAny()
							.orElse(null))
					.forEach(partitionVersion -> {
						// The partition does not exist at this epoch, so its last base is dropped
						// and the size is reset to 0; if the partition reappears later, its rows
						// are scanned from row 0.
						if (null == partitionVersion) {
							// Drop the base as the partition has been destructed
							if (null != previousRecordSetBase[0]) {
								droppedBases.add(previousRecordSetBase[0]);
								previousVersionSize[0] = 0;
							}
							return;
						}

						final IInternalRecordSetVersion recordSetVersion = partitionVersion.getRecords();
						// A different base at this epoch means the partition was re-created, so
						// the old base is dropped and the scan restarts at row 0.
						if (null != previousRecordSetBase[0]
								&& previousRecordSetBase[0] != recordSetVersion.getBase()) {
							// Drop the base as the partition has been re-instantiated with a new base
							droppedBases.add(previousRecordSetBase[0]);
							previousVersionSize[0] = 0;
						}
						previousRecordSetBase[0] = (ColumnarRecordSet) recordSetVersion.getBase();
						final Map<Integer, IBitmap> bitmapsByNewPartitionId = new HashMap<>();
						// Rows are read from the base that replaces the previous one in the
						// context, since earlier actions in this update may have spawned it.
						final ColumnarRecordSet currentRecordSetBase = InPlaceSchemaUpdates.this.context.getNextBase(previousRecordSetBase[0]);

						// Compute the new partitionId for the rows which have been added to this version.
						final int versionSize = recordSetVersion.size();
						currentRecordSetBase.rangeScan(
								recordSetVersion.getEpochId(),
								previousVersionSize[0],
								versionSize,
								(row, record) -> {
									final int newPartitionId = newPartitioning.getPartitionId(record);
									// Each row is set in the bitmap of the partition the new
									// partitioning assigns its record to.
									bitmapsByNewPartitionId.computeIfAbsent(newPartitionId, __ -> new QFSBitmap()).set(row);
									return true;
								});

						newPartitionIdForEachRecord.put(recordSetVersion, bitmapsByNewPartitionId);
						previousVersionSize[0] = versionSize;
					});
				}
			};
			// The count is raised before submitting so the task's completion can never bring it
			// below zero.
			readingSync.addToPendingCount(1);
			partitionVersions.iterator().next().getMixedWorkloadPool().getTransactionPool().submit(task);
		});

		// Blocks until every reading task has completed.
		readingSync.invoke();
		return newPartitionIdForEachRecord;
	}

	/**
	 * Creates one new partition per rewritten id and, in parallel, replays each epoch into it:
	 * rebuilds indexes, appends the rows routed to it, updates references and commits one version
	 * per epoch.
	 */
	private Map<StorePartitionVersion, Long> createNewPartitionVersions(
			final IStoreMetadata newMetadata,
			final StoreInternals newInternals,
			final Collection<Integer> rewrittenPartitionIds,
			final Map<
			IInternalRecordSetVersion,
			Map<Integer, ? extends IBitmap>> newPartitionIdForEachRecord,
			final List<Long> epochIds,
			final Set<IRecordSetBase> droppedBases) {
		final Map<
		StorePartitionVersion,
		Long> newPartitionVersions = Collections.synchronizedMap(new IdentityHashMap<>());

		// Each chunk of a scanned base is completed once by every new partition, so this count
		// tells when the last one has finished with it.
		final int newPartitionCount = rewrittenPartitionIds.size();
		// One completion counter per chunk of each scanned base; the map is filled before any task
		// starts and only read afterwards.
		final Map<ColumnarRecordSet, AtomicIntegerArray> chunksetCounter = new IdentityHashMap<>();
		newPartitionIdForEachRecord.keySet().forEach(recordSetVersion -> chunksetCounter.computeIfAbsent(
				this.context.getNextBase((ColumnarRecordSet) recordSetVersion.getBase()),
				currentRecordSetBase -> new AtomicIntegerArray(currentRecordSetBase.getNumChunks())));

		final CompletionSync writingSync = new CompletionSync();

		// Every new partition base and its multi-version partition are created and registered with
		// the transaction before its task is submitted.
		for (int partitionId : rewrittenPartitionIds) {
			final StoreBase previousStoreBase = this.context.getPreviousStoreBase(newMetadata.getName());
			final StorePartitionBase newPartitionBase = new StorePartitionBase(
					newMetadata,
					newInternals,
					partitionId,
					previousStoreBase.isInitialTransactionPossible(),
					previousStoreBase.getPoolFactory().create(partitionId));
			final MultiVersionStorePartition newMvStorePartition = MultiVersionStorePartition.create(
					newPartitionBase,
					this.datastoreTransaction);
			this.datastoreTransaction.registerNewMvStorePartition(newMvStorePartition);

			final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(writingSync) {
				private static final long serialVersionUID = 600L;

				@Override
				protected void computeSafely() {
					final StorePartitionContent newContent = newPartitionBase.getContent();
					final ColumnarRecordSet newRecordSetBase = (ColumnarRecordSet) newContent.getRecords().getBase();

					final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = newContent.getUniqueIndexes();
					final IUniqueRecordIndexTransaction[] uniqueIndexTransactions = new IUniqueRecordIndexTransaction[mvUniqueIndexes.length];
					final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes = newContent.getSecondaryIndexes();
					final ISecondaryRecordIndexTransaction[] secondaryIndexTransactions = new ISecondaryRecordIndexTransaction[mvSecondaryIndexes.length];
					final List<IMultiVersionConcreteReference> mvReferences = newPartitionBase.getReferences();
					final IConcreteReferenceTransaction[] referenceTransactions = new IConcreteReferenceTransaction[mvReferences.size()];
					// Row count of the new base at the last commit, used to re-index rows already
					// appended in earlier epochs.
					int newVersionSize = 0;

					final IEpochMapper epochMapper = getEpochMapper();

					/* Id of the last chunk scanned for each previous base, so that each chunk completion
					 * is counted only once per new partition.
					 */
					final Map<IRecordSetBase, Integer> lastScannedChunkPerBase = new IdentityHashMap<>(chunksetCounter.size());

					// Epochs are replayed in ascending order so the versions of each new partition
					// are committed in history order.
					for (long epochId : epochIds) {
						// Rebuild the indexes content
						for (int indexPos = 0; indexPos < mvUniqueIndexes.length; indexPos++) {
							final IUniqueRecordIndexTransaction indexTransaction =
									mvUniqueIndexes[indexPos].getOrCreateTransaction();
							indexTransaction.deindexAll();
							uniqueIndexTransactions[indexPos] = indexTransaction;
						}
						for (int indexPos = 0; indexPos < mvSecondaryIndexes.length; indexPos++) {
							final ISecondaryRecordIndexTransaction indexTransaction =
									mvSecondaryIndexes[indexPos].getOrCreateTransaction();
							indexTransaction.deindexAll();
							secondaryIndexTransactions[indexPos] = indexTransaction;
						}
						for (int refPos = 0; refPos < mvReferences.size(); refPos++) {
							referenceTransactions[refPos] = mvReferences.get(refPos).getOrCreateTransaction();
						}
						final IRecordProcedure indexRecordProcedure = (row, record) -> {
							for (final IUniqueRecordIndexTransaction uniqueIndexTransaction : uniqueIndexTransactions) {
								uniqueIndexTransaction.index(record, row);
							}
							for (final ISecondaryRecordIndexTransaction secondaryIndexTransaction : secondaryIndexTransactions) {
								secondaryIndexTransaction.index(record, row);
							}
							return true;
						};
						// Re-index the records already present in the new base.
						newRecordSetBase.scan(epochMapper.rewriteEpoch(epochId), newVersionSize, indexRecordProcedure);

						// Holds the epoch of this epoch id's versions; the assertion checks that
						// every matching version shares the same epoch object.
						final IEpoch[] previousEpoch = { null };
						newPartitionIdForEachRecord.entrySet().stream()
						.filter(entry -> entry.getKey().getEpochId() == epochId)
						.forEach(entry -> {
							final IRecordSetVersion recordSetVersion = entry.getKey();
							assert null == previousEpoch[0] || previousEpoch[0] == recordSetVersion.getEpoch();
							previousEpoch[0] = recordSetVersion.getEpoch();

							final ColumnarRecordSet previousRecordSetBase = (ColumnarRecordSet) recordSetVersion.getBase();
							// Rows of a dropped base are still copied, but with a version marking
							// them deleted at the epoch after this one.
							final boolean isDropped = droppedBases.contains(previousRecordSetBase);
							final ColumnarRecordSet currentRecordSetBase = InPlaceSchemaUpdates.this.context.getNextBase(previousRecordSetBase);

							// Rows of this version that belong to this new partition; records of dropped bases are marked deleted
							final IBitmap rowsToAppend = entry.getValue().get(partitionId);

							// Copies each selected row into the new base and counts chunk
							// completions for the previous base.
							final IVersionedRecordProcedure procedure = new IVersionedRecordProcedure() {

								@Override
								public void process(final int row, final IVersionedRecordReader record) {
									final long previousRowVersion = isDropped
											? ColumnarRecordSet.markDeleted(epochId + 1)
													: record.getVersion();
											final long newRowVersion = epochMapper.rewriteEpoch(previousRowVersion);
											// The appended row's position in the new base is what
											// the indexes and references record.
											final int newRow = newRecordSetBase.appendWithVersion(record, newRowVersion);

											indexRecordProcedure.process(newRow, record);
											for (final IConcreteReferenceTransaction refTransaction : referenceTransactions) {
												refTransaction.ownerUpdated(record, newRow);
											}
								}

								@Override
								public void onChunkCompletion(int chunkId) {
									// A chunk already counted by this task for this base is
									// ignored, so one new partition never counts the same chunk
									// twice.
									final int lastScannedChunk = lastScannedChunkPerBase.getOrDefault(currentRecordSetBase, -1);
									if (chunkId <= lastScannedChunk) {
										return;
									}
									final int completionNumber = chunksetCounter.get(currentRecordSetBase).incrementAndGet(chunkId);
									// The chunk is destroyed once all new partitions have
									// completed it; with 3 new partitions, the third completion
									// destroys it.
									if (completionNumber >= newPartitionCount) {
										currentRecordSetBase.destroyChunk(chunkId, false);
									}
									/* Chunks are expected in ascending order, which the check above relies on. */
									assert chunkId == lastScannedChunk + 1;
									lastScannedChunkPerBase.put(currentRecordSetBase, chunkId);
								}
							};

							// The bitmap is null when this version routed no rows here; complete
							// chunks are still counted so the other partitions can free them.
							if (null != rowsToAppend) {
								currentRecordSetBase.scan(procedure, rowsToAppend);
							} else {
								final int chunkOrder = currentRecordSetBase.getChunkOrder();
								// The number of full chunks is size >>> chunkOrder: size 2500 with
								// chunk order 10 gives 2, so chunks 0 and 1 are counted.
								final int versionLastCompleteChunkId = (recordSetVersion.size() >>> chunkOrder) - 1;
								IntStream.rangeClosed(0, versionLastCompleteChunkId).forEachOrdered(procedure::onChunkCompletion);
							}
						});

						// No previous version exists at this epoch, so nothing is committed for
						// it.
						if (previousEpoch[0] == null) {
							continue;
						}

						// The new version is committed at the mapper's rewritten epoch and is
						// recorded against the previous epoch id it replays.
						final IEpoch rewrittenEpoch = epochMapper.getRewrittenEpoch(previousEpoch[0]);
						newMvStorePartition.ignoreParentTransaction();
						final StorePartitionVersion newPartitionVersion =
								newMvStorePartition.commit(rewrittenEpoch);
						newPartitionVersions.put(newPartitionVersion, epochId);
						// Keeps the committed row count so the next epoch re-indexes exactly these
						// rows.
						newVersionSize = newPartitionVersion.getRecords().size();
					}
					// Called once after the last epoch is committed.
					newMvStorePartition.unsetTransactionContext();
				}
			};
			writingSync.addToPendingCount(1);
			// The task runs on the new partition's own transaction pool.
			newPartitionBase.getMixedWorkloadPool().getTransactionPool().submit(task);
		}

		// Blocks until every new partition has been written.
		writingSync.invoke();
		return newPartitionVersions;
	}
}
