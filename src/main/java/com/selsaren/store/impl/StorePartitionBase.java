package com.selsaren.store.impl;

import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IDroppableComponent;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.ref.IConcreteReferenceFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.util.impl.QfsLists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * The base of a store partition: its metadata, content, references and thread pools.
 */
public class StorePartitionBase implements IDroppableComponent {

  /** The {@link StoreInternals} of the store this partition is part of */
  protected final StoreInternals storeInternals;
  /** The metadata of the store this partition belongs to */
  protected final IStoreMetadata metadata;
  /** The identifier of this partition within the store */
  protected final int partitionId;

  /** The store contents: data, indices, etc. */
  protected StorePartitionContent content;
  /** The references this partition holds */
  protected final List<IMultiVersionConcreteReference> references;

  /** The thread pool management for the query thread and transacting thread of this partition. */
  protected final IMixedWorkloadPool mixedWorkloadPool;

  /**
   * Indicates whether we can recover a <b>successful</b> initial transaction to inject some data in this partition.
   */
  protected volatile boolean isInitialTransactionPossible;

  /**
   * Constructor
   *
   * @param storeMetadata       {@link #metadata}
   * @param storeInternals      {@link #storeInternals}
   * @param partitionId         {@link #partitionId}
   * @param content             {@link #content}
   * @param references          {@link #references}
   * @param isInitialTransactionPossible {@link #isInitialTransactionPossible}
   * @param mixedWorkLoadPool   {@link #mixedWorkloadPool}
   */
  @SuppressWarnings("checkstyle:ParameterNumber")
  public StorePartitionBase(
      final IStoreMetadata storeMetadata,
      final StoreInternals storeInternals,
      final int partitionId,
      final StorePartitionContent content,
      final List<IMultiVersionConcreteReference> references,
      final boolean isInitialTransactionPossible,
      IMixedWorkloadPool mixedWorkLoadPool) {
    // Nothing is checked. Content may be null until doAllocatePartitionContent fills it.
    this.metadata = storeMetadata;
    this.storeInternals = storeInternals;
    this.partitionId = partitionId;
    this.content = content;
    this.references = references;
    this.isInitialTransactionPossible = isInitialTransactionPossible;


    this.mixedWorkloadPool = mixedWorkLoadPool;
  }

  /**
   * Constructor no content and no references
   *
   * @param storeMetadata       {@link #metadata}
   * @param storeInternals      {@link #storeInternals}
   * @param partitionId         {@link #partitionId}
   * @param isInitialTransactionPossible {@link #isInitialTransactionPossible}
   * @param mixedWorkLoadPool   {@link #mixedWorkloadPool}
   */
  public StorePartitionBase(
      final IStoreMetadata storeMetadata,
      final StoreInternals storeInternals,
      final int partitionId,
      final boolean isInitialTransactionPossible,
      final IMixedWorkloadPool mixedWorkLoadPool) {
    // setReference writes with List.set by position. This list must therefore already hold one
    // slot per reference metadata entry, not merely have that capacity.
    this(storeMetadata,
        storeInternals,
        partitionId,
        null,
        QfsLists.createList(storeMetadata.getReferencesMetadata().size()),
        isInitialTransactionPossible,
        mixedWorkLoadPool);
  }

  /**
   * Allocate the concrete reference and index objects.
   */
  protected IStorePartitionContent doAllocatePartitionContent() {
    // Order matters here. configureDiscardProcedure reads this.content and copies this.references,
    // so the content must exist and the references must be in place before it runs.
    content = createStoreContent();
    materializeOutgoingReferences();
    configureDiscardProcedure();

    return this.content;
  }

  /**
   * Creates the concrete references this partition has towards other partitions, one per reference of the store.
   */
  protected void materializeOutgoingReferences() {
    for (int i = 0; i < this.storeInternals.getReferenceCount(); ++i) {
      final IConcreteReferenceFactory refFactory = this.storeInternals.getReferenceFactory(i);
      // Every outgoing reference starts at the initial epoch, whatever version the partition is
      // at.
      final IMultiVersionConcreteReference concreteRef = MultiVersionStorePartition.createConcreteReference(refFactory, getMetadata(), getPartitionId(), Epoch.INITIAL_EPOCH);

      // The slot is chosen from the reference's name, not from the loop index, so factory order
      // need not match metadata order.
      setReference(concreteRef);
    }
  }

