package com.selsaren.store.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IStorePartitionContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Wraps the records and indices of a store partition into one object.
 * While indices are not part of the store model, they are part of a behavior that must be rolled back with a transaction:
 * if data is added to records during a transaction, the indices must also be updated, and if the transaction is rolled
 * back, then it is necessary to update both data and indices. This means we must be able to rollback all this atomically.
 */
public class StorePartitionContent implements IStorePartitionContent, IMultiVersionTreeRewriting<StorePartitionContent> {

  /** The records of the partition */
  protected final IMultiVersionRecordSet records;
  /** The unique indices of the partition to search for records. */
  protected final IMultiVersionUniqueRecordIndex[] uniqueIndexes;
  /** The secondary indices of the partition to search for records. */
  protected final IMultiVersionSecondaryRecordIndex[] secondaryIndexes;
  /**
   * The position of the key index in the {@link #uniqueIndexes} array. A negative value means there is no
   * key.
   */
  protected final int keyIndexPosition;
  /**
   * List of all {@link IMultiVersionUniqueRecordIndex} except the one in {@link #uniqueIndexes} that is flagged as the key index.
   */
  protected final List<IMultiVersionUniqueRecordIndex> otherUniqueIndexes;

  /**
   * Constructor
   * 
   * @param records where data is stored
   * @param uniqueIndexes unique indices for obtaining records
   * @param secondaryIndexes secondary indices for obtaining records
   * @param keyIndexPosition the key index position in the uniqueIndexes array
   */
  public StorePartitionContent(
      final IMultiVersionRecordSet records,
      final IMultiVersionUniqueRecordIndex[] uniqueIndexes,
      final IMultiVersionSecondaryRecordIndex[] secondaryIndexes,
      final int keyIndexPosition) {
    this.records = records;
    this.keyIndexPosition = keyIndexPosition;
    this.uniqueIndexes = uniqueIndexes;
    this.secondaryIndexes = secondaryIndexes;
    // A negative position means there is no key. A position at or past the array length throws
    // here.
    if (this.keyIndexPosition >= 0) {
      // The key is excluded by identity. For example, with unique indexes [a, b, c] and position
      // 1, the other indexes are [a, c].
      final IMultiVersionUniqueRecordIndex keyIndex = uniqueIndexes[keyIndexPosition];
      this.otherUniqueIndexes = Collections.unmodifiableList(Stream.of(uniqueIndexes)
          .filter(index ->
              index != keyIndex)
          .collect(Collectors.toList()));
    } else {
      // With no key, every unique index counts as an "other" index.
      this.otherUniqueIndexes = Collections.unmodifiableList(Arrays.asList(uniqueIndexes));
    }
    // These checks run only with assertions enabled. ensureUnique either returns true or throws
    // IllegalStateException, so the assert itself never trips.
    assert // Cannot have duplicates in both arrays!
        ensureUnique(uniqueIndexes, () -> "Duplicated unique indexes");
    assert ensureUnique(secondaryIndexes, () -> "Duplicated secondary indexes");
  }


  
  /**
   * Ensures that all the elements are unique.
   *
   * @param values values to check.
   * @param errorMessage error message to throw in case of error.
   * @param <T> key type
   * @return True (or an exception is thrown)
   */
  protected <T> boolean ensureUnique(final T[] values, final Supplier<String> errorMessage) {
    // An identity set is used, so only the same instance appearing twice counts as a duplicate.
    // For [a, b, a] the set size is 2 against a length of 3, so the call throws.
    final Set<T> uniques = Collections.newSetFromMap(new IdentityHashMap<>());
    Collections.addAll(uniques, values);
    // The message supplier is evaluated only on failure.
    if (uniques.size() != values.length) {
      throw new IllegalStateException(errorMessage.get());
    }

    return true;
  }

  @Override
  public Optional<IMultiVersionUniqueRecordIndex> getKeyIndex() {
    return this.keyIndexPosition >= 0 ? Optional.of(this.uniqueIndexes[this.keyIndexPosition]) : Optional.empty();

  }

  protected void dropInTransaction() {
    for (final IMultiVersionUniqueRecordIndex index : this.uniqueIndexes) {
      // Everything is deindexed inside the current transaction, so a later rollback restores
      // indexes and records together.
      index.getOrCreateTransaction().deindexAll();
    }

    for (final IMultiVersionSecondaryRecordIndex index : this.secondaryIndexes) {
      index.getOrCreateTransaction().deindexAll();
    }

    this.records.getOrCreateTransaction().drop();
  }

