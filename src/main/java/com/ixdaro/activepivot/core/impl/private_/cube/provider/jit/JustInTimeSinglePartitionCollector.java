package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.concurrent.util.impl.DoubleCheckedLockingLazyInitializer;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.dic.IIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.BucketedIntegerArrayDictionary;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Single-partition {@link IAggregateCollector} for the JIT provider.
 */
class JustInTimeSinglePartitionCollector implements IAggregateCollector {

  /**
   * The default Point Index Type, determines the implementation used to store the Points encountered during refresh.
   */
  public static final String POINT_INDEX_TYPE_DEFAULT = JitPointIndexFactory.ROW.name();
  /**
   * MAX_SIZE is read once when the class loads, so a later property change affects only the index
   * type, which is read at each index creation.
   */
  public static final int POINT_INDEX_MAXSIZE_DEFAULT = 100;
  /**
   * The maximum number of distinct points recorded by the transaction <strong>per partition</strong>
   * beyond which the collector is marked as overflowed.
   */
  public static final int MAX_SIZE = PropertyRegistry.getInteger(
          IxdaRoProperty.POINT_INDEX_MAXSIZE_PROPERTY,
          POINT_INDEX_MAXSIZE_DEFAULT
  );

  /**
   * True if the maximum number of distinct points recorded per partition has been reached by this collector.
   */
  protected boolean hasOverflowed;

  /**
   * A set of the points that have been touched by the contribution.
   * Initialized lazily with a double-checked locking implementation for synchronization.
   */
  private DoubleCheckedLockingLazyInitializer<IWritableIntegerArrayDictionary> lazyPointIndex;

  /**
   * The point index is created on first use, so a collector that receives no contribution never
   * allocates one.
   */
  JustInTimeSinglePartitionCollector(JustInTimeTransaction transaction) {
    final JustInTimeAggregateProviderBase base = transaction.getBase();
    final IHierarchicalMapping hierarchicalMapping = base.getHierarchicalMapping();
    // The point index is created only if necessary
    this.lazyPointIndex = new DoubleCheckedLockingLazyInitializer<>(() -> createPointIndex(hierarchicalMapping));
    this.hasOverflowed = false;
  }

  @Override
  public IAggregateProviderTransaction getTransaction() {
    // This always throws, so callers cannot use it on this collector.
    throw new UnsupportedOperationException(
        "Just In Time provider doesn't support IAggregateProviderTransaction's");
  }

  /**
   * Gets the point index for this collector, creates it if needed.
   *
   * @return may be null iff {@link #lazyPointIndex} is undefined
   */
  public IWritableIntegerArrayDictionary getOrCreatePointIndex() {
    // The value is null after markOverflow or after compact released the index. In that state
    // contribute records nothing.
    return this.lazyPointIndex == null
            ? null
            : this.lazyPointIndex.get();
  }

  /**
   * Creates the appropriate point index for reading a collector's contributions.
   *
   * @param mapping the mapping of the hierarchies
   *
   * @return the dictionary used to store the contributions
   */
  protected IWritableIntegerArrayDictionary createPointIndex(IHierarchicalMapping mapping) {
    return JitPointIndexFactory
            .fromString(PropertyRegistry.getString(IxdaRoProperty.POINT_INDEX_TYPE_PROPERTY, POINT_INDEX_TYPE_DEFAULT))
            .createPointIndex(mapping);
  }

  /**
   * Checks whether the point index has not been initialized or was initialized but is empty.
   */
  @Override
  public boolean isEmpty() {
    // A null index with no overflow means compact found nothing to keep. After an overflow the
    // points were not tracked, so the collector cannot be reported empty.
    if (this.lazyPointIndex == null) {
      // No contributions were ever processed by this collector
      // -> there are only contributions if the collector has overflowed
      return !hasOverflowed();
    } else if (!this.lazyPointIndex.isInitialized()) {
      // No contribution processed after initialization of the transaction collector
      return true;
    } else {
      IIntegerArrayDictionary pointIndex = getOrCreatePointIndex();
      return pointIndex.size() == 0;
    }
  }

  @Override
  public boolean hasOverflowed() {
    return this.hasOverflowed;
  }

  /** Flag the collector as having overflowed. */
  protected void markOverflow() {
    // The index is dropped to free its memory, since its contents no longer describe every
    // contributed point.
    this.hasOverflowed = true;
    this.lazyPointIndex = null;
  }

  /** Frees resources occupied by the collector if all points have been already removed. */
  public void compact() {
    // An index that was never initialized holds nothing, so its initializer is released as well.
    if (this.lazyPointIndex == null || !this.lazyPointIndex.isInitialized()) {
      // Nothing to do: the index is empty since it doesn't exist
      this.lazyPointIndex = null;
    } else {
      IIntegerArrayDictionary pointIndex = getOrCreatePointIndex();
      if (pointIndex != null && pointIndex.size() == 0) {
        // If the point index is completely empty, remove it
        this.lazyPointIndex = null;
      }
    }
  }

