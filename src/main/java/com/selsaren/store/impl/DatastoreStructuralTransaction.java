package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IStructureUpdatePlan;
import com.ixdaro.store.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.store.structure.impl.InPlaceSchemaUpdates;
import com.ixdaro.store.structure.impl.StoreMetadataHolder;
import com.ixdaro.store.structure.impl.StructureDictionaryManager;
import com.ixdaro.store.structure.impl.VersionedSchemaUpdates;
import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.index.impl.AUniqueRecordIndexBase;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.AConcreteReferenceBase;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.util.impl.QfsLists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Allows updating schema structure, changing several stores in the same transaction in a full
 * copy.
 * <p>
 * When prepared, the transaction rewrites the bases of all retained stores and partitions, builds
 * the new datastore base and rewrites the versions of all branch heads. On commit, the rewritten
 * heads are recorded in the history of the new base.
 */
public class DatastoreStructuralTransaction implements ITransaction, IDatastoreTransactionContext {

  /**
   * The current version of the datastore being updated.
   */
  protected final DatastoreSchemaBase previousBase;
  /**
   * The current structure.
   */
  protected final IInternalDatastoreStructure previousStructure;

  /**
   * The new datastore base created by this transaction.
   * <p>
   * Defined only when this transaction is prepared, cleared on commit or rollback.
   */
  protected DatastoreSchemaBase newBase;

  /**
   * The new structure.
   */
  protected final IInternalDatastoreStructure newStructure;

  /**
   * A hook to be called with the last rewritten head on commit.
   */
  protected final Consumer<DatastoreSchemaVersion> onCommit;

  /**
   * The plan to update the structure.
   */
  protected final IStructureUpdatePlan plan;

  /**
   * An object mapping epoch ids from an old epoch to its corresponding epoch in the new
   * tree of version.
   * <p>
   * Used to rewrite the version history.
   */
  protected final IEpochMapper epochMapper;

  /**
   * Rewritten versions of the heads of the branches of the epoch mapper.
   */
  protected List<IInternalDatastoreSchemaVersion> newHeads;

  /**
   * The history of versions of the datastore schema.
   */
  protected final IVersionHistory<IInternalDatastoreSchemaVersion> history;

  /**
   * The deferred actions to perform after the commit, such as unsetting the transaction context of
   * the new stores.
   */
  protected final List<Runnable> afterCommitActions;

  /**
   * Partitions registered for the new base, at most one per store name and partition id. They
   * replace the previous partition at the same id when store partitions are respawned.
   */
  protected final Set<MultiVersionStorePartition> newMvPartitions = new HashSet<>();

  /**
   * A helper object used to rewrite base and store version.
   */
  private MetadataRewriteContext baseContext;

  public DatastoreStructuralTransaction(
      DatastoreSchemaBase currentBase,
      IInternalDatastoreStructure updatedStructure,
      IStructureUpdatePlan updatePlan,
      Consumer<DatastoreSchemaVersion> onCommit,

      List<Runnable> afterCommitActions,
      IEpochMapper epochMapper) {
    this.previousBase = currentBase;
    this.previousStructure = currentBase.getDatastoreStructure();
    this.newStructure = updatedStructure;
    this.plan = updatePlan;
    this.onCommit = onCommit;
    this.afterCommitActions = afterCommitActions;
    this.epochMapper = epochMapper;
    this.history = currentBase.getVersionHistory();
  }

  /**
   * Returns the version of the datastore's schema prior to the update.
   *
   * @return the initial metadata
   */
  public IDatastoreSchemaMetadata getPreviousDatastoreMetadata() {
    return this.previousBase.getQueryMetadata().getMetadata();
  }

  @Override
  public int getMaxStoreId() {
    // The new base exists only between prepareCommit and commit or rollback. Outside that window,
    // these accessors throw.
    if (newBase != null) {
      return newBase.getMaxStoreId();
    } else {
      throw new IllegalStateException("The new structure is not defined yet");
    }
  }

