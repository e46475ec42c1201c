package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.fwk.IClone;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An aggregate store that replicates another one. The aggregates are fully accessible as a range of native columns, but the write (aggregating)
 * operations are not supported.
 */
@InternalApi(since = "6.0.5")
public class ReplicatedAggregateStore implements IAggregateStore, IClone<IAggregateStore> {
	private static final long serialVersionUID = 1L;

	/** The aggregate store to replicate */
	protected final IAggregateStore localStore;
	/** A locally empty aggregate store used to get extract aggregate store structure (columns, measures, etc.). */
	protected final IAggregateStore emptyGlobalStore;
	/** The number of time the leaf aggregate storage is replicated. */
	protected final int factor;
	/** The measure provider. */
	protected final IMeasuresProvider measuresProvider;
	/** The origin cube application ID. */
	protected final String applicationId;
	/** Use application ID in measure names. */
	protected final boolean useApplicationMeasureNames;

	/** Mapping from the column indexes of this store to the column indexes of the local store */
	protected final TIntIntMap globalToLocalColumnIndex;

	/**
	 * The local store must not be an EmptyAggregateStore (checked only when assertions are on).
	 * Its data is never copied: every read goes to it.
	 */
	public ReplicatedAggregateStore(IAggregateStore localStore, List<IAggregatedMeasure<?, ?>> globalAggregatedMeasures, int factor,
			IMeasuresProvider measuresProvider, String applicationId, boolean useApplicationMeasureNames) {
		assert !(localStore instanceof EmptyAggregateStore);
		this.localStore = localStore;
		this.factor = factor;
		this.measuresProvider = measuresProvider;
		this.applicationId = applicationId;
		this.useApplicationMeasureNames = useApplicationMeasureNames;
		// We don't populate the aggregate store since we will read from the localStore,
		// This store will just serve for the extraction of the structure
		this.emptyGlobalStore = new AggregateStore(globalAggregatedMeasures, 0, true, Vectors.DEFAULT_BLOCK_SIZE);
		// This must come after emptyGlobalStore is created, because the mapping takes its target
		// indexes from that store's layout.
		this.globalToLocalColumnIndex = createColumnMapping(localStore, emptyGlobalStore, applicationId, useApplicationMeasureNames, globalAggregatedMeasures);
	}

	/**
	 * Maps each column index in the global layout to the matching column index in the local store.
	 * A measure the local store cannot resolve throws here, so the failure shows up at
	 * construction instead of at read time.
	 */
	protected TIntIntMap createColumnMapping(IAggregateStore localStore, IAggregateStore globalStore, String applicationId, boolean useApplicationMeasureNames,
			List<IAggregatedMeasure<?, ?>> globalAggregatedMeasures) {
		final TIntIntMap globalToLocalColumnIndex = new QIntIntHashMap(-1);
		for (IAggregatedMeasure<?, ?> globalAggregatedMeasure : globalAggregatedMeasures) {
			// The local name is the global name put through cleanseMeasureName, which depends on
			// the application ID and the naming flag.
			final String localName = MeasuresUtil.cleanseMeasureName(globalAggregatedMeasure.getName(), useApplicationMeasureNames, applicationId);
			int srcColumnIdx = localStore.getMeasureColumnIndex(localName);
			if(srcColumnIdx < 0) {
				// The local store may not list the count as a measure column, so
				// "contributors.COUNT" falls back to its count column. Any other missing measure
				// fails and the error lists the available columns.
				if (localName.equals("contributors.COUNT")) {
					srcColumnIdx = localStore.getCountColumnIndex();
				} else {
					throw new IxdaRoRuntimeException("There is no column in the local store for the measure '" + localName+ "'. Available columns are:" + localStore.getColumnNames());
				}
			}
			final int targetColumnIdx = globalStore.getMeasureColumnIndex(globalAggregatedMeasure.getName());
			globalToLocalColumnIndex.put(targetColumnIdx, srcColumnIdx);
		}
		// The count column is always mapped, even when not requested, so the global count column
		// index always resolves.
		if (globalAggregatedMeasures.stream().map(IOlapElement::getName).noneMatch(m -> m.equals("contributors.COUNT"))) {
			// The count has not been requested for this store, let's add it anyway into the mix
			final int srcColumnIdx = localStore.getCountColumnIndex();
			final int targetColumnIdx = globalStore.getCountColumnIndex();
			globalToLocalColumnIndex.put(targetColumnIdx, srcColumnIdx);
		}
		return globalToLocalColumnIndex;
	}

	@Override
	public boolean isTransient() {
		// Always transient: this store only holds a view over the local store.
		return true;
	}

	/**
	 * combineWith rejects calls and tells callers to clone first.
	 */
	@Override
	public IAggregateStore clone() {
		// We can simply use the standard cloning mechanism
		return AggregateStore.cloneAggregateStore(this);
	}

	@Override
	public IColumn<?> getColumn(int columnIndex) {
		// The column index is translated to the local layout, then the column is replicated by
		// factor.
		return wrap(localStore.getColumn(globalToLocalColumnIndex.get(columnIndex)), factor);
	}

	/**
	 * @param column Column to encapsulate with a {@link ReplicatedColumn}.
	 * @param factor Replication factor.
	 * @return The replicated column with row IDs mapping, or the column itself if the factor is not greater than 1.
	 */
	public static IColumn<?> wrap(IColumn<?> column, int factor) {
		// A factor of 1 or less needs no row mapping. Decorated arrays get a wrapper that keeps
		// the IDecoratedArray interface.
		if (factor > 1) {
			if (column instanceof IDecoratedArray) {
				return new ReplicatedColumnDecorateArray(column, factor);
			} else {

				return new ReplicatedColumn(column, factor);
			}
		} else {
			// If not replicated, we can return the columns as is
			return column;
		}
	}

