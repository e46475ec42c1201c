package com.selsaren.store.impl;

import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.part.impl.StorePartitionIndexMonitor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitor for a store partition.
 */
public class StorePartitionMonitor {

  /**
   * The partition to monitor
   */
  protected final WeakReference<IMultiVersionStorePartition> partition;
  /**
   * The dictionary provider, for printing the values in the indices.
   */
  protected final IDictionaryProvider dictionaries;

  protected final IStoreMetadata storeMetadata;

  /**
   * Simple constructor
   *
   * @param partition {@link #partition}
   * @param dictionaries {@link #dictionaries}
   * @param store The metadata of the store
   */
  public StorePartitionMonitor(final IMultiVersionStorePartition partition, final IDictionaryProvider dictionaries, final IStoreMetadata store) {
    // A weak reference means the monitor does not keep a dropped partition reachable. get()
    // returns null once the partition has been collected.
    this.partition = new WeakReference<>(partition);
    this.dictionaries = dictionaries;
    this.storeMetadata = store;
  }

  /**
   * Retrieves the partition
   * @return the concrete partition contained in this monitor.
   * @throws IllegalStateException if the partition in {@link #partition} is no longer available or has been dropped.
   */
  protected IMultiVersionStorePartition getPartition() {
    final IMultiVersionStorePartition p = this.partition.get();
    verifyNotDropped(p);
    return p;
  }

  /**
   * Verifies that the partition is not dropped.
   * @param p the partition to check
   * @throws IllegalStateException if the partition is dropped
   */
  protected void verifyNotDropped(final IMultiVersionStorePartition p) throws IllegalStateException {
    // A partition that has been collected (null) and one with no most recent version are both
    // treated as dropped.
    if (!(p == null || p.getMostRecentVersion() == null)) {
      return;
    }
    throw new IllegalStateException("The partition has been dropped. Suggestion: Try refreshing the parent mbean!");
  }

  @JmxAttribute(desc = "The number of rows in the partition (some possibly null/empty or only existing in released/discarded versions).")
  public int getMaxRowId() {
    final StorePartitionBase base = getPartition().getBase();
    // The size of the most recent version includes rows that no longer exist. With rows 0 to 4
    // allocated and two removed, this still returns 5.
    return base.getContent().getRecords().getMostRecentVersion().size();
  }

  @JmxOperation(desc = "The number of actually used rows in the latest version of the partition. Slower to compute than the max row id.", params = {})
  public int getSize() {
    final StorePartitionBase base = getPartition().getBase();
    final IRecordSetVersion records = base.getContent().getRecords().getMostRecentVersion();
    // Every row up to the max row id is scanned, so the cost grows with the max row id, not with
    // the live count. In the example above this returns 3.
    final int maxRows = records.size();
    int count = 0;
    for (int row = 0; row < maxRows; ++row) {
      if (records.exists(row)) {
        count++;
      }
    }
    return count;
  }

  @JmxAttribute(desc = "Partitioned by Value fields")
  public String[] getPartitionedByValue() {
    final TIntIntMap valuesByField = getPartition().getBase().getContent().getRecords().getPartitionedByValueMap();
    final IRecordFormat rf = this.storeMetadata.getStoreFormat().getRecordFormat();
    final IDictionaryProvider dictionaries = this.dictionaries;
    final List<String> partitionedByValueEntries = new ArrayList<>(valuesByField.size());
    // Returning true from the callback keeps the Trove iteration going over all entries.
    valuesByField.forEachEntry((field, value) -> {
      // Stored values are dictionary codes, so each one is decoded through the dictionary of its
      // own field.
      partitionedByValueEntries.add(rf.getFieldName(field) + " : " + dictionaries.getDictionary(field).read(value));
      return true;
    });
    // The order of the entries follows the map's iteration order, which is not sorted.
    return partitionedByValueEntries.toArray(new String[0]);
  }


  /**
   * @param fieldIds array of field IDs
   * @return the field names: see {@link IStoreMetadata#getFieldNames(gnu.trove.list.TIntList)}
   */
  protected String getFieldNamesKnowingIds(final int[] fieldIds) {
    return this.storeMetadata.getFieldNames(new TIntArrayList(fieldIds));
  }