  @Override
  public IMultiVersionStore getStore(int id) {
    if (newBase != null) {
      // An unknown id fails with a NullPointerException naming the id.
      return Objects.requireNonNull(
          newBase.getStore(id),
          () -> "Store " + id + " is not defined."
      );
    } else {
      throw new IllegalStateException("The new structure is not defined yet");
    }
  }

  @Override
  public MultiVersionStore getStore(String storeName) {
    if (newBase != null) {
      return Objects.requireNonNull(
          newBase.getStore(storeName),
          () -> "Store " + storeName + " is not defined."
      );
    } else {
      throw new IllegalStateException("The new structure is not defined yet");
    }
  }

  /**
   * This reads the previous base, so it works before prepareCommit as well.
   */
  public MultiVersionStore getPreviousStore(String storeName) {
    return Objects.requireNonNull(
        previousBase.getStore(storeName),
        () -> "Store " + storeName + " is not defined."
    );
  }

  @Override
  public List<IMultiVersionStore> getReferencingStores(String storeName) {
    // Each referencing store is resolved by name in the new base. A name without a store there
    // fails like getStore.
    if (newBase != null) {
      return newBase.getStoreGraph().getEdgesTo(storeName).keySet().stream()
          .map(this::getStore)
          .collect(Collectors.toList());
    } else {
      throw new IllegalStateException("The new structure is not defined yet");
    }
  }

  /**
   * Returns the ids of the newly added stores.
   *
   * @return the ids
   */
  public Set<Integer> getNewStoreIds() {
    // An id counts as new if it is above the previous maximum or fills a gap the previous base had
    // no store for. For example, previous stores 0, 1 and 3 with new stores 0 to 5 give {2, 4, 5}.
    // If the new structure has no store, the result is empty. If the previous one had none, every
    // new id is returned.
    final int newMaxId = this.newStructure.getMaxStoreId().orElse(-1);
    if (newMaxId < 0) {
      return Collections.emptySet();
    }
    Stream<Integer> storeIds = this.newStructure.getStoreNames()
        .stream()
        .map(this.newStructure::getStoreId);

    final int currentMaxId = this.previousStructure.getMaxStoreId().orElse(-1);
    if (currentMaxId >= 0) {// If there is currently at least one store
      storeIds =
          storeIds.filter(i -> i > currentMaxId || this.previousBase.getStore(i) == null);

    }
    return storeIds.collect(Collectors.toSet());
  }

  /**
   * Register a newly created {@link MultiVersionStorePartition} to be used in the new datastore base.
   *
   * @param newMvPartition The new {@link MultiVersionStorePartition} to add to the new datastore base.
   */
  public void registerNewMvStorePartition(final MultiVersionStorePartition newMvPartition) {
    // Duplicates are detected by store name and partition id, so a second partition for the same
    // slot is rejected even if it is a different object.
    final boolean isAlreadyRegistered = this.newMvPartitions.stream()
        .filter(partition -> partition.getMetadata().getName().equals(newMvPartition.getMetadata().getName()))
        .anyMatch(partition -> partition.getPartitionId() == newMvPartition.getPartitionId());
    if (isAlreadyRegistered) {
      throw new IllegalStateException("You cannot register a MultiVersionStorePartition for the same partition twice.");
    }
    this.newMvPartitions.add(newMvPartition);
  }

  /**
   * Because this is never empty, commit always records the new heads.
   */
  @Override
  public boolean isEmpty() {
    // A structural transaction is never considered empty
    return false;
  }