	@Override
	public int getColumnIndex(String columnName) {
		// All structure queries go to the empty global store, whose column layout is the one
		// exposed by this store.
		return emptyGlobalStore.getColumnIndex(columnName);
	}

	@Override
	public List<String> getColumnNames() {
		return emptyGlobalStore.getColumnNames();
	}

	@Override
	public String getColumnName(int columnIdx) {
		return emptyGlobalStore.getColumnName(columnIdx);
	}

	@Override
	public int getColumnDataType(int columnIdx) {
		return emptyGlobalStore.getColumnDataType(columnIdx);
	}

	@Override
	public int getColumnCount() {
		return emptyGlobalStore.getColumnCount();
	}

	@Override
	public String[] getColumnInputFieldNames(int columnIdx) {
		return emptyGlobalStore.getColumnInputFieldNames(columnIdx);
	}

	@Override
	public int getMeasureColumnIndex(String measureId) {
		// In the global layout a measure's index is its column index.
		return getColumnIndex(measureId);
	}

	@Override
	public int getCountColumnIndex() {
		return emptyGlobalStore.getCountColumnIndex();
	}

	@Override
	public int getChunkSize() {
		return emptyGlobalStore.getChunkSize();
	}

	@Override
	public Set<String> getAvailableMeasures() {
		return emptyGlobalStore.getAvailableMeasures();
	}

	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		return emptyGlobalStore.getColumnNamesAndAggregations();
	}

	@Override
	public boolean isNull(int row, int column) {
		// Each local row appears as factor consecutive global rows. For example, with factor 3,
		// rows 0–2 read local row 0 and row 7 reads local row 2. Every read below follows this
		// rule.
		return localStore.isNull(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public Object read(int row, int column) {
		return localStore.read(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return localStore.readBoolean(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public int readInt(int row, int column) {
		return localStore.readInt(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public long readLong(int row, int column) {
		return localStore.readLong(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public double readDouble(int row, int column) {
		return localStore.readDouble(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public float readFloat(int row, int column) {
		return localStore.readFloat(row / factor, globalToLocalColumnIndex.get(column));
	}

	@Override
	public long count(int row) {
		// count takes no column, so only the row is divided by factor.
		return localStore.count(row / factor);
	}

	@Override
	public int capacity() {
		// For example, a local capacity of 100 with factor 3 gives 300.
		return localStore.capacity() * factor;
	}

	@Override
	public IAggregateStore filterByName(Collection<String> selectedColumns) {
		// Each name is resolved through the measures provider. A measure that is not aggregated is
		// rejected in filterByMember.
		final List<IMeasureMember> measures = new ArrayList<>();
		for(String selectedMeasure : selectedColumns) {
			measures.add(measuresProvider.getMeasure(selectedMeasure));
		}
		return filterByMember(measures);
	}

	/**
	 * Removes unwanted columns from the store.
	 *
	 * @param selectedMeasures The measures to keep.
	 * @return The filtered aggregate store.
	 */
	private IAggregateStore filterByMember(Collection<? extends IMeasureMember> selectedMeasures) {
		// A null selection is treated as empty, and an empty selection is rejected.
		int numSelectedMeasures = selectedMeasures == null ? 0 : selectedMeasures.size();
		if(numSelectedMeasures == 0) {
			throw new IllegalArgumentException("No measures are selected");
		}
		List<IAggregatedMeasure<?,?>> selectedMeasureByName = new ArrayList<>();
		for(IMeasureMember measure : selectedMeasures) {
			if (measure instanceof IAggregatedMeasure) {
				selectedMeasureByName.add((IAggregatedMeasure<?, ?>) measure);
			} else {
				throw new IllegalArgumentException(measure + " is not a " + IAggregatedMeasure.class);
			}
		}
		// The filtered store wraps the same local store with the same factor, so no data is
		// copied.
		return new ReplicatedAggregateStore(localStore, selectedMeasureByName, factor, measuresProvider, applicationId, useApplicationMeasureNames);
	}

	@Override
	public IAggregateStore spawn(boolean isTransient) {
		// Spawned stores are empty stores with the global structure and are not replicated.
		// Without a chunk size given, 1024 is used.
		return emptyGlobalStore.spawn(1024, isTransient);
	}

	@Override
	public IAggregateStore spawn(int chunkSize, boolean isTransient) {
		return emptyGlobalStore.spawn(chunkSize, isTransient);
	}

	@Override
	public IAggregateStore combineWith(IAggregateStore[] otherStores, int[][] otherToThisPointIndexes, List<String> combinedMeasureNames,
			int combinedColumnsSize, boolean aggregateDuplicateAggregates) {
		throw new UnsupportedOperationException(this + " is read only. clone() it first");
	}

	@Override
	public boolean clearMeasure(String measureName) {
		// The name is converted to its local form and sent to the shared local store, so clearing
		// affects every store that wraps it.
		return localStore.clearMeasure(MeasuresUtil.cleanseMeasureName(measureName, useApplicationMeasureNames, applicationId));
	}

	@Override
	public int ensureCapacity(int capacity) {
		// Writes, growth and bindings are all unsupported. This store is read only.
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregationBinding bindSource(IArrayReader source, int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding bindSource(IColumnarTable source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregationBinding bindAggregates(IArrayReader aggregateSource, int column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding bindAggregates(IColumnarTable aggregateStore) throws IllegalArgumentException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore, boolean bindCount) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(int row, int column, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeInt(int row, int column, int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeLong(int row, int column, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		throw new UnsupportedOperationException();
	}
}
