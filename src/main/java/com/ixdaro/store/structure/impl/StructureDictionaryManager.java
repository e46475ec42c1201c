/*
 * Exposes the writable dictionaries of a datastore structure's store fields, looking them up in
 * the structure on each call rather than holding them. getDictionaries builds a per-store array
 * from getFieldDictionary, compress walks those arrays for every store to gather compression
 * tasks, and getMemoryStatisticForStore collects per-field dictionary statistics under one named
 * statistic.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.DatabaseMemoryStatisticsUtil;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IDictionaryManager;

import java.util.Objects;
import java.util.stream.Stream;

/** Structure level dictionary manager. */
public class StructureDictionaryManager implements IDictionaryManager {

  /** The structure containing the stores that owns the dictionaries. */
  protected final IInternalDatastoreStructure structure;

  /**
   * Constructor.
   *
   * @param structure The underlying structure.
   */
  public StructureDictionaryManager(IInternalDatastoreStructure structure) {
    this.structure = structure;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IWritableDictionary<?> getFieldDictionary(String storeName, String field) {
    // A field without a dictionary yields null here, so arrays built from this method may hold
    // null entries.
    return (IWritableDictionary<?>) structure.getFieldDictionary(storeName, field).orElse(null);
  }

  @SuppressWarnings("unchecked")
  @Override
  public IWritableDictionary<?>[] getDictionaries(String storeName) {
    // Array positions follow the order of the store metadata's field names, with null wherever
    // that field has no dictionary.
    return structure
        .getStoreMetadata(storeName)
        .getFieldNames()
        .stream()
        .map(fieldName -> getFieldDictionary(storeName, fieldName))
        .toArray(IWritableDictionary[]::new);
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyDictionaries) {
    final TasksPerNumaNode toRun = TasksPerNumaNode.empty();

    // Nulls are dropped, and distinct() makes a dictionary shared by several fields or stores
    // compress only once; each dictionary's tasks are merged into toRun.
    structure
        .getStoreNames()
        .stream()
        .flatMap(storeName -> Stream.of(getDictionaries(storeName)))
        .filter(Objects::nonNull)
        .distinct()
        .map(dictionary -> dictionary.compress(destroyDictionaries))
        .forEach(toRun::merge);

    return toRun;
  }

  @Override
  public IMemoryStatistic getMemoryStatisticForStore(String storeName) {
    // Rejects a null store name before any structure lookup.
    Objects.requireNonNull(storeName);
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    // Fields without a dictionary contribute nothing to the builder.
    structure
        .getStoreMetadata(storeName)
        .getFieldNames()
        .forEach(
            field ->
                structure
                    .getFieldDictionary(storeName, field)
                    .ifPresent(
                        dic ->
                            DatabaseMemoryStatisticsUtil.appendFieldDictionaryStatistics(
                                builder, new StoreField(storeName, field), dic)));

    return builder.withName("DictionaryManager").withCreatorClasses(this.getClass()).build();
  }
}