  /**
   * The steps below run in a fixed order. Bases are registered first so that the context knows
   * every retained base. Partitions are then recreated, restructured and rewritten. The datastore
   * base is built only after all its stores can be resolved. Versions are rewritten last, because
   * they look up the new bases through the base context.
   */
  @Override
  public void prepareCommit(IEpoch epoch) {
    final Collection<IInternalDatastoreSchemaVersion> heads = this.epochMapper.getBranches().stream()
        .map(history::getHead)
        .collect(Collectors.toList());

    // Rewrite all bases and version
    this.baseContext = new MetadataRewriteContext(heads, this::isStoreRetained);
    this.registerAllBases(heads, this.baseContext);
    this.recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions(this.baseContext);
    this.updatePartitionStructures(this.baseContext);
    this.rewritePartitionContents(this.baseContext);
    this.propagatePartitionChanges(this.baseContext);

    // Create the new datastore base now that it is complete
    final String datastoreHistoryId = previousBase.getVersionHistory().getMultiVersionId();
    // The history of the previous datastore is released before the new base is built. Commit
    // records into the history of the new base, not into the history captured by the constructor.
    previousBase.getEpochManager().releaseHistory(datastoreHistoryId);
    this.newBase = this.buildNewDatastoreSchemaBase(this.baseContext);

    // Rewrite all version for the new branching epochs created by this transaction
    final DatabaseVersionRewriteContext versionContext =
        new DatabaseVersionRewriteContext(this.baseContext::getNextBase, this.epochMapper,
            partitionKey -> this.baseContext.isPartitionDeleted(
                partitionKey.getStoreName(),
                partitionKey.getPartitionId()));
    this.createVersionsOfNewComponents(heads, this.baseContext, versionContext);
    this.newHeads = this.rewriteAllVersions(heads, versionContext);
  }

  /*
   * ============================================================ BASES RECREATION
   * ============================================================
   */

  private boolean isStoreRetained(final IStoreMetadata previousStoreMetadata) {
    // A store is retained only if it keeps both its name and its id. A store whose id changed is
    // not retained, and isNewStore treats it as a new, empty store.
    final String storeName = previousStoreMetadata.getName();
    final IDatastoreSchemaMetadata newMetadata = this.plan.getStoreMetadataHolder().getSchemaMetadata();
    // We can keep it if store will be in the new metadata and if the new store id is the same as
    // the previous one
    return newMetadata.getStoreNames().contains(storeName)
        && newMetadata.getStoreId(storeName) == previousStoreMetadata.getId();
  }

  /**
   * Registers all bases that will be retained by the given heads, which implicitly means they won't
   * be recreated.
   *
   * @param heads the heads of the branches to rewrite
   * @param baseContext the base context in which the different bases will be registered
   */
  private void registerAllBases(
      final Collection<IInternalDatastoreSchemaVersion> heads,
      final MetadataRewriteContext baseContext) {
    // Only bases of retained stores are registered. Bases of removed or renumbered stores are
    // never recreated or rewritten.
    heads.forEach(head -> head.registerUnderlyingBases(
        baseContext.getRetainedStoreFilter(),
        baseContext::registerBase));
  }

  /*
   * PARTITIONS
   */

  private void recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions(
      final MetadataRewriteContext baseContext) {
    final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
    final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
    final Function<String, StoreInternals> storeInternalsSupplier =
        storeMetadataHolder.getStoreInternalsSupplier();
    final Predicate<String> isStoreRemoved = storeName -> !newMetadata.getStoreGraph().containsKey(storeName);

    // Recreate the content and the existing references of each previous store partition
    final Collection<StorePartitionBase> previousPartitionBases =
        baseContext.getPreviousStorePartitionBases();
    for (StorePartitionBase previousPartitionBase : previousPartitionBases) {

      baseContext.updateBase(
          // Update this store partition base
          previousPartitionBase,

          // Recreate the store partition base with the new metadata
          currentPartitionBase -> {
            // The base handed back by the context is expected to be the one being updated.
            assert currentPartitionBase == previousPartitionBase : currentPartitionBase;
            // Retrieve all necessary data
            final String storeName = previousPartitionBase.getMetadata().getName();
            // This holds because only partitions of retained stores were registered. It is checked
            // only when assertions are enabled.
            assert !isStoreRemoved.test(storeName) : storeName;
            final IStoreMetadata newStoreMetadata = newMetadata.getStoreMetadata(storeName);
            final StoreInternals newStoreInternals = storeInternalsSupplier.apply(storeName);
            // Recreate content column and references
            final StorePartitionContent newContent = respawnStorePartitionContent(
                previousPartitionBase,
                baseContext::replacePreviousBase);
            // The list follows the order of the references in the new metadata. A reference
            // without a previous concrete reference of the same name gets a null entry.
            final List<IMultiVersionConcreteReference> newReferences
                = respawnExistingReferences(
                previousPartitionBase,
                newStoreMetadata,
                baseContext::replacePreviousBase);
            return createNewStorePartitionBase(
                previousPartitionBase,
                newStoreMetadata,
                newStoreInternals,
                newContent,
                newReferences);
          });
    }
  }

