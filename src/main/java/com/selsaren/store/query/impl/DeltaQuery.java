package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionUtil;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.StorePartitionUpdateForDeltaQueries;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelectionMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A custom manager for conducting delta queries. See {@link #execute(long, long)}.
 */
public class DeltaQuery {
	/**
	 * Partition-level messages are logged at FINE only, so they cost nothing unless that level is
	 * enabled.
	 */
	private static final Logger LOGGER = MessagesDatastore.getLogger(DeltaQuery.class);

	/** The schema relative to which all deltas will be computed */
	
	protected final IMultiVersionDatastoreSchema datastoreSchema;
	
	/** The set of {@link IStore} identifiers on which a delta query will be run. */
	protected final Set<Integer> storeIds;
	
	/** Index of baseStoreId -> targetStoreId -> reference indices, used to detect changes in stores based on changes in their references */
	protected final Map<Integer, Map<Integer, Set<Integer>>> storeReferences;

	/** The ids of all the stores targeted by a tracked reference */
	protected final Set<Integer> referenceStoreIds;

	/**
	 * @param selectionsMetadata the metadata of all the selections for which the delta queries should be computed
	 */
	public DeltaQuery(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Set<Integer> storeIds,
			final Collection<ISelectionMetadata> selectionsMetadata) {
		this.datastoreSchema = datastoreSchema;
		this.storeIds = storeIds;
		// Must be created before storeReferences is computed, because getStoreReferences adds the
		// target store ids to this set as a side effect.
		this.referenceStoreIds = new HashSet<>();
		this.storeReferences = getStoreReferences(datastoreSchema, selectionsMetadata);
	}

	/**
	 * @param referenceNames the names of the references to follow
	 */
	public DeltaQuery(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Set<Integer> storeIds,
			final Set<String> referenceNames) {
		this.datastoreSchema = datastoreSchema;
		this.storeIds = storeIds;
		// Must be created before storeReferences is computed, because getStoreReferences adds the
		// target store ids to this set as a side effect.
		this.referenceStoreIds = new HashSet<>();
		this.storeReferences = getStoreReferences(datastoreSchema, referenceNames);
	}

	/**
	 * Holds every store reached through a followed reference. execute queries these stores too,
	 * and not only storeIds.
	 */
	public Set<Integer> getReferenceStoreIds() {
		return referenceStoreIds;
	}

	/**
	 * @return the {@link #storeReferences}
	 */
	public Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences() {
		return storeReferences;
	}

	/**
	 * Computes the {@link #storeReferences} from the given {@link ISelectionMetadata}s.
	 *
	 * @param datastoreSchema the {@link IMultiVersionDatastoreSchema} relative to which all paths of
	 *                        the given {@link ISelectionMetadata}s are interpreted
	 * @param selectionsMetadata the metadata of the selections
	 * @return the {@link #storeReferences}
	 */
	protected Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Collection<ISelectionMetadata> selectionsMetadata) {
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = new HashMap<>(selectionsMetadata.size());
		for (ISelectionMetadata selectionMetadata : selectionsMetadata) {
			int baseStoreId = selectionMetadata.getBaseStoreId();
			// Every selection's base store gets an entry, even when none of its fields follows a
			// reference. Later lookups by base store id then never return null for these stores.
			storeReferences.computeIfAbsent(baseStoreId, id -> new HashMap<>());
			for (AliasedField field : selectionMetadata.getSelection().getFields()) {
				// Each field path is walked from the selection's base store again, because the
				// inner loop moves baseStoreId along the path.
				baseStoreId = selectionMetadata.getBaseStoreId();
				IMultiVersionStore baseStore = datastoreSchema.getStore(baseStoreId);
				final String[] fieldPath = DatastoreSchemaDescriptionUtil.splitPath(DeprecatedDatabaseApi.getExpression(field));
				// The last path element is the field itself. Only the elements before it name
				// references. For a three-element path, two references are followed in order, and
				// the third element is read as a field.
				for (int i = 0; i < fieldPath.length - 1; i++) {
					final List<IReferenceMetadata> references = baseStore.getMetadata().getReferencesMetadata();
					int nbReferences = references.size();
					int index = 0;
					// Linear search by name. The resulting index is the reference's position in
					// the store's reference list, and that position is later passed to
					// getConcreteReference.
					for (; index < nbReferences && !references.get(index).getName().equals(fieldPath[i]); index++);
					// This only checks when assertions are enabled. Otherwise an unknown name
					// leaves index equal to nbReferences, and the list lookup below throws.
					assert (index < nbReferences) : "Could not find field " + fieldPath[i] + " in " + references;

					// Construct storeReferences
					IReferenceMetadata reference = references.get(index);
					IMultiVersionStore targetStore = datastoreSchema.getStore(reference.getTargetStoreName());
					int targetStoreId = targetStore.getMetadata().getId();
					referenceStoreIds.add(targetStoreId);
					storeReferences.computeIfAbsent(baseStoreId, id -> new HashMap<>());
					final Map<Integer, Set<Integer>> baseStoreReferences = storeReferences.get(baseStoreId);
					baseStoreReferences.computeIfAbsent(targetStoreId, id -> new HashSet<>());
					baseStoreReferences.get(targetStoreId).add(index);

					// The next path element is looked up among the references of the store just
					// reached.
					baseStore = targetStore;
					baseStoreId = targetStoreId;
				}
			}
		}
		return storeReferences;
	}

	/**
	 * Computes the {@link #storeReferences} from the names of the references to follow, for every store of the schema.
	 *
	 * @param datastoreSchema the schema whose stores are inspected
	 * @param referenceNames the names of the references to follow
	 * @return the {@link #storeReferences}
	 */
	protected Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Set<String> referenceNames) {
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = new HashMap<>(referenceNames.size());
		// Every store of the schema gets an entry, possibly empty. A lookup by any store id
		// therefore finds a map.
		for (IMultiVersionStore store : datastoreSchema.getStoreGraph().values()) {
			final Map<Integer, Set<Integer>> baseStoreReferenceIndexes = new HashMap<>();
			final List<IReferenceMetadata> baseStoreReferences = store.getMetadata().getReferencesMetadata();
			int nbBaseStoreReferences = baseStoreReferences.size();
			for (int index = 0; index < nbBaseStoreReferences; index++) {
				IReferenceMetadata reference = baseStoreReferences.get(index);
				if (referenceNames.contains(reference.getName())) {
					int targetStoreId = reference.getTargetStoreMetadata().getId();
					baseStoreReferenceIndexes.computeIfAbsent(targetStoreId, id -> new HashSet<>());
					baseStoreReferenceIndexes.get(targetStoreId).add(index);
					referenceStoreIds.add(targetStoreId);
				}
			}
			storeReferences.put(store.getMetadata().getId(), baseStoreReferenceIndexes);
		}
		return storeReferences;
	}

	/**
	 * Computes the {@link IStorePartitionUpdate} between two {@link IStorePartitionVersion} instances for one partition.
	 * This is the base delta-query algorithm: it is a minimal bloc that can be used inside more complex queries,
	 * like {@link #execute(long, long)}.
	 *
	 * @param previousPartition the partition to compare {@code currentPartition} to.
	 * @param currentPartition the partition to compute deltas from.
	 * @return change list. A new instance is created at each call.
	 */
	public IStorePartitionUpdate executePerPartition(
			final IStorePartitionVersion previousPartition,
			final IStorePartitionVersion currentPartition) {
		return between(previousPartition, currentPartition);
	}
	
	/**
	 * Static version of {@link #executePerPartition(IStorePartitionVersion, IStorePartitionVersion)}.
	 *
	 * @param previousPartition the partition to compare {@code currentPartition} to.
	 * @param currentPartition the partition to compute deltas from.
	 * @return change list.
	 */
	public static IStorePartitionUpdate between(
			final IStorePartitionVersion previousPartition,
			final IStorePartitionVersion currentPartition) {
		// At least one of the two partitions must be non-null. Partition id and store name are
		// taken from whichever exists, preferring the current one.
		final IStorePartitionVersion referencePartition = currentPartition == null ? previousPartition : currentPartition;
			
		// Extract partition information.
		final int partitionId = referencePartition.getPartitionId();
		// With no previous partition, changes are searched from epoch 0, so every row of the
		// current partition counts as new.
		final long fromEpoch = previousPartition == null ? 0L : previousPartition.getEpochId();
		
		LOGGER.log(Level.FINE, "Running a DeltaQuery on partition " + partitionId + " of store " + referencePartition.getStoreMetadata().getName());
		
		// Get the change list to fill.
		final IStorePartitionUpdate partitionUpdate = new StorePartitionUpdateForDeltaQueries(
				referencePartition.getStoreMetadata().getName(),
				partitionId);
		
		// The partition no longer exists, so every row it held is reported as deleted.
		if (currentPartition == null) {
			// Special case, nothing has been added.
			// Just remove all rows from the previous partition.
			final IRecordSetVersion records = previousPartition.getRecords();
			records.scan((row, recordReader) -> {
				partitionUpdate.recordDeleted(row);
				return true;
			});
		} else {
			final IRecordSetVersion records = currentPartition.getRecords();
			records.findRowsFromVersion(fromEpoch, previousPartition, partitionUpdate);
		}
				
		return partitionUpdate;
	}
	
	/**
	 * @param fromEpoch the epoch from which all computations should be performed
	 * @param toEpoch the epoch until which all computations should be performed
	 * @param storeId of the store to perform the computations on
	 * @return the changes of each partition of the store, {@code null} for a partition absent from both versions
	 */
	public IStorePartitionUpdate[] executeDeltaQueryPerStore(final long fromEpoch, final long toEpoch, final int storeId) {
		// Epoch 0 means there is no starting version. Every partition is then compared against
		// null, and all its rows are reported as added.
		final IStoreVersion fromStore = fromEpoch == 0L
				? null
				: ((IInternalDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, fromEpoch)).getStore(storeId);
		final IStoreVersion toStore = ((IInternalDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, toEpoch)).getStore(storeId);
		// Partition ids up to the larger maximum of the two versions are visited.
		final int partitionCount = Math.max(toStore.getMaxPartitionId(), fromStore == null ? -1 : fromStore.getMaxPartitionId()) + 1;
		
		// Execute the delta query for each partition.
		final IStorePartitionUpdate[] changesPerPartition = new StorePartitionUpdateForDeltaQueries[partitionCount];
		for (int partitionId = 0; partitionId < partitionCount; partitionId++) {
			final IStorePartitionVersion toPartition = toStore.getPartition(partitionId);
			final IStorePartitionVersion fromPartition = fromEpoch == 0L ? null : fromStore.getPartition(partitionId);

			// If a partition does not exist for a certain version of a store it is simply not set in the version history.
			if (toPartition == null && fromPartition == null) {
				changesPerPartition[partitionId] = null;
			} else {
				changesPerPartition[partitionId] = executePerPartition(fromPartition, toPartition);
			}
		}

		return changesPerPartition;
	}

	/**
	 * Execute the delta query from the given epoch to the most recent epoch of the datastore.
	 * To compare two given epochs, use {@link #execute(long, long)}.
	 *
	 * @param fromEpoch the epoch to compute from
	 * @return a mapping between store ids and partition updates
	 */
	public Map<Integer, IStorePartitionUpdate[]> execute(final long fromEpoch) {
		return execute(fromEpoch, datastoreSchema.getMostRecentVersion().getEpochId());
	}

	/**
	 * Execute the delta query between the two given epochs.
	 *
	 * @param fromEpoch the first epoch that the delta update should be computed from.
	 * @param toEpoch   the last epoch in which an update might be reported
	 * @return a mapping between {@link IStore} IDs and a list of changes for each of its existing {@link IStorePartition}s
	 */
	public Map<Integer, IStorePartitionUpdate[]> execute(long fromEpoch, long toEpoch) {
		final Map<Integer, IStorePartitionUpdate[]> storeChanges  = new HashMap<>();
		
		// Handle case when epoch ids are given in an inconsistent order
		final boolean needSwap = fromEpoch > toEpoch;
		// The deltas are always computed from the older to the newer epoch. Added and deleted are
		// swapped at the end, so the result still reads in the order requested. For example,
		// execute(10, 5) computes 5 to 10, and a row added in that range is reported as deleted.
		if (needSwap) {
			final long tmpEpoch = fromEpoch;
			fromEpoch = toEpoch;
			toEpoch = tmpEpoch;
		}
				
		// We will need maybe some information from the referenced stores as well
		final List<Integer> allStoreIds = new ArrayList<>(storeIds);
		// Referenced stores are queried as well, so their changes can be folded into the stores
		// that reference them.
		allStoreIds.addAll(referenceStoreIds);

		// Execute the delta query on each store.
		for (int storeId : allStoreIds) {
			storeChanges.put(storeId, executeDeltaQueryPerStore(fromEpoch, toEpoch, storeId));
		}
		
		// For partitions where references have changed, we need to add delta infos on those rows in the result set.
		final IDatastoreSchemaVersion datastoreNew = (IDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, toEpoch);
		final IDatastoreSchemaVersion datastoreOld =
				fromEpoch == 0L ? null : (IDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, fromEpoch);
		// datastoreOld is null when fromEpoch is 0. Referenced stores then have no previous
		// version.
		integrateReferenceStoreChanges(storeChanges, datastoreOld, datastoreNew);

		// Put back the updates in the proper order if needed
		if (needSwap) {
			// Swapping comes after integration, so rows flagged for referenced updates are swapped
			// together with the rest.
			swap(storeChanges);
		}

		return storeChanges;
	}

    /**
	 * A method to integrate the results of each reference query into its 'base' query, i.e., the query of the store the
	 * reference was first made from.
	 *
	 * @param storeChanges the base query results
	 * @param datastoreOld the previous version to compare against
	 * @param datastoreNew the current version to compare to
	 */
	public void integrateReferenceStoreChanges(
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final IDatastoreSchemaVersion datastoreOld,
			final IDatastoreSchemaVersion datastoreNew) {
		// Shared across all roots, so a store reachable from several requested stores is
		// integrated only once.
		final Set<Integer> updated = new HashSet<>(storeChanges.keySet().size());
		for (int storeId : storeIds) {
			if (!updated.contains(storeId)) {
				integrateAllReferenceStoreChangesIntoBase(updated, storeChanges, datastoreOld, datastoreNew, storeId);
			}
		}
	}

	/**
	 * A recursive method to handle dynamically integrating all reference stores into a base store, even when that
	 * base store is itself a reference of another store. The stores are processed in order of decreasing "depth",
	 * i.e., stores that are furthest from the base query are processed first.
	 *
	 * @param updated to identify already processed stores
	 * @param storeChanges the base and reference query results
	 * @param datastoreOld the previous version to compare against
	 * @param datastoreNew the current version to compare to
	 * @param baseStoreId the store id of the current base store
	 */
	protected void integrateAllReferenceStoreChangesIntoBase(
			final Set<Integer> updated,
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final IDatastoreSchemaVersion datastoreOld,
			final IDatastoreSchemaVersion datastoreNew,
			final int baseStoreId) {
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = getStoreReferences();
		final IStoreVersion baseStore = datastoreNew.getStore(baseStoreId);
		// storeReferences must hold an entry for baseStoreId. Otherwise this lookup returns null.
		for (int refStoreId : storeReferences.get(baseStoreId).keySet()) {
			// Deeper stores are integrated first. A referenced store's changes then already
			// include the changes of its own referenced stores before being folded into this base.
			if (storeReferences.containsKey(refStoreId) && !updated.contains(refStoreId)) {
				integrateAllReferenceStoreChangesIntoBase(updated, storeChanges, datastoreOld, datastoreNew, refStoreId);
			}
			integrateSingleReferenceResultIntoBase(
					baseStore,
					datastoreOld != null ? datastoreOld.getStore(refStoreId) : null,
					datastoreNew.getStore(refStoreId),
					storeChanges.get(baseStoreId),
					storeChanges.get(refStoreId));
		}
		// The store is marked only after all its targets have been integrated.
		updated.add(baseStoreId);
	}

	/**
	 * Adds all updates that were made to a reference store to the given base store change list.
	 *
	 * <p>
	 *     The algorithm uses the {@link IReferenceMetadata#getTargetFieldPositions()} to find the referencing records
	 *     in the base store.
	 * </p>
	 *
	 * @param baseStore the base store where updates occurred
	 * @param previousReferencedStore the referenced store at the start epoch
	 * @param newReferencedStore the referenced store at the end epoch
	 * @param baseStoreChanges the base store changes to be updated
	 * @param referencedStoreChanges the referenced store changes between the start and end epochs
	 */
	protected void integrateSingleReferenceResultIntoBase(
			final IStoreVersion baseStore,
			final IStoreVersion previousReferencedStore,
			final IStoreVersion newReferencedStore,
			final IStorePartitionUpdate[] baseStoreChanges,
			final IStorePartitionUpdate[] referencedStoreChanges) {
		final int nbPartitions = baseStoreChanges.length;
		final int bStoreId = baseStore.getMetadata().getId();
		final int rStoreId = newReferencedStore.getMetadata().getId();

		// Loop on all partitions of the base store
		for (int basePartitionId = 0; basePartitionId < nbPartitions; basePartitionId++) {
			final IStorePartitionUpdate bPartitionChanges = baseStoreChanges[basePartitionId];
			// A null entry means the base partition is absent from both versions, so nothing is
			// reported there.
			if (bPartitionChanges != null) {
				final IStorePartitionVersion bPartition = baseStore.getPartition(basePartitionId);
				// The partition is gone from the newer version, so all its rows are already deleted.
				if (bPartition == null) {
					continue;
				}
				// Each index is the position of a followed reference in the base store's reference
				// list that targets the referenced store.
				for (int selectionIndex : storeReferences.get(bStoreId).get(rStoreId)) {
					final IConcreteReference reference = bPartition.getConcreteReference(selectionIndex);

					// Collect the partitions that need to be verified in each store
					int rPartitionId = reference.getTargetPartitionId();
					final IStorePartitionVersion rPartitionOld =
							previousReferencedStore != null ? previousReferencedStore.getPartition(rPartitionId) : null;
					final IStorePartitionVersion rPartitionNew =
							newReferencedStore.getPartition(rPartitionId);

					// If the target partition is null in both versions, then there was no update.
					if (rPartitionOld == null && rPartitionNew == null) {
						continue;
					}

					// Collect records sets for more efficient dictionarization
					final IRecordSetVersion recordsOld = rPartitionOld != null ? rPartitionOld.getRecords() : null;
					final IRecordSetVersion recordsNew = rPartitionNew != null ? rPartitionNew.getRecords() : null;
					
					// Collect all the points that were updated in the referenced store and transform them into a list
					// of integer arrays whose contents are the dictionarized representations of each added or deleted
					// record
					final List<int[]> targetPoints =
							storePartitionUpdateToTargetPoints(
									referencedStoreChanges[rPartitionId],
									recordsOld,
									recordsNew,
									reference.getMetadata().getTargetFieldPositions()
							);
					// Extract the base store rows that are referenced by the target points
					final IBitmap baseStoreRows = reference.getReferencingRows(bPartition, targetPoints);
					// A null bitmap means no base row references the changed records.
					if (baseStoreRows != null) {
						// Transform these rows into updates
						baseStoreRows.forEachBit(row -> {
							bPartitionChanges.referencedRecordUpdated(row);
							return true;
						});
					}
				}
			}
		}
	}


	/**
	 * Transform the given {@link IStorePartitionUpdate} into a list of integer arrays containing dictionarized identification
	 * elements.
	 *
	 * <p>Knowing the positions of the target fields, each record of the {@link IStorePartitionUpdate} is represented by an
	 * integer array whose entries are the dictionarized values of those fields.</p>
	 *
	 * @param partitionUpdate the {@link IStorePartitionUpdate} to be transformed
	 * @param recordsOld the record set of the old version
	 * @param recordsNew the record set of the new version
	 * @param targetFields the positions of the fields that will be dictionarized
	 * @return a {@link List} of integer arrays containing dictionarized values
	 */
	protected List<int[]> storePartitionUpdateToTargetPoints(
			final IStorePartitionUpdate partitionUpdate,
			final IRecordSetVersion recordsOld,
			final IRecordSetVersion recordsNew,
			final int[] targetFields) {
		// Without an update, the size of the old record set is used, and recordsOld must then be
		// non-null.
		int capacity = partitionUpdate == null ?
				recordsOld.size() : partitionUpdate.getNbRecordsAdded() + partitionUpdate.getNbRecordsDeleted();
		final List<int[]> targetPoints = new ArrayList<>(capacity);
		// shortcut for full partition removal
		if (partitionUpdate == null &&
				recordsNew == null && recordsOld != null) {
			
			// The partition was removed entirely, so the key of every old row is collected.
			recordsOld.scan((row, record) -> {
				targetPoints.add(recordsOld.readDictionarizedFields(row, targetFields));
				return true;
			});
		}else {
			// Added rows are read from the new record set and deleted rows from the old one, since
			// each row id belongs to its own version.
			partitionUpdate.execute(new IStorePartitionUpdate.IProcedure() {
				
				@Override
				public void recordAdded(int row) {
					targetPoints.add(recordsNew.readDictionarizedFields(row, targetFields));
				}
				
				@Override
				public void recordDeleted(int row) {
					targetPoints.add(recordsOld.readDictionarizedFields(row, targetFields));
				}
				
				@Override
				public void recordUpdated(int deletedRow, int addedRow) {
					// For an update, only the key of the new row is collected.
					targetPoints.add(recordsNew.readDictionarizedFields(addedRow, targetFields));
				}
				
				@Override
				public void complete() {
					// do nothing
				}
				
			});
		}
						

		return targetPoints;
	}

	/**
	 * Swap deleted/added records in the given map.
	 *
	 * @param originalUpdates where to swap the partition updates
	 */
	protected void swap(final Map<Integer, IStorePartitionUpdate[]> originalUpdates) {
		// Every non-null entry is expected to be a StorePartitionUpdateForDeltaQueries, which
		// executeDeltaQueryPerStore ensures by the array it creates.
		for (IStorePartitionUpdate[] partitionUpdates : originalUpdates.values()) {
			for (IStorePartitionUpdate partitionUpdate : partitionUpdates) {
				if (partitionUpdate != null) {
					((StorePartitionUpdateForDeltaQueries) partitionUpdate).swap();
				}
			}
		}
	}
}