  private void configureDiscardProcedure() {
    // This copies the references as they are now. A reference set afterwards is not part of the
    // discard procedure.
    final List<IDiscardableChunkComponent> discardableChunkComponents = new ArrayList<>(this.references);

    // Only secondary indexes that implement IDiscardableChunkComponent take part; unique indexes
    // never do.
    for (final IMultiVersionSecondaryRecordIndex idx : this.content.getSecondaryIndexes()) {
      if (idx instanceof IDiscardableChunkComponent) {
        discardableChunkComponents.add((IDiscardableChunkComponent) idx);
      }
    }

    this.content.getRecords().setDiscardProcedure(new MultiVersionStorePartition.DiscardChunkProcedure(discardableChunkComponents));
  }

  /**
   * Creates a partition, with its records, indexes and references.
   * The references are not materialized (no target data provided to reference this partition).
   *
   * @return a freshly initialized partition
   */
  protected StorePartitionContent createStoreContent() {
    // The factories are keyed by partition id, so each partition gets its own index instances.
    final IMultiVersionUniqueRecordIndex[] uniqueIndexes = this.storeInternals.getUniqueIndexesFactory().create(this.partitionId);
    final IMultiVersionSecondaryRecordIndex[] secondaryIndexes = this.storeInternals.getSecondaryIndexesFactory().create(this.partitionId);
    return new StorePartitionContent(
        this.storeInternals.getRecordSetFactory().create(this.partitionId),
        uniqueIndexes,
        secondaryIndexes,
        this.storeInternals.getKeyIndexPosition());
  }

  /**
   * Marks the initial transaction that set up this store as impossible to recover.
   */
  public void markInitialTransactionAsImpossible() {
    // The flag is volatile so other threads see the change. Nothing in this class sets it back to
    // true.
    this.isInitialTransactionPossible = false;
  }

  /**
   * @return true, if the initial transaction may be recovered, indicating that this partition may still be in build.
   */
  public boolean isInitialTransactionPossible() {
    return isInitialTransactionPossible;
  }

  /**
   * Fetches a wrapped reference from outgoing references.
   *
   * @param referenceName the reference name
   *
   * @return the reference
   */
  public IMultiVersionConcreteReference getReference(final String referenceName) {
    // An unknown name yields a position that List.get may reject with an exception.
    final int pos = this.metadata.getReferencePosition(referenceName);
    return this.references.get(pos);
  }

  /**
   * Sets a wrapped reference for the partition
   *
   * @param mvRef The wrapped reference, which contains the concrete reference and its metadata.
   */
  protected void setReference(final IMultiVersionConcreteReference mvRef) {
    final int pos = this.metadata.getReferencePosition(mvRef.getMetadata().getName());
    this.references.set(pos, mvRef);
  }

  @Override
  public void drop() {
    // Dropping requires allocated content. References go first, then unique indexes, secondary
    // indexes and finally the records.
    for (final IMultiVersionConcreteReference ref : this.references) {
      ref.drop();
    }
    for (final IMultiVersionUniqueRecordIndex mvIndex : this.content.getUniqueIndexes()) {
      mvIndex.drop();
    }
    for (final IMultiVersionSecondaryRecordIndex mvIndex : this.content.getSecondaryIndexes()) {
      mvIndex.drop();
    }
    this.content.records.drop();
  }

  protected void submitTask(final ForkJoinTask<?> task) {
    // Tasks from this partition always run on the query pool of its mixed workload pool.
    QfsThreadPool.submitOrFork(this.mixedWorkloadPool.getQueryPool(), task);
  }

  @Override
  public String toString() {
    // The identity hash separates distinct instances that share a partition id and store name.
    return "Base of Partition '" + this.partitionId + "' of " + this.metadata.getName() + " @" + this.hashCode();
  }

  public StoreInternals getStoreInternals() {
    return this.storeInternals;
  }

  public IStoreMetadata getMetadata() {
    return this.metadata;
  }

  public int getPartitionId() {
    return this.partitionId;
  }

  public StorePartitionContent getContent() {
    return this.content;
  }

  protected void setContent(final StorePartitionContent content) {
    this.content = content;
  }

  public List<IMultiVersionConcreteReference> getReferences() {
    return this.references;
  }

  public IMixedWorkloadPool getMixedWorkloadPool() {
    return this.mixedWorkloadPool;
  }
}