  private StorePartitionContent respawnStorePartitionContent(
      final StorePartitionBase previousPartitionBase,
      final BiConsumer<Object, Object> replaceExistingBase) {
    final StorePartitionContent originalContent = previousPartitionBase.getContent();
    return originalContent.spawnMultiVersionTree(replaceExistingBase);
  }

  /**
   * Creates the list of {@link IMultiVersionConcreteReference} from the new {@link IStoreMetadata}.
   * <p>
   * For each {@link IReferenceMetadata}, if an {@link IMultiVersionConcreteReference} previously
   * existed, recreates it and registers the replaced base. Otherwise, the entry of the list is
   * {@code null}.
   *
   * @param previousPartitionBase The previous store partition base
   * @param newStoreMetadata The new store metadata
   * @param replaceExistingBase The {@link BiConsumer} used to register the replaced bases.
   * @return the new list of {@link IMultiVersionConcreteReference}
   */
  private List<IMultiVersionConcreteReference> respawnExistingReferences(
      final StorePartitionBase previousPartitionBase,
      final IStoreMetadata newStoreMetadata,
      final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> replaceExistingBase) {
    // Recreate the references of the partition
    final List<IMultiVersionConcreteReference> newReferences =
        newStoreMetadata.getReferencesMetadata().stream().map(refMetadata -> {
          /*
           * Retrieve the associated reference.
           */
          final Optional<IMultiVersionConcreteReference> oldMvRefIfAny =
              previousPartitionBase.getReferences().stream()
                  .filter(mvRef -> mvRef.getMetadata().getName().equals(refMetadata.getName()))
                  .findAny();
          return oldMvRefIfAny
              .map(mvRef -> mvRef.spawnWithNewMetadata(replaceExistingBase, refMetadata, newStoreMetadata))
              .orElse(null);
        }).collect(Collectors.toList());
    return newReferences;
  }

  private StorePartitionBase createNewStorePartitionBase(
      final StorePartitionBase previousPartitionBase,
      final IStoreMetadata newStoreMetadata,
      final StoreInternals newStoreInternals,
      final StorePartitionContent newContent,
      final List<IMultiVersionConcreteReference> newReferences) {
    // The partition id, the initial-transaction flag and the mixed workload pool are carried over
    // from the previous partition base.
    return new StorePartitionBase(
        newStoreMetadata,
        newStoreInternals,
        previousPartitionBase.getPartitionId(),
        newContent,
        newReferences,
        previousPartitionBase.isInitialTransactionPossible(),
        previousPartitionBase.getMixedWorkloadPool());
  }

  /*
   * ====================================================== Updating store partitions
   * ===============================
   */

  private void updatePartitionStructures(final MetadataRewriteContext baseContext) {
    // The plan is visited three times: here for partition structures, then for in-place updates,
    // then for versioned updates.
    this.plan.accept(new PartitionUpdaterVisitor(this, baseContext));
  }

  private void rewritePartitionContents(final MetadataRewriteContext baseContext) {

    // Apply the in-place schema updates, then rewrite the version columns
    this.plan.accept(new InPlaceSchemaUpdates(this, baseContext));
    // Version columns are rewritten after the in-place updates, using the epoch mapper to map old
    // epoch ids into the new version tree.
    this.rewriteVersionColumns(baseContext);
  }

  private void rewriteVersionColumns(final MetadataRewriteContext baseContext) {
    baseContext.updateEachBase(
        PartitionOperationUtil::getRecordSetBase,
        (partitionId, nextRecordSetBase) -> nextRecordSetBase.rewriteVersionColumn(this.epochMapper));
  }

  private void propagatePartitionChanges(final MetadataRewriteContext baseContext) {
    // Nothing to propagate
  }

  /*
   * STORES & SCHEMA
   */