  public void commit(final IEpoch epoch) {
    this.records.commit(epoch);

    // The records are committed before the indices.
    commitIndexes(epoch);
  }

  /**
   * Commit all indices.
   *
   * @param epoch the version identifier for the commit
   */
  protected void commitIndexes(final IEpoch epoch) {
    for (final IMultiVersionUniqueRecordIndex writeUniqueIndex : this.uniqueIndexes) {
      writeUniqueIndex.commit(epoch);
    }

    for (final IMultiVersionSecondaryRecordIndex writeSecondaryIndex : this.secondaryIndexes) {
      writeSecondaryIndex.commit(epoch);
    }
  }

  public void rollback() {
    // Records and all indexes are rolled back as one unit, keeping them consistent with each
    // other.
    this.records.rollback();

    for (final IMultiVersionUniqueRecordIndex index : this.uniqueIndexes) {
      index.rollback();
    }

    for (final IMultiVersionSecondaryRecordIndex index : this.secondaryIndexes) {
      index.rollback();
    }
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // The compression tasks of the records and of every index are merged into one per-NUMA-node
    // set. The same destroyOnly flag is passed to each.
    final ATasksPerNumaNode toRun = new TasksPerNumaNode()
        .merge(this.records.compress(destroyOnly));
    final IMultiVersionUniqueRecordIndex[] uniqueIndices = this.uniqueIndexes;
    for (int i = 0; i < uniqueIndices.length; ++i) {
      toRun.merge(uniqueIndices[i].compress(destroyOnly));
    }
    final IMultiVersionSecondaryRecordIndex[] secondaryIndices = this.secondaryIndexes;
    for (int i = 0; i < secondaryIndices.length; ++i) {
      toRun.merge(secondaryIndices[i].compress(destroyOnly));
    }
    return toRun;
  }

  public Runnable destroy() {
    final var toDestroy = new ArrayList<Runnable>();

    // The destruction work of the records and of each index is gathered into the single Runnable
    // that is returned.
    toDestroy.add(this.records.destroy());

    for (final IMultiVersionUniqueRecordIndex uniqueIndex : this.uniqueIndexes) {
      toDestroy.add(uniqueIndex.destroy());
    }
    for (final IMultiVersionSecondaryRecordIndex secondaryIndex : this.secondaryIndexes) {
      toDestroy.add(secondaryIndex.destroy());
    }

    return ActiveCollector.merge(toDestroy);
  }

  @Override
  public StorePartitionContent spawnMultiVersionTree(final BiConsumer<Object, Object> baseConsumer) {
    // Each part spawns a new tree with the same consumer. The index arrays keep their order and
    // length.
    final IMultiVersionRecordSet spawnedRecords = this.records.spawnMultiVersionTree(baseConsumer);

    final IMultiVersionUniqueRecordIndex[] spawnedUniqueIndexes = Stream
        .of(this.uniqueIndexes)
        .map(index -> index.spawnMultiVersionTree(baseConsumer))
        .toArray(IMultiVersionUniqueRecordIndex[]::new);

    final IMultiVersionSecondaryRecordIndex[] spawnedSecondaryIndexes = Stream
        .of(this.secondaryIndexes)
        .map(index -> index.spawnMultiVersionTree(baseConsumer))
        .toArray(IMultiVersionSecondaryRecordIndex[]::new);

    // Reusing keyIndexPosition is valid because the spawned unique index array preserves order.
    return new StorePartitionContent(spawnedRecords, spawnedUniqueIndexes, spawnedSecondaryIndexes, this.keyIndexPosition);
  }

  /**
   * @return the {@link #records}
   */
  @Override
  public IMultiVersionRecordSet getRecords() {
    return this.records;
  }

  @Override
  public IMultiVersionUniqueRecordIndex[] getUniqueIndexes() {
    return this.uniqueIndexes;
  }

  @Override
  public IMultiVersionSecondaryRecordIndex[] getSecondaryIndexes() {
    return this.secondaryIndexes;
  }

  /**
   * @return {@link #otherUniqueIndexes}.
   */
  protected List<IMultiVersionUniqueRecordIndex> getOtherUniqueIndexes() {
    return this.otherUniqueIndexes;
  }

}
