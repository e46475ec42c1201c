package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.column.ChunkedColumnWithAggregation;
import com.ixdaro.column.impl.LazyChunkedColumn;
import com.ixdaro.database.commons.internal.query.APointAggregator;
import com.ixdaro.database.commons.internal.query.impl.BatchPointAggregator;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.postprocessing.PostProcessorUtils;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.agg.impl.CopyFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStoreBindingCompiler;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.store.Types;
import com.selsaren.store.impl.TombstoneColumn;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.ARecordReader;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.util.impl.PeriodicInterruptionChecker;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICellTransformProcedure;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.IValueProcedure;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.PointLocationListReader;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.SneakyThrows;

/**
 * A {@link IIterableAggregatesRetrievalResult} with an associated existing point list.
 *
 * The implementation properly distinguishes between primitive set measures (i.e. simple aggregation measures backed by the
 * low level cube store) and 'additional' measures: post-processed measures or measures stored as columns.
 *
 */
public class PointListRetrievalResult implements IInternalAggregatesRetrievalResult {

  /** Default size of the chunks containing values */
  public static final int DEFAULT_CHUNK_SIZE = 64;

  /** Mask to check periodically for interruptions */
  protected static final int INTERRUPTION_MASK = 0xFF;

  /** The retrieved aggregate values */
  protected final IAggregateStore aggregates;
  /** The known measures available in 'aggregates' */
  protected final Map<String, IAggregatedMeasure<?, ?>> aggregateMeasures;
  /** Size of 'aggregates' columns */
  protected final int numAggregateColumns;
  /** Storage for additional measures */
  protected AdditionalMeasureStorage additionalStorage;

  /** Scope of the retrieval */
  protected final IScopeLocation scope;
  /** Associated point list */
  protected final IPointLocationList points;

  /** Filter of the query */
  protected final ICubeFilter filter;
  /** Additional information on the retrieval execution */
  protected final IRetrievalResultTracker tracker;

  /**
   * Full constructor.
   *
   * @param scope the query coordinates
   * @param aggregates The retrieved aggregate values
   * @param additionalStorage The retrieved value for additional measures
   * @param tracker Additional information on the retrieval execution
   */
  public PointListRetrievalResult(
      IScopeLocation scope,
      ICubeFilter filter, IPointLocationList points,
      IAggregateStore aggregates, Map<String, IAggregatedMeasure<?, ?>> aggregateMeasures, AdditionalMeasureStorage additionalStorage,
      IRetrievalResultTracker tracker) {
    this.aggregates = aggregates;
    // Captured once. Measure ids below this value address the aggregate store. Ids at or above it
    // address additional storage, shifted by this value. Example: with 3 aggregate columns, the
    // additional measure at position 1 has id 4.
    this.numAggregateColumns = aggregates.getColumnCount();
    // Copied into a map owned by this result, so removeMeasure never alters the caller's map.
    // ConcurrentHashMap rejects null names and measures.
    this.aggregateMeasures = new ConcurrentHashMap<>(aggregateMeasures);
    this.additionalStorage = additionalStorage;
    this.scope = scope;
    this.points = points;
    this.filter = filter;
    this.tracker = tracker;
  }

