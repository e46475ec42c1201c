package com.selsaren.pivot.agg.impl;

import com.ixdaro.column.ChunkedColumnWithAggregation;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IMultiSourceAggregation;
import com.selsaren.agg.impl.CountFunction;
import com.selsaren.agg.impl.HistoryAggregation;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.Types;
import com.selsaren.vector.impl.Vectors;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chunked columnar {@link IAggregateStore}: one {@link ChunkedColumnWithAggregation column}
 * per aggregated element and a count column named {@value #COUNT_COLUMN_NAME}, all growing by
 * chunks of the same size.
 * <p>
 * Rows can be {@link #freeRow(int) freed}: their count is reset to {@code 0}, and the number of
 * freed rows of each chunk is kept for {@link #compress(int, boolean) compression}.
 */
public class AggregateStore implements IAggregateStore, IMemoryMonitored {

	private static final long serialVersionUID = 1L;

	/** Name of the count column. */
	public static final String COUNT_COLUMN_NAME = IAggregateStore.CONTRIBUTORS_FIELD + "." + CountFunction.PLUGIN_KEY;

	/** Chunk size used when none is given. */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	/** The column names, by index. */
	protected final String[] names;
	/** The aggregated fields of each column. */
	protected final String[][] inputFields;
	/** The aggregation of each column. */
	protected final IGenericAggregation[] aggregations;
	/** The columns. */
	protected final IColumn<?>[] columns;
	/** The column index of each name. */
	protected final Map<String, Integer> indexes;
	/** Index of the count column. */
	protected final int countColumn;
	/** The chunk size. */
	protected final int chunkSize;
	/** Whether the chunks are transient. */
	protected final boolean isTransient;
	/** The vector block size of the vector columns. */
	protected final int vectorBlockSize;
	/** The freed rows, {@code null} when rows are not freed in this store. */
	protected final BitSet freedRows;

	/**
	 * Creates a transient store with the default chunk size.
	 *
	 * @param measures the aggregated elements
	 * @param isTransient whether the chunks are transient
	 */
	public AggregateStore(final IAggregatedElement[] measures, final boolean isTransient) {
		this(Arrays.asList(measures), DEFAULT_CHUNK_SIZE, isTransient, Vectors.DEFAULT_BLOCK_SIZE);
	}

	/**
	 * Creates a store with the default chunk size.
	 *
	 * @param measures the aggregated elements
	 * @param isTransient whether the chunks are transient
	 */
	public AggregateStore(final Collection<? extends IAggregatedElement> measures, final boolean isTransient) {
		this(measures, DEFAULT_CHUNK_SIZE, isTransient, Vectors.DEFAULT_BLOCK_SIZE);
	}

	/**
	 * Creates a store whose rows are not freed.
	 *
	 * @param measures the aggregated elements
	 * @param chunkSize the chunk size
	 * @param isTransient whether the chunks are transient
	 * @param vectorBlockSize the block size of vector columns
	 */
	public AggregateStore(
			final Collection<? extends IAggregatedElement> measures,
			final int chunkSize,
			final boolean isTransient,
			final int vectorBlockSize) {
		this(measures, chunkSize, isTransient, vectorBlockSize, false);
	}

	/**
	 * Creates a store.
	 *
	 * @param measures the aggregated elements
	 * @param chunkSize the chunk size
	 * @param isTransient whether the chunks are transient
	 * @param vectorBlockSize the block size of vector columns
	 * @param trackFreedRows whether rows can be freed
	 */
	public AggregateStore(
			final Collection<? extends IAggregatedElement> measures,
			final int chunkSize,
			final boolean isTransient,
			final int vectorBlockSize,
			final boolean trackFreedRows) {
		this(describe(measures, trackFreedRows), chunkSize, isTransient, vectorBlockSize, trackFreedRows);
	}

	/**
	 * Creates a store with new empty columns.
	 *
	 * @param layout the columns: name, aggregated fields and aggregation
	 * @param chunkSize the chunk size
	 * @param isTransient whether the chunks are transient
	 * @param vectorBlockSize the block size of vector columns
	 * @param trackFreedRows whether rows can be freed
	 */
	protected AggregateStore(
			final Map<String, Map.Entry<String[], IGenericAggregation>> layout,
			final int chunkSize,
			final boolean isTransient,
			final int vectorBlockSize,
			final boolean trackFreedRows) {
		this(layout, null, chunkSize, isTransient, vectorBlockSize, trackFreedRows);
	}

	/**
	 * Creates a store over the given columns, or new ones if none are given.
	 */
	private AggregateStore(
			final Map<String, Map.Entry<String[], IGenericAggregation>> layout,
			final IColumn<?>[] sharedColumns,
			final int chunkSize,
			final boolean isTransient,
			final int vectorBlockSize,
			final boolean trackFreedRows) {
		final Map<String, Map.Entry<String[], IGenericAggregation>> withCount = new LinkedHashMap<>(layout);
		withCount.computeIfAbsent(COUNT_COLUMN_NAME, n -> Map.entry(
				new String[] { IAggregateStore.CONTRIBUTORS_FIELD },
				new CountFunction().createAggregation(IAggregateStore.CONTRIBUTORS_FIELD, Types.TYPE_LONG)));
		final int size = withCount.size();
		this.names = new String[size];
		this.inputFields = new String[size][];
		this.aggregations = new IGenericAggregation[size];
		this.columns = new IColumn<?>[size];
		this.indexes = new HashMap<>(size);
		this.chunkSize = chunkSize;
		this.isTransient = isTransient;
		this.vectorBlockSize = vectorBlockSize;
		this.freedRows = trackFreedRows ? new BitSet() : null;
		int c = 0;
		for (final Map.Entry<String, Map.Entry<String[], IGenericAggregation>> e : withCount.entrySet()) {
			names[c] = e.getKey();
			inputFields[c] = e.getValue().getKey();
			aggregations[c] = e.getValue().getValue();
			columns[c] = sharedColumns != null && sharedColumns[c] != null
					? sharedColumns[c]
					: createColumn(aggregations[c]);
			indexes.put(names[c], c);
			c++;
		}
		this.countColumn = indexes.get(COUNT_COLUMN_NAME);
	}

	/**
	 * Gives the layout of the columns of aggregated elements.
	 *
	 * @param measures the aggregated elements
	 * @param removals whether contributions are also removed, the aggregations then being those of
	 *        {@link com.selsaren.agg.IGenericAggregationFunction#withRemovalSupport() the functions with removal support}
	 * @return the fields and aggregation of each column, by name
	 */
	protected static Map<String, Map.Entry<String[], IGenericAggregation>> describe(
			final Collection<? extends IAggregatedElement> measures,
			final boolean removals) {
		final Map<String, Map.Entry<String[], IGenericAggregation>> layout = new LinkedHashMap<>();
		for (final IAggregatedElement m : measures) {
			final List<String> fields = m.getFieldNames();
			final int[] types = new int[fields.size()];
			Arrays.fill(types, m.getDataType());
			layout.put(m.getName(), Map.entry(
					fields.toArray(new String[0]),
					(removals ? m.getAggregationFunction().withRemovalSupport() : m.getAggregationFunction())
							.createAggregation(fields, types)));
		}
		return layout;
	}

	/**
	 * @return the layout of this store's columns
	 */
	protected Map<String, Map.Entry<String[], IGenericAggregation>> layout() {
		final Map<String, Map.Entry<String[], IGenericAggregation>> layout = new LinkedHashMap<>();
		for (int c = 0; c < names.length; c++) {
			layout.put(names[c], Map.entry(inputFields[c], aggregations[c]));
		}
		return layout;
	}

	/**
	 * Creates an empty column for an aggregation.
	 *
	 * @param aggregation the aggregation
	 * @return the column
	 */
	protected IColumn<?> createColumn(final IGenericAggregation aggregation) {
		final int type = aggregation.getAggregatedDataType();
		final IAllocationSettings allocationSettings = Types.isArray(type)
				? Vectors.getDefaultAllocationSettings(Types.getContentType(type))
				: null;
		return new ChunkedColumnWithAggregation<>(aggregation, chunkSize, isTransient, allocationSettings);
	}

	/**
	 * Copies a store into a new {@link AggregateStore} with the same columns.
	 *
	 * @param store the store to copy
	 * @return the copy
	 */
	public static IAggregateStore cloneAggregateStore(final IAggregateStore store) {
		final Map<String, Map.Entry<String[], IGenericAggregation>> layout = new LinkedHashMap<>();
		final Map<String, IGenericAggregation> aggregations = store.getColumnNamesAndAggregations();
		for (int c = 0; c < store.getColumnCount(); c++) {
			final String name = store.getColumnName(c);
			layout.put(name, Map.entry(store.getColumnInputFieldNames(c), aggregations.get(name)));
		}
		final AggregateStore copy = new AggregateStore(layout, store.getChunkSize(), store.isTransient(),
				Vectors.DEFAULT_BLOCK_SIZE, false);
		final int capacity = store.capacity();
		copy.ensureCapacity(capacity);
		final IAggregateStoreBinding binding = copy.bindAggregates(store);
		for (int row = 0; row < capacity; row++) {
			binding.copy(row, row);
		}
		return copy;
	}

	@Override
	public IAggregateStore clone() {
		return cloneAggregateStore(this);
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}

	@Override
	public IColumn<?> getColumn(final int columnIndex) {
		return columns[columnIndex];
	}

	@Override
	public int getColumnIndex(final String columnName) {
		final Integer idx = indexes.get(columnName);
		return idx == null ? -1 : idx;
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.unmodifiableList(Arrays.asList(names));
	}

	@Override
	public String getColumnName(final int columnIdx) {
		return names[columnIdx];
	}

	@Override
	public int getColumnDataType(final int columnIdx) {
		return aggregations[columnIdx].getAggregatedDataType();
	}

	@Override
	public int getColumnCount() {
		return names.length;
	}

	@Override
	public String[] getColumnInputFieldNames(final int columnIdx) {
		return inputFields[columnIdx];
	}

	@Override
	public int getMeasureColumnIndex(final String measureId) {
		return getColumnIndex(measureId);
	}

	@Override
	public int getCountColumnIndex() {
		return countColumn;
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public Set<String> getAvailableMeasures() {
		return new LinkedHashSet<>(Arrays.asList(names));
	}

	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		final Map<String, IGenericAggregation> result = new LinkedHashMap<>();
		for (int c = 0; c < names.length; c++) {
			result.put(names[c], aggregations[c]);
		}
		return result;
	}

	/**
	 * @param column a column
	 * @return the values of the column: the content of the {@link IHistory histories} held by the
	 *         column of a {@link HistoryAggregation}, what the column holds otherwise
	 */
	protected IArrayReader values(final int column) {
		final IColumn<?> histories = columns[column];
		if (!(aggregations[column] instanceof HistoryAggregation)) {
			return histories;
		}
		return row -> {
			final IHistory history = (IHistory) histories.read(row);
			return history == null ? null : history.getContent();
		};
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return values(column).isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return values(column).read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return values(column).readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return values(column).readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return values(column).readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return values(column).readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return values(column).readFloat(row);
	}

	@Override
	public long count(final int row) {
		return columns[countColumn].readLong(row);
	}

	@Override
	public int capacity() {
		return columns[countColumn].getCapacity();
	}

	@Override
	public IAggregateStore filterByName(final Collection<String> selectedColumns) {
		final Map<String, Map.Entry<String[], IGenericAggregation>> layout = new LinkedHashMap<>();
		final List<IColumn<?>> kept = new ArrayList<>();
		for (final String name : selectedColumns) {
			final int c = getColumnIndex(name);
			if (c < 0) {
				throw new IllegalArgumentException("No column " + name + " in " + this);
			}
			if (c != countColumn && !layout.containsKey(name)) {
				layout.put(name, Map.entry(inputFields[c], aggregations[c]));
				kept.add(columns[c]);
			}
		}
		// The count column always comes last and is shared as well
		layout.put(COUNT_COLUMN_NAME, Map.entry(inputFields[countColumn], aggregations[countColumn]));
		kept.add(columns[countColumn]);
		return new AggregateStore(layout, kept.toArray(new IColumn<?>[0]), chunkSize, isTransient,
				vectorBlockSize, false);
	}

	@Override
	public IAggregateStore spawn(final boolean isTransient) {
		return spawn(chunkSize, isTransient);
	}

	@Override
	public IAggregateStore spawn(final int chunkSize, final boolean isTransient) {
		return new AggregateStore(layout(), chunkSize, isTransient, vectorBlockSize, false);
	}

	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] otherStores,
			final int[][] otherToThisPointIndexes,
			final List<String> combinedMeasureNames,
			final int combinedColumnsSize,
			final boolean aggregateDuplicateAggregates) {
		final Map<String, Map.Entry<String[], IGenericAggregation>> layout = new LinkedHashMap<>();
		for (final String name : combinedMeasureNames) {
			IAggregateStore owner = this;
			for (int s = -1; s < otherStores.length && owner.getColumnIndex(name) < 0; s++) {
				owner = s < 0 ? this : otherStores[s];
			}
			final int c = owner.getColumnIndex(name);
			if (c < 0) {
				throw new IllegalArgumentException("No store holds the measure " + name);
			}
			layout.put(name, Map.entry(owner.getColumnInputFieldNames(c),
					owner.getColumnNamesAndAggregations().get(name)));
		}
		final AggregateStore combined = new AggregateStore(layout, chunkSize, isTransient, vectorBlockSize, false);
		combined.ensureCapacity(combinedColumnsSize);

		// The rows of this store keep their index
		final IAggregateStoreBinding own = combined.partialBindAggregates(this, true);
		for (int row = 0; row < capacity(); row++) {
			if (count(row) > 0) {
				own.copy(row, row);
			}
		}
		for (int s = 0; s < otherStores.length; s++) {
			final IAggregateStore other = otherStores[s];
			final int[] mapping = otherToThisPointIndexes[s];
			final IAggregateStoreBinding binding = combined.partialBindAggregates(other, true);
			for (int row = 0; row < mapping.length && row < other.capacity(); row++) {
				final int target = mapping[row];
				if (target < 0 || other.count(row) == 0) {
					continue;
				}
				if (aggregateDuplicateAggregates && combined.count(target) > 0) {
					binding.aggregate(row, target);
				} else {
					binding.copy(row, target);
				}
			}
		}
		return combined;
	}

	@Override
	public boolean clearMeasure(final String measureName) {
		final int c = getColumnIndex(measureName);
		if (c < 0 || c == countColumn) {
			return false;
		}
		final IColumn<?> fresh = createColumn(aggregations[c]);
		fresh.ensureCapacity(capacity());
		columns[c] = fresh;
		return true;
	}

	@Override
	public int ensureCapacity(final int capacity) {
		int result = capacity;
		for (final IColumn<?> column : columns) {
			result = column.ensureCapacity(capacity);
		}
		return result;
	}

	/**
	 * Frees a row: its count is reset, and it is counted as freed in its chunk.
	 *
	 * @param row the row
	 */
	public void freeRow(final int row) {
		columns[countColumn].writeLong(row, 0L);
		if (freedRows != null) {
			freedRows.set(row);
		}
	}

	/**
	 * @return the number of freed rows of each chunk
	 */
	public int[] getNumFreedRows() {
		final int[] result = new int[(capacity() + chunkSize - 1) / chunkSize];
		if (freedRows != null) {
			for (int row = freedRows.nextSetBit(0); row >= 0 && row < capacity(); row = freedRows.nextSetBit(row + 1)) {
				result[row / chunkSize]++;
			}
		}
		return result;
	}

	/**
	 * Releases the rows from {@code size} on: they no longer count as freed rows, and unless
	 * {@code destroyOnly} their counts are reset so that they read as empty.
	 *
	 * @param size the number of rows still used
	 * @param destroyOnly whether the rows are only forgotten, their counts being left as they are
	 */
	public void compress(final int size, final boolean destroyOnly) {
		final int capacity = capacity();
		if (!destroyOnly) {
			for (int row = size; row < capacity; row++) {
				columns[countColumn].writeLong(row, 0L);
			}
		}
		if (freedRows != null && size < capacity) {
			freedRows.clear(size, capacity);
		}
	}

	@Override
	public IAggregationBinding bindSource(final IArrayReader source, final int column) {
		final IGenericAggregation aggregation = aggregations[column];
		if (!(aggregation instanceof IAggregation)) {
			throw new IllegalArgumentException("The column " + names[column] + " aggregates several fields");
		}
		return ((IAggregation) aggregation).bindSource(source, columns[column]);
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		final IAggregationBinding[] bindings = new IAggregationBinding[names.length];
		for (int c = 0; c < names.length; c++) {
			final IArrayReader[] readers = new IArrayReader[inputFields[c].length];
			for (int f = 0; f < readers.length; f++) {
				final int sourceIdx = source.getColumnIndex(inputFields[c][f]);
				// The count reads no field of the source
				if (sourceIdx < 0 && c != countColumn) {
					throw new IllegalArgumentException("The source has no field " + inputFields[c][f]
							+ " for the column " + names[c] + ". Available: " + source.getColumnNames());
				}
				readers[f] = sourceIdx < 0 ? null : source.getColumn(sourceIdx);
			}
			if (aggregations[c] instanceof IMultiSourceAggregation) {
				bindings[c] = ((IMultiSourceAggregation) aggregations[c]).bindSources(readers, columns[c]);
			} else {
				bindings[c] = ((IAggregation) aggregations[c]).bindSource(readers[0], columns[c]);
			}
		}
		return new AggregateStoreBinding(bindings);
	}

	@Override
	public IAggregationBinding bindAggregates(final IArrayReader aggregateSource, final int column) {
		return aggregations[column].bindAggregates(aggregateSource, columns[column]);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore) throws IllegalArgumentException {
		final IAggregationBinding[] bindings = new IAggregationBinding[names.length];
		for (int c = 0; c < names.length; c++) {
			final int sourceIdx = aggregateStore.getColumnIndex(names[c]);
			if (sourceIdx < 0) {
				throw new IllegalArgumentException("The aggregates have no column " + names[c]
						+ ". Available: " + aggregateStore.getColumnNames());
			}
			bindings[c] = bindAggregates(aggregateStore.getColumn(sourceIdx), c);
		}
		return new AggregateStoreBinding(bindings);
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore, final boolean bindCount) {
		final List<IAggregationBinding> bindings = new ArrayList<>();
		for (int c = 0; c < names.length; c++) {
			final int sourceIdx = c == countColumn
					? (bindCount ? aggregateStore.getCountColumnIndex() : -1)
					: aggregateStore.getColumnIndex(names[c]);
			if (sourceIdx >= 0) {
				bindings.add(bindAggregates(aggregateStore.getColumn(sourceIdx), c));
			}
		}
		return new AggregateStoreBinding(bindings.toArray(new IAggregationBinding[0]));
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore) {
		return partialBindAggregates(aggregateStore, true);
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		columns[column].write(row, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		columns[column].writeBoolean(row, value);
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		columns[column].writeInt(row, value);
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		columns[column].writeLong(row, value);
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		columns[column].writeDouble(row, value);
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		columns[column].writeFloat(row, value);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass());
		for (final IColumn<?> column : columns) {
			builder.withChild(column.getMemoryStatistic());
		}
		return builder.build();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Arrays.toString(names) + "[capacity=" + capacity() + "]";
	}

}