  public IMemoryStatistic getMemoryStatistic() {
    final StorePartitionBase base = getPartition().getBase();

    final IMemoryStatistic ownedReferencesOffHeadStatistic = join("ownedReferences", StorePartitionMonitor.class, base.getReferences());

    // With no key index this is null, and join skips null children.
    final IMemoryStatistic keyIndexStatistics = base.content
        .getKeyIndex()
        .map(IMemoryMonitored::getMemoryStatistic)
        .orElse(null);

    // The key index is left out here because it is reported separately above, so it is not counted
    // twice.
    final IMemoryStatistic uniqueIndicesOffHeadStatistic = join("uniqueIndices", StorePartitionMonitor.class, base.content.getOtherUniqueIndexes());

    final IMemoryStatistic secondaryIndicesOffHeadStatistic = join("secondaryIndices", StorePartitionMonitor.class, base.content.getSecondaryIndexes());

    IMemoryStatistic joinedStats = join("referencesAndIndices",
        StorePartitionMonitor.class,
        ownedReferencesOffHeadStatistic, keyIndexStatistics, uniqueIndicesOffHeadStatistic, secondaryIndicesOffHeadStatistic);

    final IMultiVersionRecordSet records = base.content.records;
    // Only columnar record sets add their record memory and the partitionId attribute. Any other
    // record set reports references and indexes only.
    if (records instanceof MultiVersionColumnarRecordSet) {
      final MultiVersionColumnarRecordSet vsSet = (MultiVersionColumnarRecordSet) records;
      // Each getPartition call checks again, so a partition dropped during this method makes it
      // throw.
      joinedStats = join("partition_" + this.getPartition().getPartitionId(),
          StorePartitionMonitor.class,
          joinedStats,
          vsSet.getBase().getMemoryStatistic());

      joinedStats.getAttributes().put("partitionId", new IntegerStatisticAttribute(this.getPartition().getPartitionId()));
    }
    return joinedStats;
  }

  /**
   * Joins all the providers into one statistic.
   * 
   * @param name the name of the statistic
   * @param creatorClass the class creating this statistic
   * @param array array of statistics: each one will be a child of the result.
   * @return the resulting statistic
   */
  public static IMemoryStatistic join(final String name, final Class<?> creatorClass, final IMemoryStatistic... array) {

    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    for (final IMemoryStatistic element : array) {
      // Null statistics are skipped, not added as children.
      if (element != null) {
        builder.withChild(element);
      }
    }
    return
        builder
            .withName(name)
            .withCreatorClasses(creatorClass)
            .build();
  }

  /**
   * Joins all the providers into one statistic.
   * 
   * @param name the name of the statistic
   * @param creatorClass the class creating this statistic
   * @param list array of memory monitored objects: each one will be a child of the result.
   * @return the resulting statistic
   */
  public static IMemoryStatistic join(final String name, final Class<?> creatorClass, final IMemoryMonitored[] list) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    for (final IMemoryMonitored element : list) {
      // Null entries are skipped before getMemoryStatistic is called on them.
      if (element != null) {
        builder.withChild(element.getMemoryStatistic());
      }
    }
    return
        builder
            .withName(name)
            .withCreatorClasses(creatorClass)
            .build();
  }

  /**
   * Joins all the providers into one statistic.
   * 
   * @param name the name of the statistic
   * @param creatorClass the class creating this statistic
   * @param list list of memory monitored objects: each one will be a child of the result.
   * @return the resulting statistic
   */
  public static IMemoryStatistic join(final String name, final Class<?> creatorClass, final List<? extends IMemoryMonitored> list) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    for (final IMemoryMonitored element : list) {
      if (element != null) {
        builder.withChild(element.getMemoryStatistic());
      }
    }
    return
        builder
            .withName(name)
            .withCreatorClasses(creatorClass)
            .build();
  }

  @JmxChildren
  public Map<String, Object> getChildren() {
    final Map<String, Object> children = new HashMap<>();
    final IStorePartitionContent content = getPartition().getContent();
    // Key fields are compared position by position below, so order matters: [2, 1] does not match
    // key fields [1, 2].
    final int[] keyFields = this.storeMetadata.getStoreFormat().getKeyFields();

    final Map<String, Object> uniqueIndexes = new HashMap<>();
    for (final IMultiVersionUniqueRecordIndex uniqueIndex : content.getUniqueIndexes()) {
      final int[] fieldPositions = uniqueIndex.getFieldPositions();
      final boolean isKey = Arrays.equals(fieldPositions, keyFields);
      final String indexedFields = getFieldNamesKnowingIds(fieldPositions);
      final String name = (isKey ? "Key: " : "") + indexedFields;
      // Children are keyed by display name, so two indexes on the same field list leave only the
      // last one in the map.
      uniqueIndexes.put(name, new StorePartitionIndexMonitor<>(uniqueIndex, indexedFields, this.dictionaries));
    }
    children.put("Unique indexes", uniqueIndexes);

    final Map<String, Object> secondaryIndexes = new HashMap<>();
    for (final IMultiVersionSecondaryRecordIndex secondaryIndex : content.getSecondaryIndexes()) {
      final String indexedFields = getFieldNamesKnowingIds(secondaryIndex.getFieldPositions());
      // As with unique indexes, secondary indexes with identical field names overwrite one another
      // in this map.
      secondaryIndexes.put(indexedFields, new StorePartitionIndexMonitor<>(secondaryIndex, indexedFields, this.dictionaries));
    }
    children.put("Secondary indexes", secondaryIndexes);

    return children;
  }
}