  /**
   * Creates a deep copy of the source aggregates retrieval result.
   *
   * @param source The result copy
   * @return the newly created retrieval result
   */
  public static PointListRetrievalResult copy(IIterableAggregatesRetrievalResult source) {
    // Create an empty result with the same scope and aggregated measures
    PointListRetrievalResult result = createEmptyResult(
        source.getScope(),
        source.getFilter(),
        extractAggregateMeasures(source),
        source.getRetrievalResultTracker().spawn());

    // Create the set of aggregation function to perform the copy of primitive values
    final int numMeasures = result.aggregateMeasures.size();
    // With no aggregated measures nothing is copied, not even the points. The result comes back
    // empty, and any additional measures of the source are dropped.
    if (numMeasures == 0) {
      return result;
    }

    IAggregationBinding[] bindings = new IAggregationBinding[numMeasures];
    final int[] srcMeasureIds = new int[numMeasures];
    boolean foundCountColumn = false;
    int i = 0;
    // The order of srcMeasureIds follows the bindings array. Both are filled in the iteration
    // order of the same map.
    for (IAggregatedMeasure<?, ?> measure : result.aggregateMeasures.values()) {
      final int srcMeasureId = source.getMeasureId(measure.getName());
      final int targetMeasureId = result.getMeasureId(measure.getName());
      final IArrayReader srcColumn = source.getColumn(srcMeasureId);
      bindings[i] = result.aggregates.bindAggregates(srcColumn, targetMeasureId);
      srcMeasureIds[i] = srcMeasureId;
      if (targetMeasureId == result.aggregates.getCountColumnIndex()) {
        foundCountColumn = true;
      }
      i++;
    }
    // When the copied measures do not include the count column, a binding for it is added. Every
    // reader here trusts a row only when its count is above zero, so copied rows without counts
    // would read as empty.
    if (!foundCountColumn) {
      bindings = Arrays.copyOf(bindings, numMeasures + 1);
      // Copy count column
      bindings[numMeasures] = result.aggregates.bindSource(null, result.aggregates.getCountColumnIndex());
    }
    final IAggregateStoreBinding storeBinding = AggregateStoreBindingCompiler.getBinding(result.aggregates, bindings);

    // Copy primary values
    source.forEachPoint(srcMeasureIds, new AInterruptiblePointProcedure() {

      /** The point list translating buffer */
      int[] buffer = result.points.createMappingBuffer();

      @Override
      public boolean doExecute(IPointLocationReader pointReader, int rowId) {
        // Find point index
        long posWithFlags = result.points.mapLocationInScope(pointReader, buffer);
        // Update size trackers
        if (Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
          result.tracker.contribute(1);
        }
        if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
          // Overwrite a shared buffer
          buffer = buffer.clone();
        }
        // Aggregate current values
        final int targetRow = Bits.unpack2(posWithFlags);
        // Target rows appear as points are mapped, so the store is grown before each copy.
        // Example: mapping to row 12 requires capacity 13.
        result.aggregates.ensureCapacity(targetRow + 1);
        storeBinding.copy(rowId, targetRow);
        return true;
      }
    });
    return result;
  }

  /**
   * Creates an empty retrieval result object.
   *
   * @param scopeLocation the retrieval scope
   * @param measures the measures to create an empty result for
   * @param tracker tracker measuring the rows processed during query evaluation
   * @return a minimally initialized non-indexable aggregate retrieval result tuned for efficient scope expansions
   */
  public static PointListRetrievalResult createEmptyResult(IScopeLocation scopeLocation, ICubeFilter filter, IAggregatedMeasure<?, ?>[] measures, IRetrievalResultTracker tracker) {
    IAggregateStore aggregates;
    Map<String, IAggregatedMeasure<?, ?>> aggregateMeasures;
    // A null measures array is treated like an empty one.
    int numMeasures = measures != null ? measures.length : 0;
    if (numMeasures == 0) {
      // If there are no measures simply create the fake store
      aggregates = EmptyAggregateStore.INSTANCE;
      aggregateMeasures = Collections.emptyMap();
    } else {
      aggregates = new AggregateStore(measures, true);
      aggregateMeasures = new HashMap<>(numMeasures);
      for (int m = 0; m < numMeasures; ++m) {
        aggregateMeasures.put(measures[m].getName(), measures[m]);
      }
    }
    IPointLocationList points;
    // A range location gets a point list keyed by its range coordinates; any other location gets a
    // single-point list.
    if (scopeLocation.getCleansedLocation().isRange()) {
      // Create point location list
      points = new PointLocationList(
          scopeLocation,
          new IntegerArrayDictionaryWithHash(scopeLocation.getRangeCoordinates().length));
    } else {
      points = new SinglePointLocationList(scopeLocation);
    }

    // Create result
    return new PointListRetrievalResult(
        scopeLocation,
        filter, points,
        aggregates,
        aggregateMeasures,
        null,
        tracker);
  }

  /**
   * Creates an empty retrieval result object.
   *
   * @param scopeLocation the retrieval scope
   * @param measures the measures to create an empty result for
   * @param tracker tracker measuring the rows processed during query evaluation
   * @return a minimally initialized non-indexable aggregate retrieval result tuned for efficient scope expansions
   */
  public static PointListRetrievalResult createEmptyResult(IScopeLocation scopeLocation, ICubeFilter filter, Collection<? extends IMeasureMember> measures, IRetrievalResultTracker tracker) {
    // Aggregated measures go into the store; every other measure gets its own column.
    PointListRetrievalResult result = createEmptyResult(scopeLocation, filter, MeasuresUtil.getAggregatedMeasuresAsArray(measures), tracker);
    for (IMeasureMember measure : measures) {
      if (!(measure instanceof IAggregatedMeasure)) {
        result.addAdditionalMeasure(measure, result.createResultColumn(measure));
      }
    }
    return result;
  }

  /**
   * Extracts aggregated measures from result object.
   *
   * @param result source retrieval result
   * @return set of aggregated measures
   */
  protected static Collection<? extends IAggregatedMeasure<?, ?>> extractAggregateMeasures(IIterableAggregatesRetrievalResult result) {
    IHierarchicalMapping mapping = result.getHierarchicalMapping();
    Set<String> resultMeasures = result.getMeasures();
    List<IAggregatedMeasure<?, ?>> resultAggMeasures = new ArrayList<>(resultMeasures.size());
    // The order follows the mapping's aggregated measures. Non-aggregated names in the result are
    // dropped.
    for (IAggregatedMeasure<?, ?> aggMeasure : mapping.getAggregatedMeasureMembers()) {
      if (resultMeasures.contains(aggMeasure.getName())) {
        resultAggMeasures.add(aggMeasure);
      }
    }
    return resultAggMeasures;
  }

  /**
   * @return the aggregated values
   */
  public IAggregateStore getAggregates() {
    return aggregates;
  }

  @Override
  public IScopeLocation getScope() {
    return scope;
  }

  @Override
  public ICubeFilter getFilter() {
    return filter;
  }

  @Override
  public IRetrievalResultTracker getRetrievalResultTracker() {
    return tracker;
  }

  public ILocation getCleansedScope() {
    return getScope().getCleansedLocation();
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return getScope().getHierarchicalMapping();
  }

  public IPointLocationList getPointsList() {
    return points;
  }

  public synchronized void addAdditionalMeasure(IMeasureMember measure, IColumn<?> column) {
    // Synchronized, so two threads cannot both create the storage.
    if (additionalStorage == null) {
      additionalStorage = createAdditionalStructures();
    }
    // A name that is already mapped is ignored, and its first column is kept.
    additionalStorage.addMeasure(measure, column);
  }

  /**
   * Creates the storage structure for measures added after the initial creation. Called internally whenever the
   * storage is first needed.
   *
   * This is the hook for custom storage for additional measures.
   *
   * @return the specific storage structure for additional measures
   */
  protected AdditionalMeasureStorage createAdditionalStructures() {
    return AdditionalMeasureStorage.createBasicStorage();
  }

  /**
   * This method controls how the columns storing results are created. The default behavior is lazyly creating them using
   * functions coming from the calling code.
   *
   * @param measure the target measure
   * @return the adequately initialized column for getting results from {@link #transform}
   */
  public IColumn<?> createResultColumn(IMeasureMember measure) {
    // Columns are lazy, use 64-value chunks, are transient, and have no allocation settings.
    return new LazyChunkedColumn<>(measure.getDataType(), DEFAULT_CHUNK_SIZE, true, null);
  }

  /**
   * To be overriden if the target column needs a particular aggregation function when created.
   *
   * @param aggregationFunction the contribution rule specifying the aggregation method when new values are contributed to
   *          a value having a similar RowId for it
   * @param chunkSize size of a chunk
   * @param isTransient whether the column is transient
   * @param allocationSettings allocation settings of the column
   * @return a new column with an aggregation behavior
   */
  protected IColumn<?> createResultColumn(IGenericAggregation aggregationFunction, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
    return new ChunkedColumnWithAggregation.LazyChunkedColumnWithAggregation<>(aggregationFunction, chunkSize, isTransient,
        allocationSettings);
  }

  /**
   * Analyses the two result objects and decide if they are mapped on the same point list or not.
   *
   * @param result A not null result to compare.
   * @return True if this object and the "result" object both map locations on the same point list.
   */
  protected boolean containsSamePoints(IIterableAggregatesRetrievalResult result) {
    if (result instanceof PointListRetrievalResult) {
      PointListRetrievalResult pResult = (PointListRetrievalResult) result;

      // Equal scopes are not enough: the point list must be the same object.
      if (this.scope == pResult.scope || this.scope.equals(pResult.scope)) {
        return this.points == pResult.points;
      }
    }
    return false;
  }

  @Override
  public Set<String> getMeasures() {
    // A fresh set each call, so callers may change it freely.
    Set<String> measures = new HashSet<>(aggregateMeasures.keySet());
    if (additionalStorage != null) {
      int numAdditional = additionalStorage.measureNames.size();
      for (int i = 0; i < numAdditional; ++i) {
        measures.add(additionalStorage.measureNames.read(i));
      }
    }
    return measures;
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is judged on capacity, not on values. A store with capacity but only zero counts
    // still counts as non-empty.
    if (aggregates.capacity() > 0) {
      return false;
    }
    if (additionalStorage != null) {
      return additionalStorage.isEmpty();
    }
    return true;
  }

  @Override
  public boolean hasValuesForMeasure(String measure) {
    if (this.isEmpty()) {
      return false;
    }

    if (aggregates.getColumnIndex(measure) != -1) {
      IColumn<?> measureColumn = aggregates.getColumn(aggregates.getColumnIndex(measure));
      if (measureColumn != null) {
        // True as soon as the column has capacity, even if every value in it is null.
        return measureColumn.getCapacity() > 0;
      }
    }
    if (additionalStorage != null
        && additionalStorage.measureNames.getPosition(measure) != -1) {
      IColumn<?> measureColumn = additionalStorage.columns.get(additionalStorage.measureNames.getPosition(measure));
      return measureColumn != null && measureColumn.getCapacity() > 0;
    } else {
      return false;
    }
  }

  @Override
  public void transferValues(int rowId, int[] measureIds, Record measureValues) {
    measureValues.transferFromTable(this, rowId, measureIds);
  }

  @Override
  public void transferValues(int rowId, int[] measureIds, Object[] measureValues) {
    // NB no use of transferFromTable because:
    // - probable boxing when checking nullity and then getting object
    // - measureValues may be an array of custom objects not restricted to real data types
    int numMeasures = measureIds != null ? measureIds.length : 0;
    // Null or empty ids are rejected. The buffer length must equal the id count exactly: 2 ids
    // with a 3-slot buffer throws.
    if (numMeasures == 0) {
      throw new IllegalArgumentException("No underlying measures");
    } else if (measureValues == null || measureValues.length != numMeasures) {
      throw new IllegalArgumentException("Wrong buffer size: Expected " + numMeasures
          + " but was "
          + (measureValues != null ? measureValues.length : 0));
    }
    for (int i = 0; i < numMeasures; ++i) {
      // Rows without a positive count, or outside a column's capacity, yield null.
      measureValues[i] = this.read(rowId, measureIds[i]);
    }
  }

  public IInternalAggregatesRetrievalResult restrictToAdditionalMeasure(IMeasureMember measure)
      throws IllegalArgumentException {

    String measureName = measure.getName();
    int id = getMeasureId(measureName);

    // Only additional measures are accepted. Unknown names and primitive ids both throw.
    if (id < 0) {
      throw new IllegalArgumentException("Unknown measure " + measureName);
    } else if (id < numAggregateColumns) {
      throw new IllegalArgumentException("Measure " + measureName + " is a primitive measure");
    }
    // Arguments are ordered additional first, then primitive. An empty primitive collection means
    // the result gets the shared empty store.
    return restrictToMeasures(Collections.singleton(measureName), Collections.emptyList());
  }

  @Override
  public IInternalAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> selectedMeasures) {
    Set<String> primitiveMeasureNames = new HashSet<>();
    Set<String> additionalMeasureNames = new HashSet<>();
    for (IMeasureMember measure : selectedMeasures) {
      final String measureName = measure.getName();
      int id = getMeasureId(measureName);
      // Names with a negative id are dropped without error.
      if (id >= 0) {
        // Filters ignored measures like calculated ones
        if (id < numAggregateColumns) {
          primitiveMeasureNames.add(measureName);
        } else {
          additionalMeasureNames.add(measureName);
        }
      }
    }

    // Argument order is additional names first, primitive names second.
    return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames);
  }

  @Override
  public IInternalAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures) {
    Set<String> primitiveMeasureNames = new HashSet<>();
    Set<String> additionalMeasureNames = new HashSet<>();

    for (String measureName : selectedMeasures) {
      int id = getMeasureId(measureName);
      // Names with a negative id are dropped without error.
      if (id >= 0) {
        // Filters ignored measures like calculated ones
        if (id < numAggregateColumns) {
          primitiveMeasureNames.add(measureName);
        } else {
          additionalMeasureNames.add(measureName);
        }
      }
    }

    return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames);

  }

  /**
   * Builds a restriction based on the known measures.
   *
   * @param additionalMeasures Measure known as additional ones
   * @param primitiveMeasures Other measures
   * @return new result restricted to the provided measures
   */
  protected IInternalAggregatesRetrievalResult restrictToMeasures(Set<String> additionalMeasures, Collection<String> primitiveMeasures) {
    IAggregateStore aggregates;

    int numPrimitiveMeasures = primitiveMeasures != null ? primitiveMeasures.size() : 0;
    Map<String, IAggregatedMeasure<?, ?>> availableAggregateMeasures;
    // Null or empty primitive names give the shared empty store and no aggregated measures.
    if (numPrimitiveMeasures == 0) {
      aggregates = EmptyAggregateStore.INSTANCE;
      availableAggregateMeasures = Collections.emptyMap();
    } else {
      aggregates = this.aggregates.filterByName(primitiveMeasures);
      availableAggregateMeasures = new ConcurrentHashMap<>(numPrimitiveMeasures);
      // Only measures the filtered store actually reports are kept. Requested names it does not
      // hold are left out.
      Set<String> filteredMeasureNames = aggregates.getAvailableMeasures();
      for (IAggregatedMeasure<?, ?> measure : this.aggregateMeasures.values()) {
        if (filteredMeasureNames.contains(measure.getName())) {
          availableAggregateMeasures.put(measure.getName(), measure);
        }
      }
    }
    AdditionalMeasureStorage additionalStorage;
    AdditionalMeasureStorage existingStorage = this.additionalStorage;
    // The new storage reuses this result's column objects; no values are copied. With no existing
    // storage, or no additional names requested, the restriction carries no additional measures.
    if (existingStorage != null && additionalMeasures != null && !additionalMeasures.isEmpty()) {
      // Need to craft a partial, new storage.
      // Create a new storage
      additionalStorage = this.createAdditionalStructures();
      for (String measure : additionalMeasures) {
        // Every requested name must be mapped in the existing storage. A negative position would
        // fail in the list lookup.
        final int sourceId = existingStorage.measureNames.getPosition(measure);
        // Add the measure to the new storage
        boolean added = additionalStorage.unsafeAddMeasure(
            existingStorage.measures.get(sourceId),
            existingStorage.columns.get(sourceId));
        if (!added) {
          throw new IllegalStateException(
              "Measure " + measure + " already mapped in the new additional storage");
        }
      }
    } else {
      additionalStorage = null;
    }
    return restrictToMeasures(aggregates, availableAggregateMeasures, additionalStorage);
  }

  /**
   * Builds a new instance, hook to build the the good implementation if the other hooks are overridden.
   *
   * @param aggregates The sub-aggregate store
   * @param availableAggregateMeasures The measures available in 'aggregates'
   * @param additionalStorage The storage for the additional measures
   * @return A new minimal retrieval result
   */
  protected IInternalAggregatesRetrievalResult restrictToMeasures(IAggregateStore aggregates, Map<String, IAggregatedMeasure<?, ?>> availableAggregateMeasures, AdditionalMeasureStorage additionalStorage) {
    // Scope, point list and tracker are shared with this result.
    return new PointListRetrievalResult(scope, getFilter(), points, aggregates, availableAggregateMeasures, additionalStorage, this.tracker);
  }

  @Override
  public int getMeasureId(String measure) {
    // The aggregate store is searched first, so a name present in both places resolves to the
    // primitive column.
    int primId = aggregates.getMeasureColumnIndex(measure);
    if (primId >= 0) {
      return primId;
    } else if (additionalStorage != null) {
      int additionalId = additionalStorage.measureNames.getPosition(measure);
      if (additionalId >= 0) {
        // Additional ids start right after the aggregate columns. Example: numAggregateColumns 3
        // and dictionary position 0 give id 3.
        return numAggregateColumns + additionalId;
      }
    }
    return -1;
  }

  @Override
  public int[] getMeasureIds(List<String> measures, Consumer<String> noMeasureHandler) throws IllegalArgumentException {
    int numMeasures = measures.size();
    int measureIds[] = new int[numMeasures];
    for (int i = 0; i < numMeasures; i++) {
      String measure = measures.get(i);
      int mId = getMeasureId(measure);
      // The handler is told, but -1 is still stored. Callers must expect negative ids in the
      // returned array.
      if (mId < 0) {
        noMeasureHandler.accept(measure);
      }
      measureIds[i] = mId;
    }
    return measureIds;
  }

  @Override
  public IColumn<?> getColumn(int measureId) {
    // Ids at or above numAggregateColumns require additional storage.
    return measureId < numAggregateColumns ? aggregates.getColumn(measureId)
        : getAdditionalColumn(measureId);
  }

  /**
   * Retrieve a column in additional storage.
   *
   * @param measureId The Id of a column supposed to be stored in the additional storage
   * @return The column Underlying values of measure id
   */
  protected IColumn<?> getAdditionalColumn(int measureId) {
    return additionalStorage.columns.get(measureId - numAggregateColumns);
  }

  @Override
  public IInternalAggregatesRetrievalResult expandScope(IScopeLocation expandedScope) {
    // Update point location list
    IPointLocationList expandedPointLocationList = points.expandScope(expandedScope);
    // Create or retrieve storage
    AdditionalMeasureStorage additionalStorage = this.additionalStorage;
    // Double-checked creation means this result and the expanded one share the same storage
    // object. Measures added through either result are seen by both.
    if (additionalStorage == null) {
      synchronized (this) {
        additionalStorage = this.additionalStorage;
        if (additionalStorage == null) {
          additionalStorage = createAdditionalStructures();
          this.additionalStorage = additionalStorage;
        }
      }
    }
    // Create the new retrieval result
    return new PointListRetrievalResult(
        expandedScope, getFilter(),
        expandedPointLocationList,
        aggregates,
        aggregateMeasures,
        additionalStorage,
        this.tracker);
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope) {
    return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, filter, null);
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope,
      ICubeFilter filter) {
    return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, filter, null);
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(
      List<? extends IHierarchy> hierarchies, ILocation expandScope,
      ILocationExpansionProcedure expansionProcedure) {
    return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, filter, expansionProcedure);
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(
      List<? extends IHierarchy> hierarchies, ILocation expandScope,
      ICubeFilter filter, ILocationExpansionProcedure expansionProcedure) {
    return ExpandedAggregatesRetrievalResult.expandResult(this, hierarchies, expandScope, filter, expansionProcedure);
  }

  @Override
  public int getRow(ILocation location) {
    return points.getIndex(location);
  }

  @Override
  public IPointLocationReader getPoint(int rowId) {
    return new PointLocationListReader(points, rowId);
  }

  @Override
  public Object getCoordinate(int rowId, int hierarchyIndex, int levelIndex) {
    return points.getCoordinate(rowId, hierarchyIndex, levelIndex);
  }

  @Override
  public int mapLocation(ILocation location) {
    // Map the location in the point list
    final int initialSize = this.points.size();
    // The point list may grow here. An index at or past the old size means a new point. Example:
    // with size 10, index 10 is new and is counted once.
    final int pointIndex = this.points.mapLocation(location);

    /*
     * NB even if we know this location existed in a table this is not guaranteed because of the peculiar construction
     * of a retrieval result (post-processed measures) Instead of waiting on the evaluation of the post-processor we
     * assume the post-processor will map a location to get its value.
     */
    if ((pointIndex + 1) > initialSize) {
      tracker.contribute(1);
    }
    return pointIndex;
  }

  @Override
  public RecordFormat createRecordFormat(int... measureIds) {
    final int numMeasures = measureIds.length;
    final int[] types = new int[numMeasures];
    final String[] names = new String[numMeasures];

    for (int i = 0; i < numMeasures; ++i) {
      final int measureId = measureIds[i];
      // Primitive ids take their type and name from the store. Additional ids take them from the
      // measure member, not from the column.
      if (measureId < numAggregateColumns) {
        // Retrieve information from the aggregates' columns
        types[i] = aggregates.getColumnDataType(measureId);
        names[i] = aggregates.getColumnName(measureId);
      } else {
        // Retrieve information from the postprocessed cache
        IMeasureMember additionalMeasure = additionalStorage.measures.get(measureId - numAggregateColumns);
        types[i] = additionalMeasure.getDataType();
        names[i] = additionalMeasure.getName();
      }
    }

    return new RecordFormat(names, types);
  }

  @Override
  public void forEachPoint(IPointProcedure procedure) {
    this.points.forEachPoint(procedure);
  }

  @Override
  public void forEachPoint(int[] underlyingMeasures, IPointProcedure procedure) {
    // Identify all additional columns with values
    final List<IColumn<?>> additionalColumns = new ArrayList<>();
    boolean hasPrimitiveMeasure = collectAdditionalColumns(underlyingMeasures, additionalColumns);

    final IAggregateStore aggregates = this.aggregates;
    final PointLocationListReader pointReader = new PointLocationListReader(this.points);
    final int maxPointId = this.points.size();
    for (int p = 0; p < maxPointId; ++p) {
      pointReader.setPosition(p);
      // A row is visited once when it has a positive count and a primitive measure was requested,
      // or when any requested additional column has a non-null value there. Rows past the store
      // capacity can only be reached through additional columns. A false return stops the whole
      // walk.
      if (hasPrimitiveMeasure && p < aggregates.capacity() && aggregates.count(p) > 0L) {
        // Primitive measure: check count
        if (!procedure.execute(pointReader, p)) {
          return;
        }
      } else {
        // Only non-null additional values matter
        for (IColumn<?> column : additionalColumns) {
          if (p < column.getCapacity() && !column.isNull(p)) {
            if (!procedure.execute(pointReader, p)) {
              return;
            }
            // Stops at the first non-null additional value, so a row is never passed to the
            // procedure twice.
            break;
          }
        }
      }
    }
  }

  @Override
  public void forEachPoint(int[] underlyingMeasures, IValuesProcedure procedure) {
    // Identify all additional columns with values
    final List<IColumn<?>> additionalColumns = new ArrayList<IColumn<?>>();
    boolean hasPrimitiveMeasure = collectAdditionalColumns(underlyingMeasures, additionalColumns);

    // Create the record reader
    final RecordFormat format = createRecordFormat(underlyingMeasures);
    // A single reader is reused for every row via setRow. A procedure that keeps it past the call
    // will see later rows' values.
    final ResultRecordReader recordReader = new ResultRecordReader(format, underlyingMeasures);

    final IAggregateStore aggregates = this.aggregates;
    final PointLocationListReader pointReader = new PointLocationListReader(this.points);
    final int maxPointId = this.points.size();
    for (int p = 0; p < maxPointId; ++p) {
      pointReader.setPosition(p);
      recordReader.setRow(p);
      if (hasPrimitiveMeasure && p < aggregates.capacity() && aggregates.count(p) > 0L) {
        // Primitive measure: check count
        if (!procedure.execute(pointReader, p, recordReader)) {
          return;
        }
      } else {
        // Only non-null additional values matter
        for (IColumn<?> column : additionalColumns) {
          if (p < column.getCapacity() && !column.isNull(p)) {
            if (!procedure.execute(pointReader, p, recordReader)) {
              return;
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Gathers the additional columns in the collection.
   *
   * @param underlyingMeasures The measures to analyze
   * @param collectedColumns The collection to fill with the columns corresponding to the non-primitive measures
   * @return True if a primitive measure is mentioned in the input measure list
   */
  protected boolean collectAdditionalColumns(int[] underlyingMeasures, Collection<IColumn<?>> collectedColumns) {
    // With null measure ids no column is collected and false is returned, so the forEachPoint
    // overloads visit no row at all.
    if (underlyingMeasures == null) {
      return false;
    }

    boolean hasPrimitiveMeasure = false;
    for (int measureId : underlyingMeasures) {
      if (measureId < numAggregateColumns) {
        hasPrimitiveMeasure = true;
      } else {
        // Any id at or above numAggregateColumns requires additional storage to exist.
        collectedColumns.add(additionalStorage.columns.get(measureId - numAggregateColumns));
      }
    }
    return hasPrimitiveMeasure;
  }

  @Override
  public void forEachValue(IValueProcedure procedure) {
    final int numPoints = this.points.size();
    final PointLocationListReader pointReader = new PointLocationListReader(this.points);

    // Browse the aggregates to get all actual values
    final IAggregateStore aggregates = this.aggregates;
    // Primitive values are walked measure by measure, each over rows 0 to min(points, capacity).
    // The procedure therefore sees one measure for all rows before the next measure starts.
    final int maxAggPointId = this.getMaxAggregatesRowId();
    for (String measure : aggregateMeasures.keySet()) {
      final int c = aggregates.getMeasureColumnIndex(measure);
      for (int p = 0; p < maxAggPointId; ++p) {
        if (aggregates.count(p) > 0L) {
          pointReader.setPosition(p);
          if (!procedure.execute(pointReader, p, measure, c)) {
            return;
          }
        }
      }
    }

    // Browse the additional values to get all values
    final AdditionalMeasureStorage additionalColumns = this.additionalStorage;
    if (additionalColumns != null) {
      final IDictionary<String> additionalMeasures = additionalColumns.measureNames;
      final int numAdditionalMeasures = additionalMeasures.size();
      for (int m = 0; m < numAdditionalMeasures; ++m) {
        final String measure = additionalMeasures.read(m);
        final int measureId = numAggregateColumns + m;
        final IColumn<?> column = additionalColumns.columns.get(m);
        // Bounded by both sizes, so a column shorter than the point list is never read past its
        // end.
        final int maxPointId = Math.min(numPoints, column.getCapacity());
        for (int p = 0; p < maxPointId; ++p) {
          if (!column.isNull(p)) {
            pointReader.setPosition(p);
            if (!procedure.execute(pointReader, p, measure, measureId)) {
              return;
            }
          }
        }
      }
    }
  }

  public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results, IMeasureMember measure) {
    IColumn<?> columnToWrite = null;
    for (IIterableAggregatesRetrievalResult result : results) {
      // Checks
      if (result == null || result.isEmpty()) {
        continue;
      }
      // Scopes must be the same object or equal. Null or empty results are skipped before this
      // check.
      if (result.getScope() != this.getScope() && !result.getScope().equals(this.getScope())) {
        throw new IllegalArgumentException("Cannot contribute a result with a different scope."
            + " Retrieval scope is " + getScope()
            + " while result scope is " + result.getScope());
      }
      final int measureId = result.getMeasureId(measure.getName());
      if (measureId < 0) {
        throw new IllegalArgumentException("Cannot contribute a result with a different measure."
            + " Target measure is " + measure
            + " while result measures are " + result.getMeasures());
      }

      // Contribute
      columnToWrite = copyToColumn(result, measure, measureId, columnToWrite);
    }

    // If every result was null or empty, no measure is added.
    if (columnToWrite != null) {
      addAdditionalMeasure(measure, columnToWrite);
    }
  }

  @Override
  public IInternalAggregatesRetrievalResult transform(IMeasureMember measure, int[] underlyingMeasures, ITransformProcedure procedure) {
    // Prepare the writer
    final IColumn<?> columnToWrite = createResultColumn(measure);
    final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();
    // Sized to the whole point list up front. Rows the procedure never visits stay null.
    columnToWrite.ensureCapacity(getRowIdUpperBound());

    // Prepare the transformation procedure
    this.forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {

      @Override
      public boolean doExecute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
        columnToWriteCursor.moveToPosition(rowId);
        procedure.transform(pointReader, rowId, values, columnToWriteCursor);
        return true;
      }
    });

    // Return result
    IWritableDictionary<String> additionalNameDic = new ChristmasDictionary<>(true);
    additionalNameDic.map(measure.getName());
    return new PointListRetrievalResult(
        scope, getFilter(), points,
        EmptyAggregateStore.INSTANCE,
        Collections.<String, IAggregatedMeasure<?, ?>> emptyMap(),
        new AdditionalMeasureStorage(additionalNameDic, Collections.singletonList(measure), Collections.singletonList(columnToWrite)),
        tracker);
  }

  public void mapReduceTransformInto(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures,
      IMeasureMember measure, ITransformProcedure preReductionTransform,
      IAggregationFunction aggregationFunction,
      ICellTransformProcedure postReductionCellTransform) {
    checkMapReduceTransformIntoArguments(result, underlyingMeasures, preReductionTransform, aggregationFunction,
        postReductionCellTransform);

    // The defaults are a copy function and an identity transform. The identity transform is typed
    // from the first underlying measure as the source result formats it.
    ReductionProcedureOnTransformedValues reductionProcedure = new ReductionProcedureOnTransformedValues(
        this.points,
        aggregationFunction == null ? new CopyFunction() : aggregationFunction,
        CancellationUtils.getCurrentInterruptor(),
        preReductionTransform == null
            ? new IdentityTransformProcedure(
                result.createRecordFormat(underlyingMeasures).getType(0))
            : preReductionTransform);

    // Source rows are mapped into this result's point list, not read at matching row ids.
    result.forEachPoint(underlyingMeasures, reductionProcedure);

    if (postReductionCellTransform != null) {
      final IColumn<?> reducedColumn = reductionProcedure.getReducedColumn();
      final IArrayCursor reducedColumnCursor = reducedColumn.createArrayCursor();
      final IColumn<?> resultColumn = createResultColumn(measure);
      final IArrayCursor resultColumnCursor = resultColumn.createArrayCursor();
      resultColumn.ensureCapacity(reductionProcedure.pointList.size());

      // Prepare the transformation procedure
      this.forEachPoint(new AInterruptiblePointProcedure() {

        @Override
        protected boolean doExecute(IPointLocationReader pointReader, int rowId) {
          reducedColumnCursor.moveToPosition(rowId);
          resultColumnCursor.moveToPosition(rowId);
          postReductionCellTransform.transform(pointReader, reducedColumnCursor, resultColumnCursor);
          return true;
        }
      });
      addAdditionalMeasure(measure, resultColumn);
    } else {
      addAdditionalMeasure(measure, reductionProcedure.getReducedColumn());
    }
  }

  private void checkMapReduceTransformIntoArguments(IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures, ITransformProcedure preReductionTransform, IAggregationFunction aggregationFunction,
      ICellTransformProcedure postReductionCellTransform) {
    // The identity transform copies field 0 only, so exactly one underlying measure is required
    // without a transform.
    if (preReductionTransform == null && underlyingMeasures.length != 1) {
      throw new IxdaRoRuntimeException(
          "Cannot infer the preReductionTransform if the input result has multiple columns.");
    }
    // Without an aggregation function values are copied, which requires the same scope. A
    // post-reduction transform is rejected in that case.
    if (aggregationFunction == null) {
      if (!result.getScope().equals(getScope())) {
        throw new IxdaRoRuntimeException(
            "Cannot merge two results with different scopes together" + "without an aggregation function.");
      }
      if (postReductionCellTransform != null) {
        throw new IxdaRoRuntimeException(
            "Cannot apply a post reduction transformation if there is no" + "aggregation function to reduce the input result.");
      }
    }
  }

  public void transformInto(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IMeasureMember measure,
      ITransformProcedure procedure) {
    // Only an assertion: with assertions disabled, a different scope goes on unchecked.
    assert result.getScope().equals(this.getScope());
    // Only when both results share the same point list can source row ids be written directly.
    // Otherwise values are mapped and copied through the reduction path.
    if (containsSamePoints(result)) {
      final IColumn<?> columnToWrite = createResultColumn(measure);
      transformSelfPoints(result, underlyingMeasures, columnToWrite, procedure);
      addAdditionalMeasure(measure, columnToWrite);
    } else {
      mapReduceTransformInto(result, underlyingMeasures, measure, procedure, null, null);
    }
  }

  /**
   * Transforms values in a column having the same point list as the calling result. Warning, this method assumes
   * calling object and the 'measures' provided column both map the same point list.
   *
   * @param result the values to transform
   * @param underlyingMeasures the list of underlying measure
   * @param columnToWrite the adequately initialized column
   * @param procedure the procedure provided to get the underlying values and write the result
   */
  protected void transformSelfPoints(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures,
      IColumn<?> columnToWrite, ITransformProcedure procedure) {
    // Prepare
    columnToWrite.ensureCapacity(points.size());
    // Values are written at the source's row ids, which is valid only because both results share
    // one point list.
    final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();

    // Transform
    result.forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {

      @Override
      protected boolean doExecute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
        // Override the 'column' value
        columnToWriteCursor.moveToPosition(rowId);
        procedure.transform(pointReader, rowId, values, columnToWriteCursor);
        return true;
      }
    });
  }

  @Override
  public IInternalAggregatesRetrievalResult reduce(ILocation reducedLocation, IMeasureMember measure, int[] underlyingMeasures, IAggregationFunction aggregationFunction,
      ITransformProcedure transformProcedure) {
    final IHierarchicalMapping mapping = getHierarchicalMapping();
    final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
    final ReductionProcedureOnTransformedValues proc = new ReductionProcedureOnTransformedValues(
        AResultReductionProcedure.createReducedPointList(reducedScope, mapping),
        aggregationFunction,
        CancellationUtils.getCurrentInterruptor(),
        transformProcedure);
    forEachPoint(underlyingMeasures, proc);
    // The reduction builds a new result with its own tracker. This result is not modified.
    return proc.createReducedResult(getFilter(), measure, tracker.spawn());
  }

  public void reduceInto(
      IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IMeasureMember measure,
      IAggregationFunction aggregationFunction, ITransformProcedure procedure) {
    mapReduceTransformInto(result, underlyingMeasures, measure, procedure, aggregationFunction, null);
  }

  public void reduceInto(
      IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IMeasureMember measure,
      IMultiSourceAggregationFunction aggregationFunction, int[] sourceTypes) {
    FilteredReductionProcedure procedure = new FilteredReductionProcedure(
        this.points,
        aggregationFunction,
        sourceTypes,
        CancellationUtils.getCurrentInterruptor(),
        PointListReductionFilterFactory.AcceptFilter.INSTANCE);
    // Sources are bound in the order of underlyingMeasures before iteration starts.
    IArrayReader[] columnArray = new IArray[underlyingMeasures.length];
    for (int i = 0; i < underlyingMeasures.length; i++) {
      columnArray[i] = result.getColumn(underlyingMeasures[i]);
    }
    procedure.bindSources(columnArray);
    result.forEachPoint(underlyingMeasures, procedure);
    addAdditionalMeasure(measure, procedure.getReducedColumn());
  }

  public void reduceAndTransformInto(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures,
      IMeasureMember measure, IAggregationFunction aggregationFunction, ITransformProcedure preReductionTransformProcedure,
      Consumer<IArrayCursor> postReductionTransformation) {
    final ReductionProcedureOnTransformedValues reductionProcedure = new ReductionProcedureOnTransformedValues(
        this.points,
        aggregationFunction,
        CancellationUtils.getCurrentInterruptor(),
        preReductionTransformProcedure);

    result.forEachPoint(underlyingMeasures, reductionProcedure);
    final IColumn<?> reducedColumn = reductionProcedure.getReducedColumn();
    // transform values in place
    final IArrayCursor cursor = reducedColumn.createArrayCursor();
    // Transforms the reduced column in place and skips null cells.
    for (int i = 0; i < reducedColumn.getCapacity(); i++) {
      cursor.moveToPosition(i);
      if (!cursor.isNull()) {
        postReductionTransformation.accept(cursor);
      }
    }

    addAdditionalMeasure(measure, reducedColumn);
  }

  public void aggregateInto(IMeasureMember measure, IAggregationFunction aggregationFunction, int[] inputTypes, List<? extends IIterableAggregatesRetrievalResult> results) {
    FilteredReductionProcedure proc = new FilteredReductionProcedure(
        this.points, aggregationFunction, inputTypes,
        CancellationUtils.getCurrentInterruptor(), PointListReductionFilterFactory.AcceptFilter.INSTANCE);
    // One reusable array; only its single slot changes per result.
    int[] measureId = new int[1];
    for (IIterableAggregatesRetrievalResult result : results) {
      if (result == null || result.isEmpty()) {
        continue;
      }

      measureId[0] = result.getMeasureId(measure.getName());
      // Results lacking the measure are skipped. The procedure is rebound to each result's column
      // before that result is walked.
      if (measureId[0] >= 0) {
        final IArrayReader srcColumn = result.getColumn(measureId[0]);
        proc.bindAggregates(srcColumn);
        result.forEachPoint(measureId, proc);
      }
    }
    // The column is added even when every result was skipped, in which case it holds no values.
    addAdditionalMeasure(measure, proc.getReducedColumn());
  }

  public void aggregateInto(
      IMeasureMember measure,
      IMultiSourceAggregationFunction aggregationFunction,
      int[] sourceTypes,
      List<? extends IIterableAggregatesRetrievalResult> results) {
    FilteredReductionProcedure procedure = new FilteredReductionProcedure(
        this.points,
        aggregationFunction,
        sourceTypes,
        CancellationUtils.getCurrentInterruptor(),
        PointListReductionFilterFactory.AcceptFilter.INSTANCE);
    int[] measureId = new int[1];
    for (IIterableAggregatesRetrievalResult result : results) {
      if (result == null || result.isEmpty()) {
        continue;
      }
      measureId[0] = result.getMeasureId(measure.getName());
      if (measureId[0] < 0) {
        continue;
      }
      // The procedure is rebound to each result's column before that result is walked.
      procedure.bindAggregates(result.getColumn(measureId[0]));
      result.forEachPoint(measureId, procedure);
    }
    addAdditionalMeasure(measure, procedure.getReducedColumn());
  }

  @Override
  public IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(IScopeLocation reducedScope,
      IPostProcessedMeasure measure, ILinearPostProcessor postProcessor) {
    // The filter is built from this point list for the reduced scope. Only rows it accepts reach
    // the reduced list.
    IPointListReductionFilter filter = points.createReductionFilter(reducedScope);
    final int measureId = getMeasureId(measure.getName());
    final IRecordFormat underlyingFormat = createRecordFormat(measureId);
    final int[] underlyingMeasureTypes = new int[] { underlyingFormat.getType(0) };
    final FilteredReductionProcedure proc = new FilteredReductionProcedure(
        AResultReductionProcedure.createReducedPointList(reducedScope, reducedScope.getHierarchicalMapping()),
        postProcessor.getAggregationFunction(), underlyingMeasureTypes, CancellationUtils.getCurrentInterruptor(),
        filter);
    proc.bindSources(new IArrayReader[] { getColumn(measureId) });
    forEachPoint(new int[] { measureId }, proc);
    return proc.createReducedResult(getFilter(), measure, tracker.spawn());
  }

  @Override
  public int getRowIdUpperBound() {
    return points.size();
  }

  /**
   * Gets largest pos for which we can simply read data in aggregate columns
   *
   * @return The min between the number of points and the size of aggregates (Nullity must still be checked)
   */
  protected int getMaxAggregatesRowId() {
    // Example: 10 points and capacity 6 give 6. Counts must still be checked below that bound.
    return Math.min(points.size(), this.aggregates.capacity());
  }

  @Override
  public IInternalAggregatesRetrievalResult clonePrimitives() {
    return clonePrimitives(true);
  }

  @SneakyThrows
  public IInternalAggregatesRetrievalResult clonePrimitives(final boolean clonePoints) {
    IRetrievalResultTracker newTracker;
    if (clonePoints) {
      // Resets tracking
      newTracker = tracker.spawn();
      // A cloned point list belongs to the copy alone, so its new tracker is credited with every
      // point.
      newTracker.contribute(points.size());
    } else {
      // Without cloning, the point list is shared, and the tracker keeps the count already
      // reached.
      newTracker = tracker.spawnWithCurrentCount();
    }
    // Aggregates are cloned, and additional storage is dropped, so the copy carries primitive
    // values only.
    return new PointListRetrievalResult(
        scope, getFilter(),
        clonePoints ? points.clone() : points,
        aggregates.clone(),
        new HashMap<>(aggregateMeasures), null, newTracker);
  }

  @Override
  public void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult other) {
    assert this.getScope().equals(other.getScope()) : "Cannot merge results from different scopes."
        + " This scope is " + this.getScope()
        + " while the other scope is " + other.getScope();
    assert other instanceof PointListRetrievalResult
        : "Unexpected type for a IAggregatesRetrievalResult: " + other.getClass().getName();

    final PointListRetrievalResult otherResult = (PointListRetrievalResult) other;
    // Only results without additional storage can be merged, on either side.
    if (additionalStorage != null) {
      throw new IllegalArgumentException("Cannot merge into a result that contains additional values");
    } else if (otherResult.additionalStorage != null) {
      throw new IllegalArgumentException("Cannot merge a result that contains additional values");
    }

    aggregatePrimitive(otherResult);
    // The tracker gets the point count as it stands after the merge.
    this.tracker.contributeWithTotal(this.points.size());
  }

  /**
   * Aggregates data stored in the `other` aggregate retrieval result into the aggregate store of self.
   *
   * @param other the `other` aggregate retrieval result
   */
  protected void aggregatePrimitive(final PointListRetrievalResult other) {
    final IPointLocationList otherPointsList = other.getPointsList();
    // Merge point by point
    if (otherPointsList instanceof PointLocationList) {
      final PointLocationList otherLocationList = (PointLocationList) otherPointsList;
      // Assumes this point list has the same type as the other one; the scopes are asserted equal.
      final PointLocationList thisLocationList = (PointLocationList) this.points;
      // Create a matrix to merge point by point
      final int numWc = otherLocationList.getExpressedCoordinates().length;
      final int wc[] = new int[numWc];
      for (int i = 0; i < numWc; ++i) {
        // An identity matrix, mapping coordinate i to coordinate i. Example: 3 coordinates give
        // [0, 1, 2].
        wc[i] = i;
      }
      // Create the aggregator
      final APointAggregator aggregator = new BatchPointAggregator(
          new PointAggregateStore(otherLocationList.getPoints(), other.aggregates, other.getRetrievalResultTracker()),
          new PointAggregateStore(thisLocationList.getPoints(), this.aggregates, this.tracker),
          wc);
      int interruptionCheck = 0;
      final int maxPointId = other.getMaxAggregatesRowId();
      for (int p = 0; p < maxPointId; ++p) {
        // Checks once every 256 rows, when the counter reaches 255, 511, and so on.
        if ((++interruptionCheck & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
          InterruptionUtil.checkInterruption();
        }
        aggregator.aggregateRow(p, p);
      }
      // Called once, after the last row.
      aggregator.complete();
    } else if (otherPointsList instanceof SinglePointLocationList) {
      // Merge into first and only one point
      if (other.aggregates.capacity() == 0
          || other.aggregates.count(0) == 0L) {
        // Do nothing
        return;
      }

      final IAggregateStoreBinding binding = this.aggregates.bindAggregates(other.aggregates);
      // An empty target row takes a plain copy, so the result equals the other's value rather than
      // an aggregate with an empty row.
      if (this.aggregates.capacity() == 0 || this.aggregates.count(0) == 0L) {
        // Simple copy/create
        this.aggregates.ensureCapacity(1);
        binding.copy(0, 0);
      } else {
        // Merge
        binding.aggregate(0, 0);
      }
    } else {
      throw new IllegalArgumentException("Unknown point list type : "
          + otherPointsList.getClass().getName());
    }

  }

  @Override
  public IInternalAggregatesRetrievalResult reducePrimitiveMeasures(
      IScopeLocation location, Collection<? extends IMeasureMember> measures) {
    // -- Prepare
    // Create the reduction retrieval result (only set after computing)
    final PointListRetrievalResult reducedRetrievalResult = createEmptyResult(location, getFilter(), measures.toArray(new IAggregatedMeasure[0]), tracker.spawn());
    // Compute the wildcard matrix used when aggregating
    final int[] wc = computeCoordinatesForReduction(reducedRetrievalResult);
    // Get the point filter
    final IPointListReductionFilter reductionFilter = points.createReductionFilter(reducedRetrievalResult.getScope());

    // -- Execute
    // Create the aggregator
    final IAggregateStore sourceAggregates = this.aggregates;
    APointAggregator aggregator = new BatchPointAggregator(
        // Source
        new PointAggregateStore(getPointDictionaryOrCreateFakeOne(true), sourceAggregates, tracker),
        // Destination
        new PointAggregateStore(reducedRetrievalResult.getPointDictionaryOrCreateFakeOne(false), reducedRetrievalResult.aggregates,
            reducedRetrievalResult.getRetrievalResultTracker()),
        // Mapping
        wc);

    // Populate the aggregates
    final PeriodicInterruptionChecker checker = new PeriodicInterruptionChecker(INTERRUPTION_MASK);
    if (reductionFilter == null) {
      // No filter: aggregate all rows with values
      final int maxPointId = getMaxAggregatesRowId();
      for (int p = 0; p < maxPointId; ++p) {
        checker.checkInterruption();
        // Zero-count rows are skipped.
        if (sourceAggregates.count(p) > 0L) {
          aggregator.aggregateRow(p, p);
        }
      }
    } else {
      // Map all points into the target
      points.forEachPoint(new AInterruptiblePointProcedure() {

        // Computed once for the whole walk.
        final int maxRowId = PointListRetrievalResult.this.getMaxAggregatesRowId();

        @Override
        public boolean doExecute(IPointLocationReader pointReader, int rowId) {
          // Checked in this order: filter, row bound, then count.
          if (reductionFilter.test(pointReader) && rowId < this.maxRowId && sourceAggregates.count(rowId) > 0L) {
            aggregator.aggregateRow(rowId, rowId);
          }
          return true;
        }
      });
    }
    aggregator.complete();

    // -- End
    // Update the result point count
    reducedRetrievalResult.tracker.contribute(reducedRetrievalResult.points.size());

    return reducedRetrievalResult;
  }

  protected IFixedLengthIntegerArrayDictionary getPointDictionaryOrCreateFakeOne(boolean mapOnePointIfFake) {
    if (points instanceof PointLocationList) {
      return ((PointLocationList) points).getPoints();
    } else {
      // Create a fake
      IntegerArrayDictionaryWithHash dic = new IntegerArrayDictionaryWithHash(0);
      if (mapOnePointIfFake) {
        // Map one point to express the fact that the value is always a scalar
        dic.map(new int[0]);
      }
      return dic;
    }
  }

  /**
   * Computes to wild card matrix used to transfer values from self to another result during reduction.
   *
   * @param reducedResult result of the reduction
   * @return The matrix of wildcard cells in the reduced result
   */
  protected int[] computeCoordinatesForReduction(final PointListRetrievalResult reducedResult) {
    // Builds, for each expressed coordinate of the reduced list, its index in this list's
    // expressed coordinates. Both arrays must be ascending, and the reduced one must be a subset
    // of this one. Example: initial [0, 2, 5] and reduced [2, 5] give wc [1, 2]. Reduced [3]
    // throws on reaching 5, since 5 is greater than 3 and was not matched.
    if (this.points instanceof PointLocationList
        // Reduced
        && reducedResult.points instanceof PointLocationList) {
      // Compute the wc array
      final int[] initialExpressedCoords = ((PointLocationList) this.points).getExpressedCoordinates();
      final int[] reducedExpressedCoords = ((PointLocationList) reducedResult.points).getExpressedCoordinates();
      final int[] wc = new int[reducedExpressedCoords.length];
      int reducedIndex = 0;
      for (int initialIndex = 0; initialIndex < initialExpressedCoords.length && reducedIndex < reducedExpressedCoords.length; ++initialIndex) {
        final int initialCoord = initialExpressedCoords[initialIndex];
        final int reducedCoord = reducedExpressedCoords[reducedIndex];

        if (initialCoord == reducedCoord) {
          wc[reducedIndex++] = initialIndex;
        } else if (initialCoord >= reducedCoord) {
          throw createIncompatibleReductionLocationsException(this.points.getScope(), reducedResult.points.getScope());
        }
      }
      // Catches reduced coordinates left over once the initial array is used up. Example: initial
      // [0, 2, 5] and reduced [2, 7] stop with reducedIndex 1, so this throws.
      if (reducedIndex != reducedExpressedCoords.length) {
        throw createIncompatibleReductionLocationsException(this.points.getScope(), reducedResult.points.getScope());
      }
      return wc;
    } else {
      // Nothing to really compute, it goes from a fake point to a fake one
      return new int[0];
    }
  }

  /**
   * Create an exception explaining a reduction is not possible between initialLocation and reducedLocation.
   *
   * @param initialLocation location of the input result
   * @param reducedLocation not supported reduced location
   * @return not thrown exception
   */
  protected IxdaRoRuntimeException createIncompatibleReductionLocationsException(
      IScopeLocation initialLocation,
      IScopeLocation reducedLocation) {
    return new IxdaRoRuntimeException("Incompatible locations for reduction:"
        + "\n\tInitial=" + initialLocation
        + "\n\tReduced=" + reducedLocation);
  }

  public IColumn<?> addAdditionalMeasureFrom(IIterableAggregatesRetrievalResult other, IMeasureMember otherMeasure) {
    assert this.getScope().getCleansedLocation().equals(other.getScope().getCleansedLocation())
        : "Cannot merge results from different scopes."
            + " This scope is " + this.getScope()
            + " while the other scope is " + other.getScope();
    final int additionalMeasureId = other.getMeasureId(otherMeasure.getName());
    if (additionalMeasureId < 0) {
      throw new IllegalArgumentException("Target measure is not present in the input result" + otherMeasure.getName());
    }

    final IColumn<?> column = createAdditionalColumnFrom(other, otherMeasure, additionalMeasureId);
    // An override of createAdditionalColumnFrom may return null, in which case nothing is added.
    if (column != null) {
      addAdditionalMeasure(otherMeasure, column);
    }
    return column;
  }

  protected IColumn<?> createAdditionalColumnFrom(
      IIterableAggregatesRetrievalResult other, IMeasureMember otherMeasure, final int otherMeasureId) {
    return copyToColumn(other, otherMeasure, otherMeasureId, null);
  }

  protected IColumn<?> copyToColumn(
      IIterableAggregatesRetrievalResult other,
      IMeasureMember otherMeasure,
      final int otherMeasureId,
      IColumn<?> targetColumn) {
    final IArrayReader srcColumn = other.getColumn(otherMeasureId);
    // Reuses the source column's own aggregation when it has one. Otherwise a copy aggregation
    // typed from the measure is created.
    final IGenericAggregation copyAggregation = extractCopyAggregationFunction(srcColumn, otherMeasure.getDataType());
    final IColumn<?> resultColumn;
    if (targetColumn == null) {
      resultColumn = createResultColumn(copyAggregation, DEFAULT_CHUNK_SIZE, true, null);
    } else {
      resultColumn = targetColumn;
    }
    final IAggregationBinding copyBinding = copyAggregation.bindAggregates(srcColumn, resultColumn);
    final IPointLocationList pointsList = this.points;
    final IRetrievalResultTracker tracker = this.tracker;
    other.forEachPoint(new int[] { otherMeasureId }, new AInterruptiblePointProcedure() {

      int[] buffer = pointsList.createMappingBuffer();
      // Capacity is cached and only refreshed by growCapacity, so the column grows only when a row
      // lands past it.
      int capacity = resultColumn.getCapacity();

      @Override
      public boolean doExecute(IPointLocationReader pointReader, int rowId) {
        // Find point index
        final long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);

        // Update size trackers
        if (Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
          tracker.contribute(1);
        }
        if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
          // Overwrite a shared buffer
          buffer = buffer.clone();
        }

        // Aggregate current values
        final int targetPoint = Bits.unpack2(posWithFlags);
        if (targetPoint >= capacity) {
          capacity = resultColumn.growCapacity(targetPoint + 1);
        }
        copyBinding.copy(rowId, targetPoint);
        return true;
      }
    });
    return resultColumn;
  }

  @Override
  public void copyInCellSet(IScopedCellSet cellSet) {
    // Only ScopedCellSet is supported; any other type throws.
    if (!(cellSet instanceof ScopedCellSet)) {
      throw new IllegalArgumentException("Unexpected cell set type: " + cellSet.getClass().getName());
    }
    final ScopedCellSet cs = (ScopedCellSet) cellSet;

    final IAggregateStore aggregates = this.aggregates;
    final Set<String> targetStoreMeasures = cs.getAggregates().getAvailableMeasures();
    final List<String> commonMeasures = new ArrayList<String>(targetStoreMeasures.size());
    final List<String> extraMeasures = new ArrayList<>(targetStoreMeasures.size());
    final List<IColumn<?>> extraColumns = new ArrayList<>(targetStoreMeasures.size());
    // Measures the target store knows go through the direct writer. All others are written one
    // value at a time through buffered writers.
    for (String measure : aggregates.getAvailableMeasures()) {
      if (targetStoreMeasures.contains(measure)) {
        commonMeasures.add(measure);
      } else {
        extraMeasures.add(measure);
        extraColumns.add(aggregates.getColumn(aggregates.getMeasureColumnIndex(measure)));
      }
    }

    // Prepare the writer
    final IDirectCellSetWriter writer;
    if (!commonMeasures.isEmpty()) {
      writer = cs.createDirectPartialCellSetWriter(getScope().getCleansedLocation(), this.aggregates.filterByName(commonMeasures));
    } else {
      writer = null;
    }

    // Prepare the additional writer
    if (additionalStorage != null) {
      int numAdditionalMeasures = additionalStorage.measureNames.size();
      for (int i = 0; i < numAdditionalMeasures; ++i) {
        extraMeasures.add(additionalStorage.measureNames.read(i));
        extraColumns.add(additionalStorage.columns.get(i));
      }
    }
    final int numExtraMeasures = extraMeasures.size();
    final IBufferedCellSetWriter[] bufferedWriters;
    if (numExtraMeasures > 0) {
      bufferedWriters = new IBufferedCellSetWriter[numExtraMeasures];
      int idx = 0;
      for (String measure : extraMeasures) {
        bufferedWriters[idx++] = cellSet.createBufferedCellSetWriter(getScope().getCleansedLocation(), measure);
      }
    } else {
      bufferedWriters = null;
    }

    // Transfer the values
    forEachPoint(new AInterruptiblePointProcedure() {

      @Override
      protected boolean doExecute(IPointLocationReader pointReader, int rowId) {
        // Only points are written, never ranges.
        if (pointReader.isRange()) {
          // We write only points
          return true;
        }
        ILocation loc = pointReader.asImmutable();

        // First write primitive values
        if (writer != null && rowId < aggregates.capacity() && aggregates.count(rowId) > 0) {
          writer.write(loc, rowId);
        }

        // Then write additional measures
        for (int i = 0; i < numExtraMeasures; i++) {
          final IColumn<?> column = extraColumns.get(i);
          // Extra columns are written without a count or null check, whenever the row is within
          // capacity.
          if (rowId < column.getCapacity()) {
            bufferedWriters[i].write(loc, column.read(rowId));
          }
        }

        return true;
      }
    });
    // Each buffered writer is flushed after all points are walked. With no extra measures the loop
    // does not run.
    for (int i = 0; i < numExtraMeasures; i++) {
      bufferedWriters[i].flush();
    }
  }

  @Override
  public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(
      IMeasureMember measure) {
    return new PostProcessedRetrievalResultWriter(this, measure);
  }

  @Override
  public boolean isNull(int row, int column) {
    if (column < numAggregateColumns) {
      // Rows outside capacity or with no positive count are null.
      return row >= aggregates.capacity()
          || aggregates.count(row) <= 0L
          || aggregates.isNull(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return row >= additionalColumn.getCapacity()
          || additionalColumn.read(row) == null;
    }
  }

  @Override
  public Object read(int row, int column) {
    if (column < numAggregateColumns) {
      return row < aggregates.capacity() && aggregates.count(row) > 0L
          ? aggregates.read(row, column)
          : null;
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return row < additionalColumn.getCapacity() ? additionalColumn.read(row) : null;
    }
  }

  @Override
  public boolean readBoolean(int row, int column) {
    if (column < numAggregateColumns) {
      // Typed reads do not check capacity or count. Callers must test isNull first.
      return aggregates.readBoolean(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readBoolean(row);
    }
  }

  @Override
  public int readInt(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readInt(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readInt(row);
    }
  }

  @Override
  public long readLong(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readLong(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readLong(row);
    }
  }

  @Override
  public double readDouble(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readDouble(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readDouble(row);
    }
  }

  @Override
  public float readFloat(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readFloat(row, column);
    } else {
      final IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readFloat(row);
    }
  }

  @Override
  public PointListRetrievalResult join(
      IScopeLocation targetScope,
      IScopeLocation prefetchLocation,
      ICubeFilter filter,
      IActivePivotVersion pivot,
      IAnalysisAggregationProcedure<?>[] procedures,
      Map<String, IDatabaseRetrievalResult>[] externalResults,
      Collection<? extends IJoinMeasure<?, ?>> joinMeasures) {
    return PointListRetrievalResultJoiner.join(
        this,
        targetScope,
        prefetchLocation,
        filter,
        pivot,
        procedures,
        externalResults,
        joinMeasures);
  }

  @Override
  public PointListRetrievalResult mergeByCopying(IAggregatesRetrievalResult otherResult) {
    // Duplicate values are not aggregated when merging by copying.
    return combineWith(Collections.singletonList(otherResult), false);
  }

  @Override
  public IInternalAggregatesRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> otherResults) {
    // Duplicate values are aggregated.
    return combineWith(otherResults, true);
  }

  /**
   * Combines data stored in the `others` aggregate retrieval results into the current one. The merge strategies used
   * for primitive values depend on the provided flag.
   *
   * @param otherResultsList the other retrieval results to combine.
   * @param aggregateDuplicateValues whether to aggregate duplicate values
   * @return the new result containing the combination.
   */
  @SneakyThrows
  protected PointListRetrievalResult combineWith(
      List<? extends IAggregatesRetrievalResult> otherResultsList,
      boolean aggregateDuplicateValues) {
    @SuppressWarnings("unchecked")
    final List<PointListRetrievalResult> otherResults = (List<PointListRetrievalResult>) otherResultsList;
    final int numOthers = otherResults.size();

    // Compose the new result point list
    IPointLocationList combinedLocationList = this.points.clone();
    int[][] otherToCombinedPointIndexes = new int[numOthers][];
    for (int i = 0; i < numOthers; i++) {
      PointListRetrievalResult otherResult = otherResults.get(i);
      // Cleansed locations must be equal; full scopes may differ.
      if (!this.getScope().getCleansedLocation().equals(otherResult.getScope().getCleansedLocation())) {
        throw new IllegalArgumentException(
            "Cannot merge results from different scopes. This scope is "
                + this.getScope()
                + " while the other scope is " + otherResult.getScope());
      }
      assert Objects.equals(otherResult.getFilter(), getFilter())
          : "Expected same filter, was " + otherResult.getFilter() + " expected " + getFilter();
      // Map point locations
      otherToCombinedPointIndexes[i] = otherResult.mapAllLocationsInto(combinedLocationList);
      this.tracker.contributeWithTotal(combinedLocationList.size());
    }
    // Taken after every other result's points have been mapped.
    int combinedColumnsSize = combinedLocationList.size();

    // Compose the new result aggregate store
    Map<String, IAggregatedMeasure<?, ?>> combinedAggregateMeasures = new HashMap<>(aggregateMeasures);
    IAggregateStore[] otherStores = new IAggregateStore[numOthers];
    for (int i = 0; i < numOthers; i++) {
      PointListRetrievalResult otherResult = otherResults.get(i);
      otherStores[i] = otherResult.aggregates;
      combinedAggregateMeasures.putAll(otherResult.aggregateMeasures);
    }

    List<String> combinedAggregateMeasuresName = new ArrayList<>(combinedAggregateMeasures.size());
    for (IAggregatedMeasure<?, ?> measure : combinedAggregateMeasures.values()) {
      combinedAggregateMeasuresName.add(measure.getName());
    }
    IAggregateStore storeToCombine = this.aggregates;
    if (storeToCombine instanceof ReplicatedAggregateStore) {
      storeToCombine = storeToCombine.clone();
    }
    // No measure at all gives the shared empty store.
    final IAggregateStore combinedStore = combinedAggregateMeasuresName.isEmpty()
        ? EmptyAggregateStore.INSTANCE
        : storeToCombine.combineWith(
            otherStores,
            otherToCombinedPointIndexes,
            combinedAggregateMeasuresName,
            combinedColumnsSize,
            aggregateDuplicateValues);

    // Compose the final result object
    PointListRetrievalResult combinedResult = new PointListRetrievalResult(
        scope,
        getFilter(),
        combinedLocationList,
        combinedStore,
        combinedAggregateMeasures,
        null,
        tracker);

    // Copy additional values from self
    if (this.additionalStorage != null) {
      // This result's additional columns are attached without copying and stay indexed by this
      // result's row ids.
      for (IMeasureMember additionalMeasure : this.additionalStorage.measures) {
        final int position = this.additionalStorage.measureNames.getPosition(additionalMeasure.getName());
        combinedResult.addAdditionalMeasure(additionalMeasure, this.additionalStorage.columns.get(position));
      }
    }

    // Copy additional values from others
    for (int i = 0; i < numOthers; i++) {
      PointListRetrievalResult otherResult = otherResults.get(i);
      if (otherResult.additionalStorage != null && !otherResult.additionalStorage.isEmpty()) {
        for (IMeasureMember additionalMeasure : otherResult.additionalStorage.measures) {
          // Values go into the column of the same name if the combined result already has one,
          // otherwise into a new column.
          combinedResult.copyAdditionalMeasure(
              additionalMeasure,
              otherResult,
              otherToCombinedPointIndexes[i],
              combinedColumnsSize);
        }
      }
    }

    return combinedResult;
  }

  /**
   * Maps all locations in self's point location list into the `other` one and returns an array of point id indexed by
   * self's row id.
   *
   * @param otherLocationList the `other` point location list
   * @return the array of mapped point ids.
   */
  protected int[] mapAllLocationsInto(IPointLocationList otherLocationList) {
    // Indexed by this result's row id; each entry is the row in the other list.
    int[] result = new int[this.points.size()];
    this.points.forEachPoint(new AInterruptiblePointProcedure() {

      int[] buffer = otherLocationList.createMappingBuffer();

      @Override
      public boolean doExecute(IPointLocationReader pointReader, int rowId) {
        final long posWithFlags = otherLocationList.mapLocationInScope(pointReader, buffer);
        if (!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
          // Overwrite a shared buffer
          buffer = buffer.clone();
        }
        result[rowId] = Bits.unpack2(posWithFlags);
        return true;
      }
    });
    return result;
  }

  /**
   * Copies the values for a given additional column of a given retrieval result into a column of the calling result.
   *
   * @param additionalMeasure the measure to copy
   * @param otherResult retrieval result holding the values to copy
   * @param otherToThisPointIndex mapping from the `otherResult` columns to the calling result columns
   * @param columnCapacity capacity of the newly created column
   */
  protected void copyAdditionalMeasure(
      IMeasureMember additionalMeasure,
      PointListRetrievalResult otherResult,
      int[] otherToThisPointIndex,
      int columnCapacity) {

    // Prepare the binding for the copy
    String measureName = additionalMeasure.getName();
    final IAggregation copyAggregation = CopyFunction.createAggregation(additionalMeasure.getDataType());
    int otherMeasureId = otherResult.getMeasureId(measureName);
    IColumn<?> columnToReadFrom = otherResult.getColumn(otherMeasureId);

    // If the column to copy is empty, then copy nothing
    final int readColumnCapacity = columnToReadFrom.getCapacity();
    // An empty source column is skipped, and no column is created for it.
    if (readColumnCapacity == 0) {
      return;
    }

    // If the additional column does not exist, create it filled with nulls
    int measureId = getMeasureId(measureName);
    final IColumn<?> columnToWriteTo;
    if (measureId < 0) {
      columnToWriteTo = createResultColumn(copyAggregation, DEFAULT_CHUNK_SIZE, true, null);
      addAdditionalMeasure(additionalMeasure, columnToWriteTo);
    } else {
      columnToWriteTo = getColumn(measureId);
    }
    final IAggregationBinding copyBinding = copyAggregation.bindSource(columnToReadFrom, columnToWriteTo);

    // Perform the actual copy
    columnToWriteTo.ensureCapacity(columnCapacity);
    for (int j = 0; j < otherToThisPointIndex.length; j++) {
      // Rows past the source column's capacity are skipped. Example: mapping length 10 with source
      // capacity 4 copies rows 0 to 3.
      if (j < readColumnCapacity) {
        copyBinding.copy(j, otherToThisPointIndex[j]);
      }
    }
  }

  /**
   * Extracts an aggregation function to copy the `srcColumn`. If no suited aggregation function is found, creates an
   * aggregation function according to the type of the input column.
   *
   * @param srcColumn the column whose values should be copied.
   * @param srcColumnDataType type of the input column
   * @return an aggregagtion function suited for copying this column or an aggregation function which type can hold
   *         copied values depending on the one of the input column
   */
  public static IGenericAggregation extractCopyAggregationFunction(IArrayReader srcColumn, int srcColumnDataType) {
    if (srcColumn instanceof ChunkedColumnWithAggregation) {
      final IGenericAggregation aggregation = ((ChunkedColumnWithAggregation) srcColumn).getAggregation();
      if (aggregation != null) {
        return aggregation;
      }
    }
    return CopyFunction.createAggregation(srcColumnDataType);
  }

  @Override
  public String toString() {
    return toString(this);
  }

  /**
   * Returns a human readable string representation of the result.
   *
   * @param result result to serialize
   * @return string with one separate line description for each point
   */
  public static String toString(IIterableAggregatesRetrievalResult result) {
    final StringBuilder b = new StringBuilder();
    final String empty = "EMPTY";

    if (result.isEmpty()) {
      return empty;
    }

    result.forEachPoint((pointReader, rowId) -> {
      b.append(pointReader).append(": {");
      boolean hasValue = false;
      for (String measure : result.getMeasures()) {
        final int measureId = result.getMeasureId(measure);
        Object value;
        try {
          // Any read that throws UnsupportedOperationException is shown as placeholder text.
          value = result.read(rowId, measureId);
        } catch (UnsupportedOperationException e) {
          value = "UNREACHEABLE";
        }
        if (value != null) {
          b.append(measure).append(" = ").append(value).append(", ");
          hasValue = true;
        }
      }
      if (hasValue) {
        // If any value has been filled, replace last ", " by '}'
        int len = b.length();
        // Example: "{a = 1, " ends with a comma and a space. The comma becomes '}' and the
        // trailing space is cut, leaving "{a = 1}".
        b.setCharAt(len - 2, '}');
        b.setLength(len - 1);
      } else {
        b.append('}');
      }
      b.append(System.lineSeparator());
      return true;
    });

    final String toString = b.toString();
    // A result that is not empty but yields no point still prints EMPTY.
    return toString.isEmpty() ? empty : toString;
  }

  /** A value transformation expected to produce an object. */
  public abstract static class AObjectTransformationProcedure<T> implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_OBJECT;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.write(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done.
     *
     * @param underlyingValues underlying values to reduce
     * @param tuple pointer accessing the current point
     * @return the transformed value
     */
    protected abstract T doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  /** A value transformation expected to produce a boolean. */
  public abstract static class ABooleanTransformationProcedure implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_BOOLEAN;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.writeBoolean(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done
     *
     * @param tuple pointer accessing the current point
     * @param rowId row index within the result
     * @param underlyingValues underlying values to reduce
     * @return the transformed value
     */
    protected abstract boolean doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  /** A value transformation expected to produce an integer. */
  public abstract static class AIntegerTransformationProcedure implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_INT;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.writeInt(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done
     *
     * @param underlyingValues underlying values to reduce
     * @param tuple pointer accessing the current point
     * @param rowId row index within the result
     * @return the transformed value
     */
    protected abstract int doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  /** A value transformation expected to produce a long. */
  public abstract static class ALongTransformationProcedure implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_LONG;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.writeLong(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done
     *
     * @param underlyingValues underlying values to reduce
     * @param tuple pointer accessing the current point
     * @param rowId row index within the result
     * @return the transformed value
     */
    protected abstract long doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  /** A value transformation expected to produce a float. */
  public abstract static class AFloatTransformationProcedure implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_FLOAT;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.writeFloat(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done
     *
     * @param underlyingValues underlying values to reduce
     * @param tuple pointer accessing the current point
     * @param rowId row index within the result
     * @return the transformed value
     */
    protected abstract float doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  /** A value transformation expected to produce a double. */
  public abstract static class ADoubleTransformationProcedure implements ITransformProcedure {

    @Override
    public int getTransformedType() {
      return Types.TYPE_DOUBLE;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      resultCell.writeDouble(doTransform(tuple, rowId, underlyingValues));
    }

    /**
     * Hook to specify how an operation is done
     *
     * @param underlyingValues underlying values to reduce
     * @param tuple pointer accessing the current point
     * @param rowId row index within the result
     * @return the transformed value
     */
    protected abstract double doTransform(IPointLocationReader tuple, int rowId, IRecordReader underlyingValues);
  }

  @Override
  public boolean removeMeasure(IMeasureMember measure) {
    if (measure instanceof IAggregatedMeasure) {
      boolean aggregatesRemoval = removePrimitiveMeasure(measure);
      // The count measure is cleared in the store, but its entry stays in the measure map.
      if (!measure.getName().equals("contributors.COUNT")) {
        // Removes the entry only if the name maps to this exact measure.
        this.aggregateMeasures.remove(measure.getName(), measure);
      }
      // The return value reflects the store removal only.
      return aggregatesRemoval;
    } else if (measure instanceof IPostProcessedMeasure) {
      return removePostProcessedMeasure(measure);
    } else {
      throw new IllegalStateException(
          "Unexpected type of measure, received "
              + measure.getName()
              + " of type " + measure.getClass().getSimpleName());
    }
  }

  /**
   * Removes a post-processed measure from the query result
   *
   * @param measure A post-processed measure
   * @return True if the measure was cleared
   */
  protected boolean removePostProcessedMeasure(IMeasureMember measure) {
    if (additionalStorage != null) {
      return additionalStorage.clearMeasure(measure);
    }
    return false;
  }

  /**
   * Removes measure from query result
   *
   * @param measure The measure to remove
   * @return True if the measure was cleared from the aggregates, false otherwise
   */
  protected boolean removePrimitiveMeasure(IMeasureMember measure) {
    // Clear the column
    return aggregates.clearMeasure(measure.getName());
  }

  /** Stores potential extra measures */
  public static class AdditionalMeasureStorage {

    /** Map from measure names to column indexes */
    public final IWritableDictionary<String> measureNames;
    /** Set of measures without primitive values */
    public final List<IMeasureMember> measures;
    /** Columns storing the values of the corresponding measure */
    public final List<IColumn<?>> columns;

    /**
     * Full constructor
     *
     * @param measureNames Names of the extra measures
     * @param measures The measures
     * @param columns The columns storing the values of the corresponding nominal measures
     */
    public AdditionalMeasureStorage(IWritableDictionary<String> measureNames, List<IMeasureMember> measures, List<IColumn<?>> columns) {
      this.measureNames = measureNames;
      this.measures = measures;
      this.columns = columns;
    }

    /**
     * Basic static factory
     *
     * @return a basic instance of this storage structure
     */
    public static AdditionalMeasureStorage createBasicStorage() {
      return new AdditionalMeasureStorage(new ChristmasDictionary<>(true), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Adds measure to the mapping only if it was not previously added
     *
     * @param measure The measure to contribute
     * @return True if measure was added to mapping
     */
    public boolean addMeasure(IMeasureMember measure, IColumn<?> column) {
      // Locks on the dictionary, the same lock isEmpty takes.
      synchronized (measureNames) {
        return unsafeAddMeasure(measure, column);
      }
    }

    /**
     * To be called only when the structure is not seen by multiple threads.
     *
     * @param measure The measure to add to storage
     * @param column The column storing the values of the measure
     * @return True if the measure was added, false if it was already mapped
     */
    protected boolean unsafeAddMeasure(IMeasureMember measure, IColumn<?> column) {
      int numAdditionalMeasures = measureNames.size();
      int additionalMeasureId = measureNames.map(measure.getName());
      // The dictionary returns a known name's old position. A position equal to the previous size
      // marks a newly mapped name. Only then are the measure and column appended, which keeps both
      // lists aligned with dictionary positions. Example: with 2 names mapped, a new name gets 2
      // and the lists grow to size 3.
      if (additionalMeasureId == numAdditionalMeasures) {
        measures.add(measure);
        columns.add(column);
        return true;
      }
      return false;
    }

    /**
     * Checks all columns are empty or not.
     *
     * @return True if all columns are empty.
     */
    public boolean isEmpty() {
      synchronized (measureNames) {
        int numAdditional = measureNames.size();
        for (int i = 0; i < numAdditional; ++i) {
          // Emptiness is judged on capacity: any column with capacity makes the storage non-empty.
          if (columns.get(i).getCapacity() > 0) {
            return false;
          }
        }
      }
      return true;
    }

    public boolean clearMeasure(IMeasureMember measure) {
      final int position = measureNames.getPosition(measure.getName());
      if (position >= 0) {
        // The name stays mapped and only its column becomes a tombstone. Positions, and so the ids
        // of the other additional measures, do not shift.
        columns.set(position, TombstoneColumn.INSTANCE);
        return true;
      }
      return false;
    }
  }

  /**
   * Record iterating over a full entry of the underlying tables
   */
  protected class ResultRecordReader extends ARecordReader {

    /** Format of this reader */
    protected final IRecordFormat format;

    /** Measures in this reader */
    protected final int[] measureIds;

    /** Current entry being read */
    protected int rowId;

    /**
     * Constructor
     *
     * @param format the format of the associated record
     * @param measureIds the measures to read
     */
    public ResultRecordReader(IRecordFormat format, int[] measureIds) {
      super();
      this.format = format;
      this.measureIds = measureIds;
    }

    /**
     * Initializes this reader to read an entry in the source result object
     *
     * @param rowId the RowId of the point to read
     */
    public void setRow(int rowId) {
      this.rowId = rowId;
    }

    @Override
    public boolean isNull(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        // Missing rows, zero counts and null cells all read as null.
        return rowId >= store.capacity() || store.count(rowId) == 0L || store.isNull(rowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        return rowId >= column.getCapacity() || column.isNull(rowId);
      }
    }

    @Override
    public Object read(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0 ? store.read(rowId, measureId) : null;
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        return rowId < column.getCapacity() ? column.read(rowId) : null;
      }
    }

    @Override
    public boolean readBoolean(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];

      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0
            ? store.readBoolean(rowId, measureId)
            : (Boolean) this.format.getDefault(position);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (rowId < column.getCapacity() && !column.isNull(rowId)) {
          return column.readBoolean(rowId);
        } else {
          return (Boolean) this.format.getDefault(position);
        }
      }
    }

    @Override
    public int readInt(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0
            ? store.readInt(rowId, measureId)
            : (Integer) this.format.getDefault(position);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (rowId < column.getCapacity() && !column.isNull(rowId)) {
          return column.readInt(rowId);
        } else {
          return (Integer) this.format.getDefault(position);
        }
      }
    }

    @Override
    public long readLong(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0
            ? store.readLong(rowId, measureId)
            : (Long) this.format.getDefault(position);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (rowId < column.getCapacity() && !column.isNull(rowId)) {
          return column.readLong(rowId);
        } else {
          return (Long) this.format.getDefault(position);
        }
      }
    }

    @Override
    public double readDouble(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0
            ? store.readDouble(rowId, measureId)
            : (Double) this.format.getDefault(position);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (rowId < column.getCapacity() && !column.isNull(rowId)) {
          return column.readDouble(rowId);
        } else {
          return (Double) this.format.getDefault(position);
        }
      }
    }

    @Override
    public float readFloat(int position) {
      final int rowId = this.rowId;
      final int measureId = measureIds[position];
      // Column dispatch
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        return rowId < store.capacity() && store.count(rowId) > 0
            ? store.readFloat(rowId, measureId)
            : (Float) this.format.getDefault(position);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (rowId < column.getCapacity() && !column.isNull(rowId)) {
          return column.readFloat(rowId);
        } else {
          return (Float) this.format.getDefault(position);
        }
      }
    }

    @Override
    public int readHashCode(int fieldIndex) {
      // Hash codes are not supported for this reader.
      throw new UnsupportedOperationException();
    }

    @Override
    public IRecordFormat getFormat() {
      return this.format;
    }

    @Override
    public void transfer(IRecordAcceptor acceptor) {
      Records.transfer(this, acceptor);
    }
  }

  private static class IdentityTransformProcedure implements ITransformProcedure {

    private final int transformedType;
    private final BiConsumer<IRecordReader, IWritableCell> copier;

    public IdentityTransformProcedure(int transformedType) {
      this.transformedType = transformedType;
      // The copier is built once for field 0 and the fixed type.
      copier = PostProcessorUtils.createPrimitiveTypeBiConsumerAtSpecificIndex(0, transformedType);
    }

    @Override
    public int getTransformedType() {
      return transformedType;
    }

    @Override
    public void doTransform(
        IPointLocationReader tuple,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {
      // Copies the first underlying value into the result cell unchanged.
      copier.accept(underlyingValues, resultCell);
    }
  }
}