  private DatastoreSchemaBase buildNewDatastoreSchemaBase(final MetadataRewriteContext baseContext) {
    final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
    final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
    final Function<String, StoreInternals> storeInternalsSupplier =
        storeMetadataHolder.getStoreInternalsSupplier();

    // Create the stores
    final MultiVersionStore[] stores = IntStream
        .rangeClosed(0, newMetadata.getMaxStoreId().orElse(-1))
        .mapToObj(newMetadata::getStoreMetadata)
        .map(storeMetadata -> storeMetadata == null ? null : this.buildMvStore(
            storeMetadata,
            storeInternalsSupplier.apply(storeMetadata.getName()),
            baseContext))
        .toArray(MultiVersionStore[]::new);

    // Create the database
    final DatastoreSchemaBase newSchemaBase = this.createNewDatastoreSchemaBase(newMetadata, stores);
    // This maps the previous datastore base to the new one, so the version rewrite can resolve it
    // through getNextBase.
    baseContext.replacePreviousBase(this.previousBase, newSchemaBase);
    return newSchemaBase;

  }

  private MultiVersionStore buildMvStore(
      final IStoreMetadata newStoreMetadata,
      final StoreInternals newStoreInternals,
      final MetadataRewriteContext baseContext) {
    if (this.isNewStore(newStoreMetadata)) {
      return this.createNewMvStore(newStoreMetadata, newStoreInternals);
    } else {
      return this.recreateExistingMvStore(newStoreMetadata, newStoreInternals, baseContext);
    }
  }

  /**
   * Is this store a new store. This happens if the store did not exist before or if its id has
   * changed.
   *
   * @param newStoreMetadata New store metadata
   * @return True if this store is a new store
   */
  private boolean isNewStore(final IStoreMetadata newStoreMetadata) {
    final String storeName = newStoreMetadata.getName();
    final IDatastoreSchemaMetadata previousDatastoreMetadata = this.getPreviousDatastoreMetadata();
    if (!previousDatastoreMetadata.getStoreNames().contains(storeName)) {
      return true;
    } else {
      return previousDatastoreMetadata.getStoreId(storeName) != newStoreMetadata.getId();
    }
  }

  private MultiVersionStore createNewMvStore(
      final IStoreMetadata newStoreMetadata,
      final StoreInternals newStoreInternals) {
    final MultiVersionStore newStore = new MultiVersionStore(newStoreMetadata, newStoreInternals);
    // The context is set now and removed by an after-commit action.
    this.setTransactionContext(newStore);
    return newStore;
  }

  private void setTransactionContext(final MultiVersionStore store) {
    store.setTransactionContext(this);
    this.afterCommitActions.add(store::unsetTransactionContext);
  }

  private MultiVersionStore recreateExistingMvStore(
      final IStoreMetadata newStoreMetadata,
      final StoreInternals newStoreInternals,
      final MetadataRewriteContext baseContext) {
    final MultiVersionStore previousMvStore = this.getPreviousStore(newStoreMetadata.getName());
    // An unchanged store is reused as the same instance and gets no transaction context.
    if (this.hasMvStoreChanged(previousMvStore, newStoreMetadata, newStoreInternals)) {
      final StoreBase newStoreBase = baseContext.updateBase(
          previousMvStore.getBase(),
          currentStoreBase -> this.recreateStoreBase(
              currentStoreBase,
              newStoreMetadata,
              newStoreInternals,
              baseContext));
      final MultiVersionStore newMvStore = new MultiVersionStore(newStoreBase);
      this.setTransactionContext(newMvStore);
      return newMvStore;
    } else {
      return previousMvStore;
    }
  }

  private boolean hasMvStoreChanged(
      final MultiVersionStore store,
      final IStoreMetadata newStoreMetatada,
      final StoreInternals newStoreInternals) {
    // A store has changed if either its metadata or its internals differ by equals.
    return !store.getMetadata().equals(newStoreMetatada)
        || !store.getBase().getStoreInternals().equals(newStoreInternals);
  }