  @Override
  public void contribute(IFactContributionHolder holder) throws ContributionException {
    final int contributionCount = holder.size();
    if (contributionCount == 0) {
      return;
    }

    final IPointList contributedPoints = holder.getPoints();

    // The point index is fetched before the overflow test, which creates it on the first
    // contribution.
    final IWritableIntegerArrayDictionary pointIndex = getOrCreatePointIndex();
    if (pointIndex == null || hasOverflowed()) {
      return;
    }

    // Iterate over the contributions and register the points they identify in the point index.
    int[] buffer = new int[contributedPoints.readLength(0)];
    int maxPosition = -1;
    for (int c = 0; c < contributionCount; ++c) {
      contributedPoints.transferCoordinates(c, buffer);

      // Register point
      int newPosition = pointIndex.map(buffer);
      // A MAX_SIZE of zero or less disables the limit. Example: with the default 100, a returned
      // position of 100 (the 101st point) marks the overflow and stops recording.
      if (MAX_SIZE > 0 && newPosition >= MAX_SIZE) {
        // The number of distinct points recorded by the transaction is higher than the limit. Bail out.
        this.markOverflow();
        return;
      } else if (newPosition > maxPosition) {
        // This is a new point, i.e. the transaction point index contains a new point.
        buffer = buffer.clone();
        maxPosition = newPosition;
      }
    }
  }

  @Override
  public void contribute(IAggregatedContributionHolder holder) {
    final int contributionCount = holder.size();
    if (contributionCount == 0) {
      return;
    }
    final IPointList contributedPoints = holder.getPoints();
    final IWritableIntegerArrayDictionary pointIndex = getOrCreatePointIndex();
    if (pointIndex == null || hasOverflowed()) {
      return;
    }
    int[] buffer = new int[contributedPoints.readLength(0)];
    int maxPosition = -1;
    for (int c = 0; c < contributionCount; ++c) {
      contributedPoints.transferCoordinates(c, buffer);
      int newPosition = pointIndex.map(buffer);
      // This follows the same overflow and copy rules as the fact-contribution variant above.
      if (MAX_SIZE > 0 && newPosition >= MAX_SIZE) {
        this.markOverflow();
        return;
      } else if (newPosition > maxPosition) {
        buffer = buffer.clone();
        maxPosition = newPosition;
      }
    }
  }

  /**
   * Prints the collector's class name followed by the state of its point index.
   *
   * @return A string describing the collector.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(this.getClass().getSimpleName()).append('{').append("pointIndex ");

    if (lazyPointIndex == null) {
      builder.append("NULL");
    } else if (lazyPointIndex.isInitialized()) {
      builder.append("size=").append(lazyPointIndex.get().size());
    } else {
      builder.append("UNINITIALIZED");
    }

    builder.append(", partitionId=")
            .append("N/A");
    builder.append('}');
    return builder.toString();
  }

  /**
   * Different implementations of a {@link IWritableIntegerArrayDictionary} used as a Point index. The default is {@link #ROW}.
   */
  public enum JitPointIndexFactory {

    /** Default on-heap row mapping to store the dictionary */
    ROW(mapping -> new IntegerArrayDictionary(512)),

    /** Row mapping on a bucketed off-heap dictionary */
    ROW_OFF_HEAP(mapping -> new BucketedIntegerArrayDictionary(mapping.getStandardCoordinateCount(), 512)),

    /** Columnar mapping implementation, on-heap */
    COLUMN(mapping -> new ColumnarIntegerArrayDictionary(getStandardLevelNames(mapping), true)),

    /** Columnar mapping implementation, off-heap */
    COLUMN_OFF_HEAP(mapping -> new ColumnarIntegerArrayDictionary(getStandardLevelNames(mapping), false));

    /**
     * The function to produce a dictionary to store the Point index.
     */
    protected Function<IHierarchicalMapping, IWritableIntegerArrayDictionary> dictionaryFactory;

    /**
     * Constructor.
     *
     * @param dictionaryFactory The function to produce a dictionary to store the Point index.
     */
    JitPointIndexFactory(Function<IHierarchicalMapping, IWritableIntegerArrayDictionary> dictionaryFactory) {
      this.dictionaryFactory = dictionaryFactory;
    }

    /**
     * Parses strings representing {@link JitPointIndexFactory} values, ignoring case.
     *
     * @param name The name of a {@link JitPointIndexFactory} value.
     * @return The {@link JitPointIndexFactory}
     */
    public static JitPointIndexFactory fromString(String name) {
      // Matching ignores case, and an unknown name fails at index creation rather than silently
      // falling back.
      for (JitPointIndexFactory b : JitPointIndexFactory.values()) {
        if (b.name().equalsIgnoreCase(name)) {
          return b;
        }
      }
      throw new IxdaRoRuntimeException("The value "
                      + name
                      + " does not correspond to a valid point index implementation. It must be one of "
                      + Arrays.toString(values()));
    }

    /** @return The names of the standard levels */
    private static String[] getStandardLevelNames(IHierarchicalMapping mapping) {
      // The loop scans every coordinate but keeps only STANDARD levels. The number of STANDARD
      // levels must equal getStandardCoordinateCount, or the array overflows or ends with nulls.
      final int coordinateCount = mapping.getCoordinateCount();
      String[] levelNames = new String[mapping.getStandardCoordinateCount()];
      int nameIndex = 0;
      for (int coordinate = 0; coordinate < coordinateCount; ++coordinate) {
        final ILevelInfo info = mapping.getLevelInfo(coordinate);
        if (info.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
          levelNames[nameIndex++] = info.getName();
        }
      }
      return levelNames;
    }

    public IWritableIntegerArrayDictionary createPointIndex(final IHierarchicalMapping mapping) {
      return this.dictionaryFactory.apply(mapping);
    }
  }

}
