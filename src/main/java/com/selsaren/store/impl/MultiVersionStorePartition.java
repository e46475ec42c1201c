/*
 * Keeps one store partition as a multi-version structure: a mutable StorePartitionBase holds the
 * content and references, transactions are opened against it, and each commit yields a
 * StorePartitionVersion that snapshots the most recent version of the record set, of every unique
 * and secondary index and of every concrete reference. A transaction context must be set before
 * any transaction is created, because createNewTransaction looks up the parent store transaction
 * through it unless ignoreParentTransaction was called first. commitNewLatest publishes a version
 * by adopting its base and pushing each component version back to its multi-version holder. drop
 * stops any pending transaction, drops the base, removes the partition gauges and clears the
 * latest version.
 */
package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.TransactionType;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IConcreteReferenceFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntIntHashMap;

import gnu.trove.map.TIntIntMap;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.stream.IntStream;

/**
 * Implementation of {@link IMultiVersionStorePartition}
 */
public class MultiVersionStorePartition
    extends ATransactionalMultiVersion<
        StorePartitionBase, StorePartitionTransaction, StorePartitionVersion
    >
    implements IMultiVersionStorePartition {

  /**
   * {@link IDatastoreTransactionContext} used to retrieve the parent {@link IStoreTransaction}
   * when a new transaction is created.
   *
   * Field may be null when no context is set.
   */
  protected volatile IDatastoreTransactionContext transactionContext;
  /**
   * When <code>true</code>, the next {@link StorePartitionTransaction} is created without a
   * parent {@link IStoreTransaction}.
   */
  protected boolean ignoreParentTransaction;

  /**
   * Constructor
   */
  protected MultiVersionStorePartition(StorePartitionBase base) {
    super(base, null, null);
    this.ignoreParentTransaction = false;
  }

  /**
   * Creates a {@link IMultiVersionStorePartition}.
   *
   * @param base the underlying {@link StorePartitionBase}
   * @param transactionContext the transaction context, the partition is only initialized if not null
   * @return created partition
   */
  public static MultiVersionStorePartition create(
      StorePartitionBase base,
      IDatastoreTransactionContext transactionContext) {
    // Without a context the partition is returned with no content allocated and no initial
    // version.
    final MultiVersionStorePartition partition = new MultiVersionStorePartition(base);
    if (transactionContext != null) {
      partition.initialize(transactionContext);
    }
    return partition;
  }

  /**
   * Initialize the store partition with the transaction context and an initial version set.
   */
  protected void initialize(final IDatastoreTransactionContext transactionContext) {
    // The order matters: allocation throws if the base already has content, and createVersion
    // reads the base content, so content must exist before the initial version is built.
    this.setTransactionContext(transactionContext);
    this.allocatePartitionContent();
    this.createAndSetInitialVersion(Epoch.INITIAL_EPOCH);
  }

  @Override
  public IDatastoreTransactionContext getTransactionContext() {
    return this.transactionContext;
  }

  @Override
  public void setTransactionContext(final IDatastoreTransactionContext transactionContext) {
    // A context is accepted only when none is set and no transaction is pending; replacing one
    // needs unsetTransactionContext first. When a context already exists, the replacement error
    // wins over the pending-transaction error.
    if (getTransaction() == null && this.transactionContext == null) {
      this.transactionContext = transactionContext;
    } else if (this.transactionContext != null) {
      throw new IllegalStateException("Cannot replace an existing transaction context");
    } else {
      throw new IllegalStateException("Cannot set a transaction context once the transaction started");
    }
  }

  @Override
  public void unsetTransactionContext() throws IllegalStateException {
    // Unsetting twice fails, because the second call finds the context already null.
    if (this.transactionContext != null) {
      this.transactionContext = null;
    } else {
      throw new IllegalStateException("No context is defined in " + this);
    }
  }

  protected void stopWorker() {
    // Does nothing when no transaction is pending.
    final StorePartitionTransaction transaction = getTransaction();
    if (transaction != null) {
      transaction.stopWorker();
    }
  }

  @Override
  public void markInitialTransactionAsImpossible() {
    this.base.markInitialTransactionAsImpossible();
  }

  @Override
  public boolean isInitialTransactionPossible() {
    return this.base.isInitialTransactionPossible();
  }

  /**
   * Ignore the parent transaction when opening the next {@link StorePartitionTransaction} in
   * {@link #createNewTransaction()}.
   *
   * This setting is reset to <code>false</code> once the next transaction is created.
   *
   * @throws IllegalStateException if there is already a pending transaction
   */
  public void ignoreParentTransaction() {
    // The flag can only be raised between transactions, so it always applies to the very next
    // transaction created.
    if (null != this.transaction) {
      throw new IllegalStateException(
          "You cannot ignore the parent transaction "
              + "if there is already a pending transaction.");
    }
    this.ignoreParentTransaction = true;
  }

  @Override
  protected StorePartitionTransaction createNewTransaction() {
    // When the flag is clear, the context must be set, because the parent transaction is fetched
    // or created from the store whose id matches this partition's metadata.
    final IStoreTransaction parentTransaction =
        this.ignoreParentTransaction
            ? null
            : this.transactionContext.getStore(getMetadata().getId()).getOrCreateTransaction();
    // reset the flag
    this.ignoreParentTransaction = false;
    // The transaction is INITIAL while the base still allows an initial transaction; after
    // markInitialTransactionAsImpossible, every later transaction is INCREMENTAL.
    return new StorePartitionTransaction(
        this,
        this.base,
        parentTransaction,
        isInitialTransactionPossible() ? TransactionType.INITIAL : TransactionType.INCREMENTAL,
        this.transactionContext
      );
  }

  @Override
  protected void afterTransactionPrepareCommit(StorePartitionTransaction transaction, IEpoch epoch) {
    super.afterTransactionPrepareCommit(transaction, epoch);
    // The partition adopts the base the transaction worked on; createVersion stores this.base in
    // each new version.
    this.base = transaction.getBase();
  }

  @Override
  protected StorePartitionVersion createVersion(IEpoch epoch, StorePartitionTransaction transaction) {
    // A transaction that carries its own content is snapshotted from that content. With a null
    // transaction, as when the initial version is built, the base content is used.
    final StorePartitionContent content =
        (transaction != null && transaction.content != null)
            ? transaction.content
            : this.base.getContent();
    // Create a version of each record set and each index
    final IInternalRecordSetVersion records = content.getRecords().getMostRecentVersion();

    final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = content.getUniqueIndexes();
    final int numUniqueIndexes = mvUniqueIndexes.length;
    // The version arrays keep the same positions as the content arrays; commitNewLatest later
    // pairs them by index.
    final IInternalUniqueRecordIndexVersion[] uniqueIndexes =
        new IInternalUniqueRecordIndexVersion[numUniqueIndexes];
    for (int i = 0; i < numUniqueIndexes; i++) {
      uniqueIndexes[i] = mvUniqueIndexes[i].getMostRecentVersion();
    }

    final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes =
        content.getSecondaryIndexes();
    final int numSecondaryIndexes = mvSecondaryIndexes.length;
    final IInternalSecondaryRecordIndexVersion[] secondaryIndexes =
        new IInternalSecondaryRecordIndexVersion[numSecondaryIndexes];
    for (int i = 0; i < numSecondaryIndexes; i++) {
      secondaryIndexes[i] = mvSecondaryIndexes[i].getMostRecentVersion();
    }

    // References come from the base's reference list, not from the content chosen above, and each
    // most recent version is cast to the internal version type.
    final List<IInternalConcreteReferenceVersion> concreteReferences = new ArrayList<>(getConcreteReferences().size());
    for (final IMultiVersionConcreteReference mvRef : getConcreteReferences()) {
      concreteReferences.add((IInternalConcreteReferenceVersion) mvRef.getMostRecentVersion());
    }

    return new StorePartitionVersion(
        epoch,
        this.base,
        records,
        concreteReferences,
        uniqueIndexes,
        secondaryIndexes,
        content.keyIndexPosition);
  }

  @Override
  public StorePartitionBase getBase() {
    return this.base;
  }

  @Override
  public IStoreMetadata getMetadata() {
    return this.base.getMetadata();
  }

  @Override
  public int getPartitionId() {
    return this.base.getPartitionId();
  }

  @Override
  public IMixedWorkloadPool getMixedWorkloadPool() {
    return this.base.getMixedWorkloadPool();
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    final IStorePartitionContent content = getContent();
    // A partition whose content was never allocated has nothing to compress, so an empty task set
    // is returned.
    if (content != null) {
      return content.compress(destroyOnly);
    }
    return TasksPerNumaNode.empty();
  }

  /**
   * Allocates the content of the partition base, within the transaction pool.
   */
  protected void allocatePartitionContent() {
    // Content can be allocated only once per base.
    if (null != this.base.getContent()) {
      throw new IllegalStateException(
          "The content of the base must be null before being allocated: " + getMetadata().getName());
    }

    final ForkJoinPool transactionPool = getMixedWorkloadPool().getTransactionPool();
    // ForkJoinTask.getPool() returns the pool of the current worker thread, or null outside one.
    // Running inline when already on a transaction pool worker avoids that worker blocking while
    // it waits for its own pool.
    if (transactionPool == ForkJoinTask.getPool()) {
      // already in the transaction pool: directly execute on the current thread
      getBase().doAllocatePartitionContent();
    } else {
      // submit the work to the transaction thread pool
      final FutureValue<IStorePartitionContent> future = new FutureValue<>();

      try {
        transactionPool
            .submit(
                new RecursiveAction() {

                  private static final long serialVersionUID = 1L;

                  @Override
                  protected void compute() {
                    try {
                      // The allocated content is stored only to release the waiting caller; the
                      // caller never reads it.
                      future.setValue(getBase().doAllocatePartitionContent());
                    } catch (final Exception e) {
                      // The exception is handed to the waiting caller first and then rethrown, so
                      // the submitted task also completes exceptionally.
                      future.setException(e);
                      throw e;
                    }
                  }
                });

        // Blocks the calling thread until the task has set a value or an exception.
        future.get();
      } catch (final InterruptedException | ExecutionException e) {
        // Interruption or allocation failure is wrapped with the partition id and store name.
        throw new IxdaRoRuntimeException(
            "Could not allocate partition content for partition "
                + getPartitionId()
                + " of store "
                + getMetadata().getName()
                + ".",
            e);
      }
    }
  }

  /**
   * Create a {@link IMultiVersionConcreteReference}.
   *
   * @param factory The {@link IConcreteReferenceFactory}.
   * @param ownerMetadata The {@link IStoreMetadata} of the store which contains the reference.
   * @param ownerPartitionId The partition id which contains the reference.
   * @param epoch The current epoch.
   * @return The reference.
   */
  public static IMultiVersionConcreteReference createConcreteReference(
      IConcreteReferenceFactory factory,
      IStoreMetadata ownerMetadata,
      int ownerPartitionId,
      IEpoch epoch) {
    // The target partition is computed first, so the factory builds a reference bound to a single
    // owner and target partition pair.
    final int targetPartitionId = getTargetPartitionId(factory.getMetadata(), ownerMetadata, ownerPartitionId);
    return factory.create(ownerMetadata, ownerPartitionId, targetPartitionId, epoch);
  }

  /**
   * Maps an owner partition to the target store partition that its reference points to. The target
   * store's partitioning receives the owner partitioning and a mapping from owner field positions
   * to target field positions.
   */
  public static int getTargetPartitionId(
      final IReferenceMetadata referenceMetadata,
      final IStoreMetadata ownerMetadata,
      final int ownerPartitionId) {

    final IPartitioning partitioning = ownerMetadata.getPartitioning();
    final IStoreMetadata targetMetadata = referenceMetadata.getTargetStoreMetadata();
    final IPartitioning refPartitioning = targetMetadata.getPartitioning();

    final int targetPartitionId = refPartitioning.getPartitionId(
        partitioning,
        createFieldIndexMapping(referenceMetadata),
        ownerPartitionId
    );
    return targetPartitionId;
  }

  protected static TIntIntMap createFieldIndexMapping(final IReferenceMetadata ref) {
    return new QIntIntHashMap(ref.getOwnerFieldPositions(), ref.getTargetFieldPositions());
  }

  @Override
  public Runnable destroy() {
    // Each destroy call returns a Runnable, and they are merged into one. Content is skipped when
    // it was never allocated.
    final List<Runnable> toDestroy = new ArrayList<>();

    if (this.base.getContent() != null) {
      toDestroy.add(this.base.getContent().destroy());
    }
    for (final IMultiVersionConcreteReference concreteReference : getConcreteReferences()) {
      toDestroy.add(concreteReference.destroy());
    }
    return ActiveCollector.merge(toDestroy);
  }

  @Override
  public void drop() {
    // The field is read once into a local. The pending transaction's worker is stopped before the
    // transaction is cleared, and only then is the base dropped.
    final StorePartitionTransaction t = this.transaction;
    if (null != t) {
      t.stopWorker();
      this.transaction = null;
    }

    this.base.drop();

    unregisterMetrics();

    // Once latest is null and no transaction is pending, isDropped reports true.
    setLatest(null);
  }

  protected boolean isDropped() {
    return this.latest == null && this.transaction == null;
  }

  @Override
  public IStorePartitionContent getContent() {
    return this.base.getContent();
  }

  @Override
  public List<IMultiVersionConcreteReference> getConcreteReferences() {
    return this.base.getReferences();
  }

  @Override
  public String toString() {
    return this
        .getClass()
        .getSimpleName()
        + " partition id='"
        + getPartitionId()
        + "' of "
        + getMetadata().getName()
        + " hashcode= @"
        + hashCode();
  }

  /**
   * Commits a new partition version as the latest one
   *
   * @param version partition version to register as latest
   */
  public void commitNewLatest(final IStorePartitionVersion version) {
    // The base is swapped before anything is published, so getContent below reads the content of
    // the version being committed.
    final StorePartitionVersion latestVersion = (StorePartitionVersion) version;
    this.base = latestVersion.getBase();
    setLatest(latestVersion);

    // Publish each update
    final IStorePartitionContent content = getContent();
    content.getRecords().commitNewLatest(latestVersion.getRecords());

	  // The unique and secondary index arrays are matched by position, so the content arrays and
	  // the version arrays must have the same lengths.
	  StreamUtil.ofIndexes(content.getUniqueIndexes()).forEach(
		  i -> content.getUniqueIndexes()[i].commitNewLatest(latestVersion.getUniqueIndexes()[i])
	  );
	  StreamUtil.ofIndexes(content.getSecondaryIndexes()).forEach(
		  i -> content.getSecondaryIndexes()[i].commitNewLatest(latestVersion.getSecondaryIndexes()[i])
	  );
    // The reference count comes from the version, and each index selects from the base's reference
    // list that was just adopted.
    IntStream.range(0, version.getReferenceCount()).forEach(
	    i -> (this.base.getReferences().get(i))
			    .commitNewLatest(latestVersion.getConcreteReference(i))
	);
  }

  void unregisterMetrics() {
    final String storeName = getMetadata().getName();
    final String partitionId = Integer.toString(getPartitionId());

    // Each gauge is removed by an id built from its name, the store and partition tags, and the
    // gauge type. These must match the values the gauges were registered with, or nothing is
    // removed.
    Metrics.globalRegistry.remove(new Meter.Id(
	    "store_partition_current_epoch",
	    Tags.of("store", storeName, "partition", partitionId),
	    null,
	    null,
	    Meter.Type.GAUGE
	));
    Metrics.globalRegistry.remove(new Meter.Id(
	    "store_partition_size",
	    Tags.of("store", storeName, "partition", partitionId),
	    null,
	    null,
	    Meter.Type.GAUGE
	));
  }

  /**
   * AN {@link IDiscardChunkProcedure} which iterates over {@link IDiscardableChunkComponent} to
   * discard the given chunk.
   */
  protected static class DiscardChunkProcedure implements IDiscardChunkProcedure {

    /**
     * Holds the list passed in without copying it, so changes made by the caller are seen on later
     * discards.
     */
    protected final List<? extends IDiscardableChunkComponent> components;

    /**
     * Constructor.
     *
     * @param components the components to call {@link IDiscardableChunkComponent#discardChunk} on.
     */
    public DiscardChunkProcedure(final List<? extends IDiscardableChunkComponent> components) {
      this.components = components;
    }

    @Override
    public Runnable onChunkDiscarded(final int chunkId) {
      // discardChunk is called on each component in list order, and the Runnables they return are
      // merged into one.
      final List<Runnable> toDestroy = new ArrayList<>();
      for (final IDiscardableChunkComponent comp : this.components) {
        toDestroy.add(comp.discardChunk(chunkId));
      }
      return ActiveCollector.merge(toDestroy);
    }
  }
}