  private StoreBase recreateStoreBase(
      final StoreBase currentStoreBase,
      final IStoreMetadata newStoreMetadata,
      final StoreInternals newStoreInternals,
      final MetadataRewriteContext baseContext) {
    // Create partitions
    final MultiVersionStorePartition[] partitions =
        respawnMvStorePartitions(currentStoreBase, baseContext);
    // Create the base
    final StoreBase newStoreBase = new StoreBase(
        newStoreMetadata,
        newStoreInternals,
        partitions,
        currentStoreBase.isInitialTransactionPossible());
    // Register all existing triggers on the fresh new base
    currentStoreBase.getInsertionTimeUpdateWhereTriggers()
        .forEach(t -> {
          try {
            newStoreBase.registerInsertionTimeUpdateWhereTrigger(t);
          } catch (DatastoreTransactionException e) {
            throw new IxdaRoRuntimeException(e);
          }
        });
    currentStoreBase.getCommitTimeUpdateWhereTriggers()
        .forEach(t -> {
          try {
            newStoreBase.registerCommitTimeUpdateWhereTrigger(t);
          } catch (DatastoreTransactionException e) {
            throw new IxdaRoRuntimeException(e);
          }
        });
    return newStoreBase;
  }

  private MultiVersionStorePartition[] respawnMvStorePartitions(
      final StoreBase currentStoreBase,
      final MetadataRewriteContext baseContext) {
    final String storeName = currentStoreBase.getMetadata().getName();

    // Get the new max partition id, taking the newly registered partitions into account
    final int newMaxPartitionId = getNewMaxPartitionId(currentStoreBase);

    // The array is indexed by partition id from 0 to the highest id, inclusive. Ids with neither a
    // registered nor a kept partition are null. For example, existing partitions up to 2 plus a
    // registered partition 4 give five slots, with slot 3 null.
    return IntStream.rangeClosed(0, newMaxPartitionId).mapToObj(partitionId -> {

      // If a new mv partition is existing for the store, we keep it.
      final Optional<MultiVersionStorePartition> newMvStorePartition = getNewMvStorePartition(storeName, partitionId);
      // A registered partition takes precedence over the previous partition with the same id.
      if (newMvStorePartition.isPresent()) {
        return newMvStorePartition.get();
      }
      // Else, we get the previous one.
      final MultiVersionStorePartition previousMvPartition = currentStoreBase.getPartition(partitionId);
      // A deleted partition leaves a null slot even if the previous store had it.
      if (null != previousMvPartition && !baseContext.isPartitionDeleted(storeName, partitionId)) {
        // generating the new base associated to the previous one.
        final StorePartitionBase currentPartitionBase = baseContext.getNextBase(previousMvPartition.getBase());
        return MultiVersionStorePartition.create(currentPartitionBase, null);
      } else {
        // No partition for this id.
        return null;
      }
    }).toArray(MultiVersionStorePartition[]::new);

  }

  private int getNewMaxPartitionId(final StoreBase currentStoreBase) {
    final String storeName = currentStoreBase.getMetadata().getName();
    final int newMaxPartitionId = this.newMvPartitions.stream()
        .filter(mvPartition -> mvPartition.getMetadata().getName().equals(storeName))
        .mapToInt(IMultiVersionStorePartition::getPartitionId)
        .max()
        .orElse(-1);
    final int currentMaxPartitionId = currentStoreBase.getMaxPartitionId();
    // This is -1 only when the store has no partition at all and none was registered, giving an
    // empty array.
    return Math.max(newMaxPartitionId, currentMaxPartitionId);
  }

  private Optional<MultiVersionStorePartition> getNewMvStorePartition(
      final String storeName,
      final int partitionId) {
    return this.newMvPartitions.stream()
        .filter(partition -> partition.getMetadata().getName().equals(storeName) &&
            partition.getPartitionId() == partitionId)
        .findAny();
  }

  /**
   * Creates a new {@link DatastoreSchemaBase}.
   *
   * @param newMetadata the new schema metadata
   * @param allStores the stores of the new base
   * @return the new database base
   */
  private DatastoreSchemaBase createNewDatastoreSchemaBase(
      final IDatastoreSchemaMetadata newMetadata,
      final MultiVersionStore[] allStores) {
    // The new base keeps the id and creation context of the previous base. The store graph and
    // dictionary manager are built from the new stores and structure.
    return new DatastoreSchemaBase(
        this.previousBase.getId(),
        this.newStructure,
        newMetadata,
        allStores,
        DatastoreSchemaFactory.createStoreGraph(allStores),
        new StructureDictionaryManager(this.newStructure),
        this.previousBase.creationContext);
  }

  /*
   * EPOCH & VERSIONING
   */

  /**
   * Create the versions of all components interested in them, by applying the versioned schema
   * updates of the plan.
   *
   * @param heads the heads of the branches to rewrite
   * @param baseContext the base context used to get new bases from the previous ones
   * @param versionContext the version context used to get new versions from the previous ones
   */
  private void createVersionsOfNewComponents(
      final Collection<IInternalDatastoreSchemaVersion> heads,
      final MetadataRewriteContext baseContext,
      final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
    final VersionedSchemaUpdates versionedChanges =
        new VersionedSchemaUpdates(this, baseContext, heads, versionContext);
    this.plan.accept(versionedChanges);
  }

  /**
   * update all component versions, associated to a branching epoch
   *
   * @param heads the heads to rewrite
   * @param versionContext the version context used to get new versions from the previous ones
   * @return the rewritten versions, sorted by increasing epoch id
   */
  private List<IInternalDatastoreSchemaVersion> rewriteAllVersions(
      final Collection<IInternalDatastoreSchemaVersion> heads,
      final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext versionContext) {
    // Heads are rewritten from the most recent epoch to the oldest one
    return heads
        .stream()
        .sorted(Comparator.comparingLong(IVersion::getEpochId).reversed())
        .map(versionContext::getRewrittenVersion)
        .sorted(Comparator.comparingLong(IVersion::getEpochId))
        .collect(Collectors.toList());
  }

  /*
   * COMMIT
   */

  @Override
  public void commit(final IEpoch epoch) {
    // This condition is always true, since isEmpty returns false.
    if (!this.isEmpty()) { // This is probably not needed, but let's protect against superfluous
      // history update
      // Let's record the version into the hmvh of the datastore
      final IVersionHistory<IInternalDatastoreSchemaVersion> newHistory =
          this.newBase.getVersionHistory();
      // All heads are recorded before any of their epochs is marked as committed.
      this.newHeads.forEach(newHistory::record);
      this.newHeads.stream()
          .map(IVersion::getEpoch)
          .forEach(newHistory::onCommit);

      // Notify the commit hook with the last rewritten head
      this.onCommit.accept((DatastoreSchemaVersion) QfsLists.getLast(this.newHeads));

      // execute all 'after commit' actions
      this.afterCommitActions.forEach(Runnable::run);

      // Clear the new base
      this.newBase = null;
    }
  }

  /**
   * Only the new base is dropped. The rewrite context and rewritten heads are left as they are.
   */
  @Override
  public void rollback() {
    // Nothing to do, we just loose the reference.
    this.newBase = null;
  }

  @Override
  public List<IStorePartitionView> getPartitions(String storeName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IStorePartitionView getPartition(String storeName, int partitionId) {
    // This relies on the rewrite context, which is set at the start of prepareCommit. Exactly one
    // previous base must match the store and partition.
    final List<StorePartitionBase> previousStorePartitionBases = this.baseContext.getPreviousStorePartitionBases(storeName, partitionId);
    if (previousStorePartitionBases.size() != 1) {
      throw new IxdaRoRuntimeException("Dropped partitions are not supported yet by addField with initialization procedure.");
    }
    final StorePartitionBase previousStorePartitionBase = previousStorePartitionBases.get(0);
    final StorePartitionBase currentStorePartitionBase = this.baseContext.getNextBase(previousStorePartitionBase);
    return new StorePartitionStructuralTransactionView(previousStorePartitionBase, currentStorePartitionBase, this.baseContext);
  }

  public DatastoreSchemaBase getPreviousBase() {
    return previousBase;
  }

  public IEpochMapper getEpochMapper() {
    return this.epochMapper;
  }

  /**
   * Structural transaction view of an {@link IStorePartitionView}.
   */
  private static class StorePartitionStructuralTransactionView implements IStorePartitionView {

    private final StorePartitionBase previousStorePartitionBase;
    private final StorePartitionBase currentStorePartitionBase;

    private final MetadataRewriteContext baseContext;

    /**
     * This is the name from the new metadata. It matches the previous name because only retained
     * stores are rewritten.
     */
    protected String getName() {
      return getStoreMetadata().getName();
    }

    @Override
    public IStoreMetadata getStoreMetadata() {
      return currentStorePartitionBase.getMetadata();
    }

    @Override
    public int getPartitionId() {
      return currentStorePartitionBase.getPartitionId();
    }

    @Override
    public IRecordSetView getRecords() {
      final ColumnarRecordSet previousRecordSetBase =
          (ColumnarRecordSet) this.previousStorePartitionBase.getContent().getRecords().getBase();
      final ColumnarRecordSet currentRecordSetBase =
          this.baseContext.getNextBase(previousRecordSetBase);
      return new ColumnarRecordSet.ColumnarRecordSetStructuralTransactionView(currentRecordSetBase);
    }

    @Override
    public int getReferenceCount() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IConcreteReference getConcreteReference(int index) {
      // The reference is picked by its position in the new metadata, then looked up by name in the
      // previous partition.
      final String referenceName = this.getStoreMetadata().getReferencesMetadata().get(index).getName();
      final AConcreteReferenceBase previousReferenceBase =
          (AConcreteReferenceBase) this.previousStorePartitionBase.getReference(referenceName).getBase();
      final AConcreteReferenceBase currentReferenceBase =
          this.baseContext.getNextBase(previousReferenceBase);
      return new AConcreteReferenceBase.ConcreteReferenceStructuralTransactionView(currentReferenceBase);
    }

    @Override
    public IUniqueRecordIndex[] getUniqueIndexes() {
      // The number of unique indexes is taken from the previous partition content.
      final int numPreviousUniqueIndexes = this.previousStorePartitionBase.getContent().getUniqueIndexes().length;
      return IntStream.range(0, numPreviousUniqueIndexes).boxed().map(this::getUniqueIndex).toArray(IUniqueRecordIndex[]::new);
    }

    private IUniqueRecordIndex getUniqueIndex(int position) {
      final AUniqueRecordIndexBase<?> previousUniqueIndexBase =
          (AUniqueRecordIndexBase<?>) this.previousStorePartitionBase.getContent()
              .getUniqueIndexes()[position].getBase();
      final AUniqueRecordIndexBase<?> currentUniqueIndexBase =
          this.baseContext.getNextBase(previousUniqueIndexBase);

      // Index data of the master branch version of this partition
      final ISquashableIntegerArrayVersion indexDataForMasterBranch =
          this.baseContext.getPreviousStoreVersions(getName()).stream()
              .filter(storeVersion -> storeVersion.getEpoch().getBranch().equals(IEpoch.MASTER_BRANCH_NAME))
              .map(storeVersion -> storeVersion.getPartition(getPartitionId()))
              .map(storePartitionVersion -> storePartitionVersion.getUniqueIndexes()[position])
              .map(IInternalUniqueRecordIndexVersion::getMapping)
              .findFirst()
              .orElseThrow();

      return new AUniqueRecordIndexBase.UniqueRecordIndexStructuralTransactionView(
          currentUniqueIndexBase,
          indexDataForMasterBranch);
    }

    @Override
    public ISecondaryRecordIndex[] getSecondaryIndexes() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IMixedWorkloadPool getMixedWorkloadPool() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void submitTask(ForkJoinTask<?> task) {
      throw new UnsupportedOperationException();
    }

    public StorePartitionStructuralTransactionView(
        StorePartitionBase previousStorePartitionBase,
        StorePartitionBase currentStorePartitionBase,
        MetadataRewriteContext baseContext) {
      this.previousStorePartitionBase = previousStorePartitionBase;
      this.currentStorePartitionBase = currentStorePartitionBase;
      this.baseContext = baseContext;
    }
  }
}
